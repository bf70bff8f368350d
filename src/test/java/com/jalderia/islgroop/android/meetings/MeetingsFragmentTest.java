package com.jalderia.islgroop.android.meetings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.widget.ListView;

import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.Main;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.meeting.MeetingActivity;
import com.jalderia.islgroop.android.meeting.MeetingTestBase;
import com.jalderia.islgroop.android.webapi.HefaWebApi2;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Map;

public class MeetingsFragmentTest extends MeetingTestBase {

    /** Job 8: the signed-in owner opens a meeting from the list; the join uses a web token and makes it host. */
    @Test
    public void listedMeetingJoinsWithTheWebToken() throws Exception {
        Account account = signInOwner();
        App.app.initialize(app);
        JSONObject login = HefaWebApi2.callWebApi2("utils/login/1",
                new JSONObject().put("user", OWNER).put("pwd", PASSWORD).toString());
        AccountManager.get(app).setAuthToken(account, app.getString(R.string.jalderia_auth_token_type),
                login.getJSONObject("data").getString("sid"));

        Main main = start(Main.class, null);
        ListView list = main.findViewById(android.R.id.list);
        waitFor("the meeting list", () -> list.getCount() == 1);
        list.performItemClick(null, 0, 0);
        MeetingActivity meeting = join(shadowOf(main).getNextStartedActivityForResult().intent);

        Map<String, Object> me = onServer(NICKNAME);
        assertEquals("web_token", me.get("auth"));
        assertEquals("host", me.get("role"));
        assertEquals("Weekly review", meeting.getTitle().toString());
    }
}
