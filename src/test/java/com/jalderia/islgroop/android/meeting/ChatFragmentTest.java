package com.jalderia.islgroop.android.meeting;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;

import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.session.ChatMessage;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import standin.server.Peer;

public class ChatFragmentTest extends MeetingTestBase {

    private static View chatBadge(Activity meeting) {
        return meeting.getActionBar().getTabAt(MeetingActivity.TAB_CHAT).getCustomView().findViewById(R.id.tab_icon);
    }

    /**
     * Job 13: a message from another participant shows and raises the chat badge until the chat
     * tab is seen; the guest's public and private messages reach the host.
     */
    @Test
    public void chatWithTheHost() {
        Peer host = host();
        MeetingActivity meeting = joinAsGuest();
        ChatFragment chat = chatOf(meeting);

        host.chat("Welcome");
        waitFor("the chat badge", () -> chatBadge(meeting).getVisibility() == View.VISIBLE);
        assertEquals(1, chat.getListAdapter().getCount());
        assertEquals("Welcome", ((ChatMessage) chat.getListAdapter().getItem(0)).text);
        meeting.getActionBar().setSelectedNavigationItem(MeetingActivity.TAB_CHAT);
        waitFor("the badge to clear", () -> chatBadge(meeting).getVisibility() != View.VISIBLE);

        sendChat(chat, "Hi <all>");
        Map<String, Object> message = host.await("chat", e -> !host.id().equals(e.get("from")), TIMEOUT_MS);
        assertEquals("Hi &lt;all&gt;", message.get("text"));
        assertEquals("", message.get("to"));
        waitFor("the own message", () -> chat.getListAdapter().getCount() == 2);

        ((Spinner) chat.getView().findViewById(R.id.recipient_chooser)).setSelection(1);
        sendChat(chat, "Just for you");
        message = host.await("chat", e -> "Just for you".equals(e.get("text")), TIMEOUT_MS);
        assertEquals(host.id(), message.get("to"));
    }

    /**
     * In a breakout room the chooser has the room's row after "All": a private recipient chosen
     * there stays chosen when someone joins, and the next message still goes to that recipient.
     */
    @Test
    public void aPrivateRecipientInABreakoutRoomStaysChosenWhenSomeoneJoins() {
        Peer host = host();
        MeetingActivity meeting = joinAsGuest();
        Peer gus = Peer.join(server.port(), code, "Gus");
        host.op("breakout_open", "rooms", List.of("Blue"),
                "assign", Map.of(host.participantId(NICKNAME, TIMEOUT_MS), 1, gus.id(), 1));
        waitFor("the room's chat", () -> meeting.getTitle().toString().equals("Blue")
                && ((Spinner) chatOf(meeting).getView().findViewById(R.id.recipient_chooser)).getCount() == 4);
        ChatFragment chat = chatOf(meeting);
        Spinner chooser = chat.getView().findViewById(R.id.recipient_chooser);
        chooser.setSelection(2); // All, Blue, Olga, Gus

        Peer.join(server.port(), code, "Hal");
        waitFor("the new participant", () -> chooser.getCount() == 5);
        assertEquals(2, chooser.getSelectedItemPosition());
        sendChat(chat, "Only Olga");
        Map<String, Object> message = host.await("chat", e -> "Only Olga".equals(e.get("text")), TIMEOUT_MS);
        assertEquals(host.id(), message.get("to"));
    }
}
