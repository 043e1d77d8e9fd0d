/*
 * Stand-in replacement for the Samsung multiscreen SDK (com.samsung.multiscreen), written from
 * its callers in this project (SamsungApp, RemoteControl, GamepadControl). Not Samsung's code.
 */
package com.samsung.multiscreen;

/**
 * Outcome of an asynchronous SDK call: exactly one of the two methods is called, on the main
 * thread.
 */
public interface Result<T> {
    void onSuccess(T result);

    void onError(Error error);
}
