package com.jalderia.islgroop.android.session;

/**
 * Class to handle chat message object in groop core
 */
public final class ChatMessage implements Comparable<ChatMessage> {

    public SessionParticipant from;
    public SessionParticipant to;
    public String breakoutRoomId;
    public long timeSent;
    public String text;
    public boolean seen;

    private ChatMessage() {
    }

    /**
     * Constructor
     *
     * @param from           From participant
     * @param to             To participant
     * @param breakoutRoomId Breakout room id, null is stored as empty string
     * @param timeSent       Time sent
     * @param text           Message text
     * @param seen           Is message seen
     */
    public ChatMessage(SessionParticipant from, SessionParticipant to, String breakoutRoomId, long timeSent, String text, boolean seen) {
        this.from = from;
        this.to = to;
        // Null becomes empty so callers can test isEmpty() for public messages without a null
        // check.
        this.breakoutRoomId = breakoutRoomId == null ? "" : breakoutRoomId;
        this.timeSent = timeSent;
        this.text = text;
        this.seen = seen;
    }

    /**
     * Constructor
     *
     * @param from     From participant
     * @param to       To participant
     * @param timeSent Time sent
     * @param text     Message text
     * @param seen     Is message seen
     */
    public ChatMessage(SessionParticipant from, SessionParticipant to, long timeSent, String text, boolean seen) {
        this(from, to, "", timeSent, text, seen);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ChatMessage)) {
            return false;
        }
        ChatMessage message = (ChatMessage) obj;
        // Compares every field, including seen, so changing seen changes both equality and hash.
        // from, to, breakoutRoomId and text must be non-null here.
        return from.equals(message.from)
                && to.equals(message.to)
                && breakoutRoomId.equals(message.breakoutRoomId)
                && timeSent == message.timeSent
                && text.equals(message.text)
                && seen == message.seen;
    }

    @Override
    public int hashCode() {
        // Long.hashCode folds the high and low 32 bits together. Each further field is mixed in
        // with multiplier 37.
        int hashCode = Long.valueOf(timeSent).hashCode();
        hashCode = hashCode * 37 + from.hashCode();
        hashCode = hashCode * 37 + to.hashCode();
        hashCode = hashCode * 37 + breakoutRoomId.hashCode();
        hashCode = hashCode * 37 + text.hashCode();
        hashCode = hashCode * 37 + (seen ? 1 : 0);
        return hashCode;
    }

    @Override
    public int compareTo(ChatMessage otherMessage) {
        // Orders by timeSent only. Two different messages sent at the same time compare as 0 even
        // though equals is false.
        return Long.valueOf(timeSent).compareTo(otherMessage.timeSent);
    }


}
