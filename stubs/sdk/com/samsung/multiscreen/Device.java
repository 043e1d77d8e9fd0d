/*
 * Stand-in replacement for the Samsung multiscreen SDK (com.samsung.multiscreen), written from
 * its callers in this project (SamsungApp, RemoteControl, GamepadControl). Not Samsung's code.
 */
package com.samsung.multiscreen;

import java.util.Map;

/** The "device" object of the TV's /api/v2/ answer. */
public class Device {

    private final Map<String, Object> info;

    Device(Map<String, Object> info) {
        this.info = info;
    }

    public String getName() {
        Object name = (info == null) ? null : info.get("name");
        return (name == null) ? null : name.toString();
    }

    @Override
    public String toString() {
        return "Device" + info;
    }
}
