/*
 * Stand-in replacement for the Samsung multiscreen SDK (com.samsung.multiscreen), written from
 * its callers in this project (SamsungApp, RemoteControl, GamepadControl). Not Samsung's code.
 */
package com.samsung.multiscreen;

/**
 * An event received on a channel: {"event":..,"data":..,"from":..}. Data is a String, Number,
 * Boolean, Map or List as the JSON held it. A binary frame also carries a payload; its length is
 * getLength() (0 for text frames).
 */
public class Message {

    private final String event;
    private final Object data;
    private final String from;
    private final byte[] payload;

    Message(String event, Object data, String from, byte[] payload) {
        this.event = event;
        this.data = data;
        this.from = from;
        this.payload = payload;
    }

    public String getEvent() {
        return event;
    }

    public Object getData() {
        return data;
    }

    public int getLength() {
        return (payload == null) ? 0 : payload.length;
    }

    @Override
    public String toString() {
        return "Message{event=" + event + ", data=" + data + ", from=" + from + ", length=" + getLength() + "}";
    }
}
