package com.jalderia.islgroop.android.session;

import android.util.Log;

import com.jalderia.android.common.Flag;
import com.jalderia.android.common.jni.JNISharedObject;
import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.breakoutrooms.BreakoutRoomManager;
import com.jalderia.islgroop.android.util.ValueSignal;
import com.jalderia.islgroop.android.util.ValueSignalSingle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * Handles Groop meeting chat manager loaded from native code
 */
public class ChatManager extends JNISharedObject {

    private static final String LOG_TAG = "ISLGroop/ChatManager";

    /**
     * Stops a second unseen-count task from being scheduled while one is pending. The background
     * task clears it once it has published the count.
     */
    private boolean updatingUnseen;
    private Flag flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android = new Flag("2022-05-30 ISLGROOP-1268 fix chat missing feature to write to public chat android");

    // Signal when message list changes
    public ValueSignal messagesListChanged = new ValueSignal(true);

    // Signal when unseen count changes
    public ValueSignalSingle<Integer> unseenCountChanged = new ValueSignalSingle<>(true);

    private ArrayList<ChatMessage> messages;

    /**
     * Constructor
     */
    public ChatManager() {
    }

    /**
     * Constructor
     */
    public ChatManager(long nativePointer) {
        super(nativePointer);
        messages = new ArrayList<>(5);
    }

    /**
     * Callback to handle all messages update
     *
     * @param messagesArray All messages array
     */
    synchronized void messagesUpdated(ChatMessage[] messagesArray) {
        // Copies into a new ArrayList because Arrays.asList is fixed-size and messageAdded inserts
        // into this list. Collections.sort is stable, so messages with equal timeSent keep their
        // arrival order.
        synchronized (messagesListChanged) {
            messages = new ArrayList<>(Arrays.asList(messagesArray));
            Collections.sort(messages);
            // Reserves room for later inserts from messageAdded without regrowth. For example, 20
            // messages reserve capacity for 40.
            messages.ensureCapacity(messages.size() * 2);
            messagesListChanged.valueChanged();
        }
    }

    /**
     * Callback to handle chat got closed
     */
    private synchronized void chatClosed() {
        synchronized (messagesListChanged) {
            Log.d(LOG_TAG, "chatClosed");

            messages.clear();
            messagesListChanged.valueChanged();
        }
    }

    /**
     * Callback to handle one message got added
     *
     * @param message Message object
     */
    private synchronized void messageAdded(ChatMessage message) {

        synchronized (messagesListChanged) {
            // Walks back from the end to find the slot that keeps the list sorted by timeSent. A
            // new message whose time equals existing ones goes after them. Example: times [10, 20,
            // 30] with a new 20 give position 2, so the list becomes [10, 20, 20, 30]. On an empty
            // list position stays 0.
            int position = messages.size();

            // position corresponds to message list size

            // iterate over messages in reverse order
            // until it finds message that was sent earlier than current one
            // reduce position on each iteration
            // if not found that means current message was sent earlier than any other one
            // we add it to the end of the messages
            for (ListIterator<ChatMessage> it = messages.listIterator(messages.size()); it.hasPrevious(); ) {
                ChatMessage chatMessage = it.previous();
                if (chatMessage.compareTo(message) <= 0) {
                    break;
                }
                position--;
            }

            messages.add(position, message);
            messagesListChanged.valueChanged();
            // A message that is already seen cannot change the unseen count.
            if (!message.seen) {
                updateUnseen();
            }
        }
    }

    /**
     * Get all messages in the chat currently
     */
    public ArrayList<ChatMessage> getMessages() {
        synchronized (messagesListChanged) {
            // Returns the list itself, not a copy. messagesUpdated swaps in a new list, so a held
            // reference no longer sees later updates. getMessagesListCopy gives a snapshot.
            return messages;
        }
    }

    /**
     * Get copy of messages list
     */
    public List<ChatMessage> getMessagesListCopy() {
        synchronized (messagesListChanged) {
            return new ArrayList<>(messages);
        }
    }

