/*
 * Stand-in replacement for the Samsung multiscreen SDK (com.samsung.multiscreen), written from
 * its callers in this project (SamsungApp, RemoteControl, GamepadControl). Not Samsung's code.
 */
package com.samsung.multiscreen;

import android.net.Uri;

import java.util.Map;

/**
 * The channel of a TV application (Service.createApplication). Connecting joins the app's
 * channel; the TV side starts the app when a client joins (see the TV stand-in).
 */
public class Application extends Channel {

    private final String id;

    Application(Service service, Uri uri, String id, String channelId) {
        super(service, uri, channelId);
        this.id = id;
    }

    public void connect(Map<String, String> attributes, Result<Client> result) {
        connect(attributes, 0, result);
    }

    /** Leaves the channel. Stopping the app on the TV is not done here (the only caller passes false). */
    public void disconnect(boolean stopOnDisconnect, Result<Client> result) {
        disconnect(result);
    }

    @Override
    public String toString() {
        return "Application{id=" + id + ", channel=" + name + "}";
    }
}
