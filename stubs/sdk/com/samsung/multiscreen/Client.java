/*
 * Stand-in replacement for the Samsung multiscreen SDK (com.samsung.multiscreen), written from
 * its callers in this project (SamsungApp, RemoteControl, GamepadControl). Not Samsung's code.
 */
package com.samsung.multiscreen;

import java.util.Collections;
import java.util.Map;

/**
 * One client of a channel as the TV lists it: {"id":..,"isHost":..,"attributes":{..}}.
 * The host is the TV application that owns the channel.
 */
public class Client {

    private final String id;
    private final boolean host;
    private final Map<String, Object> attributes;

    Client(String id, boolean host, Map<String, Object> attributes) {
        this.id = id;
        this.host = host;
        this.attributes = (attributes != null) ? attributes : Collections.<String, Object>emptyMap();
    }

    /** Builds a client from its JSON object (already turned into a map). */
    @SuppressWarnings("unchecked")
    static Client from(Object json) {
        if (!(json instanceof Map)) return null;
        Map<String, Object> map = (Map<String, Object>) json;
        Object id = map.get("id");
        Object attributes = map.get("attributes");
        return new Client(id == null ? null : id.toString(),
                Boolean.TRUE.equals(map.get("isHost")),
                attributes instanceof Map ? (Map<String, Object>) attributes : null);
    }

    public String getId() {
        return id;
    }

    public boolean isHost() {
        return host;
    }

    @Override
    public String toString() {
        return "Client{id=" + id + ", isHost=" + host + ", attributes=" + attributes + "}";
    }
}
