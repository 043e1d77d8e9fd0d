/*
 * Stand-in replacement for the Samsung multiscreen SDK (com.samsung.multiscreen), written from
 * its callers in this project (SamsungApp, RemoteControl, GamepadControl). Not Samsung's code.
 */
package com.samsung.multiscreen;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The clients of a channel, as announced by the TV, and this side's own client id. */
public class Clients {

    private final Map<String, Client> clients = new LinkedHashMap<>();
    private String myClientId;

    public synchronized String getMyClientId() {
        return myClientId;
    }

    /** From the data of ms.channel.connect: our id and the list of clients. */
    synchronized void reset(String myId, Object list) {
        clients.clear();
        myClientId = myId;
        if (list instanceof List) {
            for (Object json : (List<?>) list) add(Client.from(json));
        }
        if (myId != null && !clients.containsKey(myId)) clients.put(myId, new Client(myId, false, null));
    }

    synchronized void add(Client client) {
        if (client != null && client.getId() != null) clients.put(client.getId(), client);
    }

    /** Removes the client with that id; returns the stored one, else the given one. */
    synchronized Client remove(Client client) {
        if (client == null) return null;
        Client stored = clients.remove(client.getId());
        return (stored != null) ? stored : client;
    }

    synchronized Client me() {
        return (myClientId == null) ? null : clients.get(myClientId);
    }
}
