package scratch3;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.Main;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import standin.StartApp;
import standin.server.StandInServer;

public class Issue3Tour extends StartApp {
    @Override @Test
    public void start() {
        server = StandInServer.start(0);
        server.createAccount("bob@example.com", "pw", true);
        server.createSession("bob@example.com", "Weekly review", "meeting", false);
        pointAppAtServer(server.port());
        launch(Main.class);
        settle();
        Activity a = top().activity();
        a.findViewById(R.id.login).performClick();
        settle(); show(a);
        List<EditText> in = new ArrayList<>(); collect(a.findViewById(R.id.linear_layout_placeholder), in);
        in.get(0).setText("bob@example.com"); in.get(1).setText("bad");
        button(a, "Log in").performClick(); settle(); show(a);
        in.clear(); collect(a.findViewById(R.id.linear_layout_placeholder), in);
        in.get(1).setText("pw");
        button(a, "Log in").performClick(); settle(); show(a);
        in.clear(); collect(a.findViewById(R.id.linear_layout_placeholder), in);
        in.get(0).setText(server.secondFactorCode("bob@example.com"));
        button(a, "Verify").performClick(); settle();
        System.out.println("stack: " + stack.size());
        for (Shown s : stack) System.out.println("  " + s.activity() + " finishing=" + s.activity().isFinishing());
        show(top().activity());
        // sign-up screen view
    }
    static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
    static Button button(Activity a, String t) {
        List<View> all = new ArrayList<>(); a.findViewById(R.id.linear_layout_placeholder).findViewsWithText((ArrayList<View>) (ArrayList) all, t, View.FIND_VIEWS_WITH_TEXT);
        for (View v : all) if (v instanceof Button) return (Button) v;
        throw new AssertionError(t);
    }
}
