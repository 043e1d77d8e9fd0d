package com.cyratia.share.network;

import java.net.InetSocketAddress;
import java.net.Socket;

//------------------------------------------------------------------------------------------------
// A TCP connect probe: tells whether host:port accepts a connection within the time-out.
public class LedaSocket {

    int timeout = 3000;

    public void setTimeout(int ms) {
        timeout = ms;
    }

    public boolean connect(String host, int port) {
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