    /**
     * Get message at index from all messages in chat currently
     * It is safe method to be called
     */
    public ChatMessage getMessageAt(int index) {
        synchronized (messagesListChanged) {
            // Indexes at or past the end yield null instead of an exception.
            if (index < messages.size()) {
                return messages.get(index);
            }
            return null;
        }
    }

    /**
     * Update the number of unseen messages in the chat
     */
    public synchronized void updateUnseen() {
        // Update only if not updating before
        if (updatingUnseen) {
            return;
        }

        // Calls made while a task is pending fold into it. The count is computed once, when the
        // task runs after the 150 delay, so it covers every change made in between.
        updatingUnseen = true;
        App.app.runInBackground(new Runnable() {
            @Override
            public void run() {
                synchronized (ChatManager.this) {
                    synchronized (unseenCountChanged) {
                        unseenCountChanged.valueChanged(getUnseenMessagesCount());
                        updatingUnseen = false;
                    }
                }
            }
        }, 150);
    }

    /**
     * Calculate number of unseen messages in the chat
     */
    public int getUnseenMessagesCount() {
        int unseen = 0;
        String roomId = "";

        // Without the flag roomId stays empty and is never compared, so every unseen message
        // counts.
        if (flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android.enabled()) {
            roomId = BreakoutRoomManager.getInstance().getLocalRoomId();
        }

        synchronized (messagesListChanged) {
            for (ChatMessage message : messages) {
                if (!message.seen) {
                    // Skips unseen messages from other breakout rooms. Public messages have an
                    // empty breakoutRoomId, never null since ChatMessage replaces null, and always
                    // count.
                    if (flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android.enabled() && !message.breakoutRoomId.isEmpty() && !roomId.equals(message.breakoutRoomId)) {
                        continue;
                    }
                    unseen++;
                }
            }
        }
        return unseen;
    }

    /**
     * Set seen state to messages in the range
     *
     * @param fromIndex From first message index
     * @param toIndex   To last message index
     * @param seen      Seen state to set
     */
    public synchronized void setSeen(int fromIndex, int toIndex, boolean seen) {
        synchronized (messagesListChanged) {
            // Clamps the range to the list. On an empty list fromIndex becomes 0 and toIndex -1,
            // so the loop does not run. A toIndex below fromIndex also changes nothing.
            fromIndex = Math.min(messages.size() - 1, fromIndex);
            fromIndex = Math.max(0, fromIndex);

            toIndex = Math.min(messages.size() - 1, toIndex);

            boolean updated = false;
            for (int i = fromIndex; i <= toIndex; i++) {
                ChatMessage message = messages.get(i);
                if (seen != message.seen) {
                    message.seen = seen;
                    updated = true;
                }
            }

            // Recounts only when at least one message actually changed state.
            if (updated) {
                updateUnseen();
            }
        }
    }

    /**
     * Marks public messages and those of the local breakout room as seen, then publishes the
     * recount. Messages from other rooms stay unseen.
     */
    public void setAllMessageToSeen() {
        String roomId = BreakoutRoomManager.getInstance().getLocalRoomId();

        synchronized (messagesListChanged) {
            for (ChatMessage message : messages) {
                if (!message.seen) {
                    if (message.breakoutRoomId.isEmpty() || roomId.equals(message.breakoutRoomId)) {
                        message.seen = true;
                    }
                }
            }
        }

        synchronized (this) {
            if (updatingUnseen) {
                return;
            }

            updatingUnseen = true;
        }
        App.app.runInBackground(() -> {
            synchronized (ChatManager.this) {
                unseenCountChanged.valueChanged(getUnseenMessagesCount());
                updatingUnseen = false;
            }
        });
    }

    /**
     * Send messages to the chat
     *
     * @param text Text message
     */
    public void sendMessage(String text) {
        sendMessage(text, null);
    }

    public native void sendMessage(String text, SessionParticipant to);

    public native void clearChat();

    public native void sendChatMessageBreakoutRoom(String roomId, String text);
}
