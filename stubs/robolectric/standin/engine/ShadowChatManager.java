/*
 * Stand-in for the native side of ChatManager (its three natives, notes/native.md §3.3): messages
 * go to the meeting server, which sends them back to everyone they reach, the sender included.
 * A Robolectric shadow.
 */
package standin.engine;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jalderia.islgroop.android.session.ChatManager;
import com.jalderia.islgroop.android.session.SessionParticipant;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sends the local user's chat messages. The app shows message text as HTML, so the typed text is
 * escaped on the way out.
 */
@Implements(ChatManager.class)
public class ShadowChatManager {

    @RealObject
    private ChatManager real;

    /** A public message (to null) or a private one. */
    @Implementation
    protected void sendMessage(String text, SessionParticipant to) {
        MeetingLink link = Engine.currentLink();
        if (link != null)
            link.send("chat", "text", TextUtils.htmlEncode(text), "to", to == null ? "" : to.getUserstring());
    }

    /** Empties this client's chat. */
    @Implementation
    protected void clearChat() {
        new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(real, "chatClosed"));
    }

    /** A message to everyone in the breakout room. */
    @Implementation
    protected void sendChatMessageBreakoutRoom(String roomId, String text) {
        MeetingLink link = Engine.currentLink();
        if (link != null)
            link.send("chat", "text", TextUtils.htmlEncode(text), "room", roomId);
    }
}
