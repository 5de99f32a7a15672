// Stand-in for the Easemob chat SDK's EMMessage: a text message between two chat users.
package com.easemob.chat;

import java.util.concurrent.atomic.AtomicLong;

public class EMMessage {

    public enum Type {
        TXT
    }

    private static final AtomicLong nextId = new AtomicLong(1);

    private final String msgId;
    private final String from;
    private final String to;
    private final String text;
    private final long msgTime;

    EMMessage(String from, String to, String text) {
        this.msgId = String.valueOf(nextId.getAndIncrement());
        this.from = from;
        this.to = to;
        this.text = text == null ? "" : text;
        this.msgTime = System.currentTimeMillis();
    }

    public String getMsgId() {
        return msgId;
    }

    public Type getType() {
        return Type.TXT;
    }

    /** Chat username of the sender. */
    public String getFrom() {
        return from;
    }

    /** Chat username of the receiver. */
    public String getTo() {
        return to;
    }

    public String getText() {
        return text;
    }

    public long getMsgTime() {
        return msgTime;
    }
}
