/*
 * Stand-in replacement for the Samsung multiscreen SDK (com.samsung.multiscreen), written from
 * its callers in this project (SamsungApp, RemoteControl, GamepadControl). Not Samsung's code.
 */
package com.samsung.multiscreen;

/** An SDK error: just a message (toString gives it). */
public class Error {

    private final String message;

    private Error(String message) {
        this.message = message;
    }

    public static Error create(String message) {
        return new Error(message);
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
