/*
 * Stand-in replacement for the Samsung multiscreen SDK (com.samsung.multiscreen), written from
 * its callers in this project (SamsungApp, RemoteControl, GamepadControl). Not Samsung's code.
 */
package com.samsung.multiscreen;

import android.net.Uri;
import android.util.Log;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;
import com.samsung.multiscreen.util.RunUtil;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A WebSocket channel to the TV: ws://host:port/api/v2/channels/NAME?ATTRIBUTES[&token=..]
 * (wss and port 8002 in security mode), done by androidasync.
 * <p>
 * Out: publish(event, data[, to]) sends
 * {"method":"ms.channel.emit","params":{"event":..,"data":..,"to":..}} ("to" defaults to "host");
 * publish(method, data, params Map) sends {"method":..,"params":{..}}; a byte[] payload goes as
 * a binary frame: 2-byte big-endian header length, the emit message as header, the payload.
 * <p>
 * In: {"event":..,"data":..,"from":..}. ms.channel.connect (data: id, clients, token) completes
 * the connect, ms.channel.ready, ms.channel.clientConnect/clientDisconnect and ms.error go to
 * their listeners, any other event to the message listeners added for it. All callbacks run on
 * the main thread; listeners are looked up when the callback runs.
 */
public class Channel {

    private static final String TAG = "SV_SDK.Channel";

    public interface OnConnectListener {
        void onConnect(Client client);
    }

    public interface OnDisconnectListener {
        void onDisconnect(Client client);
    }

    public interface OnClientConnectListener {
        void onClientConnect(Client client);
    }

    public interface OnClientDisconnectListener {
        void onClientDisconnect(Client client);
    }

    public interface OnReadyListener {
        void onReady();
    }

    public interface OnErrorListener {
        void onError(Error error);
    }

    public interface OnMessageListener {
        void onMessage(Message message);
    }

    final Service service;
    final Uri uri;
    final String name;

    private final Clients clients = new Clients();
    private final Map<String, List<OnMessageListener>> messageListeners = new HashMap<>();

    private volatile OnConnectListener onConnectListener;
    private volatile OnDisconnectListener onDisconnectListener;
    private volatile OnClientConnectListener onClientConnectListener;
    private volatile OnClientDisconnectListener onClientDisconnectListener;
    private volatile OnReadyListener onReadyListener;
    private volatile OnErrorListener onErrorListener;

    /** The socket while connecting or connected, else null. */
    private WebSocket socket;
    private boolean connecting;
    /** Counts connects; a socket opened for an earlier (cancelled) connect is closed. */
    private int attempt = 0;
    private volatile boolean connected;
    private Result<Client> connectCallback;
    private Result<Client> disconnectCallback;

    private int connectionTimeout = 0;
    private boolean debug = false;
    private boolean securityMode = false;
    private volatile String token = null;

    Channel(Service service, Uri uri, String name) {
        this.service = service;
        this.uri = uri;
        this.name = name;
    }

    public boolean isConnected() {
        return connected;
    }

    public Clients getClients() {
        return clients;
    }

    /** Milliseconds the TV has to answer a connect (0: no limit); used when connect gets 0. */
    public void setConnectionTimeout(int timeout) {
        connectionTimeout = timeout;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /** Secure: wss on port 8002. The token (may be null) is sent with the next connect. */
    public void setSecurityMode(boolean securityMode, String token) {
        this.securityMode = securityMode;
        this.token = token;
    }

    public boolean isSecurityMode() {
        return securityMode;
    }

    /** The token sent with connects: the last one the TV gave in ms.channel.connect. */
    public String getToken() {
        return token;
    }

    public void setOnConnectListener(OnConnectListener listener) {
        onConnectListener = listener;
    }

    public void setOnDisconnectListener(OnDisconnectListener listener) {
        onDisconnectListener = listener;
    }

    public void setOnClientConnectListener(OnClientConnectListener listener) {
        onClientConnectListener = listener;
    }

    public void setOnClientDisconnectListener(OnClientDisconnectListener listener) {
        onClientDisconnectListener = listener;
    }

    public void setOnReadyListener(OnReadyListener listener) {
        onReadyListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void addOnMessageListener(String event, OnMessageListener listener) {
        synchronized (messageListeners) {
            List<OnMessageListener> list = messageListeners.get(event);
            if (list == null) messageListeners.put(event, list = new ArrayList<>());
            list.add(listener);
        }
    }

    /** Removes every message listener. */
    public void removeOnMessageListeners() {
        synchronized (messageListeners) {
            messageListeners.clear();
        }
    }

    /** Removes every message listener and the connect, disconnect, client, ready and error listeners. */
    public void removeAllListeners() {
        removeOnMessageListeners();
        onConnectListener = null;
        onDisconnectListener = null;
        onClientConnectListener = null;
        onClientDisconnectListener = null;
        onReadyListener = null;
        onErrorListener = null;
    }

    public void connect(Result<Client> callback) {
        connect(null, 0, callback);
    }

    /**
     * Opens the socket; the callback gets our client when the TV sends ms.channel.connect, or an
     * error when the socket fails, closes first, or the timeout (ms; 0: setConnectionTimeout's)
     * passes first.
     */
    public void connect(Map<String, String> attributes, int timeout, final Result<Client> callback) {
        final int thisAttempt;
        synchronized (this) {
            if (socket != null || connecting) {
                post(callback, null, Error.create("Already connected"));
                return;
            }
            connecting = true;
            connectCallback = callback;
            thisAttempt = ++attempt;
        }
        int port = securityMode ? 8002 : (uri.getPort() > 0 ? uri.getPort() : 8001);
        Uri.Builder builder = new Uri.Builder()
                .scheme(securityMode ? "wss" : "ws")
                .encodedAuthority(uri.getHost() + ":" + port)
                .path("/api/v2/channels/" + name);
        if (attributes != null) {
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null)
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        if (token != null) builder.appendQueryParameter("token", token);
        String url = builder.build().toString();
        if (debug) Log.d(TAG, "connect " + url);

        AsyncHttpClient.getDefaultInstance().websocket(url, (String) null, new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception e, final WebSocket ws) {
                if (e != null) {
                    Result<Client> pending;
                    synchronized (Channel.this) {
                        if (attempt != thisAttempt) return;
                        connecting = false;
                        pending = connectCallback;
                        connectCallback = null;
                    }
                    if (debug) Log.d(TAG, "connect failed: " + e);
                    post(pending, null, Error.create(e.toString()));
                    return;
                }
                synchronized (Channel.this) {
                    if (attempt != thisAttempt) {
                        ws.close();
                        return;
                    }
                    socket = ws;
                }
                ws.setStringCallback(new WebSocket.StringCallback() {
                    @Override
                    public void onStringAvailable(String text) {
                        onText(text, null);
                    }
                });
                ws.setDataCallback(new DataCallback() {
                    @Override
                    public void onDataAvailable(DataEmitter emitter, ByteBufferList data) {
                        onBinary(data.getAllByteArray());
                    }
                });
                CompletedCallback closed = new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception ex) {
                        onClosed(ws, ex);
                    }
                };
                ws.setClosedCallback(closed);
                ws.setEndCallback(closed);
            }
        });

        final int limit = (timeout > 0) ? timeout : connectionTimeout;
        if (limit > 0) {
            RunUtil.runOnUiDelayed(new Runnable() {
                @Override
                public void run() {
                    WebSocket ws;
                    synchronized (Channel.this) {
                        if (attempt != thisAttempt || !connecting) return;
                        attempt++;
                        connecting = false;
                        connectCallback = null;
                        ws = socket;
                        socket = null;
                    }
                    if (callback != null) callback.onError(Error.create("Timeout"));
                    if (ws != null) close(ws);
                }
            }, limit);
        }
    }

    /** Closes the socket; the callback gets our client when it is closed. */
    public void disconnect(Result<Client> callback) {
        WebSocket ws;
        Result<Client> pendingConnect = null;
        synchronized (this) {
            ws = socket;
            if (ws != null) {
                disconnectCallback = callback;
            } else if (connecting) {
                attempt++;
                connecting = false;
                pendingConnect = connectCallback;
                connectCallback = null;
            }
        }
        post(pendingConnect, null, Error.create("Disconnected"));
        if (ws != null) {
            close(ws);
        } else {
            Client me = clients.me();
            if (me != null) post(callback, me, null);
            else post(callback, null, Error.create("Not connected"));
        }
    }

    public void publish(String event, Object data) {
        publish(event, data, "host");
    }

    /**
     * The third argument is the target ("host", "all", "broadcast" or a client id), a params Map
     * (sent as the method message {"method":event,"params":map}) or a byte[] payload (sent to
     * the host in a binary frame). A byte[] data is sent as payload too.
     */
    public void publish(String event, Object data, Object target) {
        WebSocket ws;
        synchronized (this) {
            ws = connected ? socket : null;
        }
        if (ws == null) {
            Log.w(TAG, "publish " + event + ": not connected");
            return;
        }
        try {
            JSONObject message = new JSONObject();
            if (target instanceof Map) {
                message.put("method", event);
                message.put("params", new JSONObject((Map<?, ?>) target));
                send(ws, message.toString().getBytes(StandardCharsets.UTF_8), null);
                return;
            }
            byte[] payload = null;
            if (data instanceof byte[]) {
                payload = (byte[]) data;
                data = null;
            }
            if (target instanceof byte[]) {
                payload = (byte[]) target;
                target = null;
            }
            JSONObject params = new JSONObject();
            params.put("event", event);
            if (data != null) params.put("data", JSONObject.wrap(data));
            params.put("to", (target != null) ? target.toString() : "host");
            message.put("method", "ms.channel.emit");
            message.put("params", params);
            send(ws, message.toString().getBytes(StandardCharsets.UTF_8), payload);
        } catch (Exception e) {
            Log.e(TAG, "publish " + event + ": " + e);
        }
    }

    /** Closes on androidasync's thread, after the messages sent before (send is queued there too). */
    private static void close(final WebSocket ws) {
        ws.getServer().post(new Runnable() {
            @Override
            public void run() {
                ws.close();
            }
        });
    }

    private void send(WebSocket ws, byte[] message, byte[] payload) {
        if (debug) Log.d(TAG, "send " + new String(message, StandardCharsets.UTF_8) + (payload == null ? "" : " + " + payload.length + " bytes"));
        if (payload == null) {
            ws.send(new String(message, StandardCharsets.UTF_8));
            return;
        }
        byte[] frame = new byte[2 + message.length + payload.length];
        frame[0] = (byte) (message.length >> 8);
        frame[1] = (byte) message.length;
        System.arraycopy(message, 0, frame, 2, message.length);
        System.arraycopy(payload, 0, frame, 2 + message.length, payload.length);
        ws.send(frame);
    }

    private void onBinary(byte[] frame) {
        if (frame.length < 2) return;
        int length = ((frame[0] & 0xFF) << 8) | (frame[1] & 0xFF);
        if (2 + length > frame.length) return;
        byte[] payload = new byte[frame.length - 2 - length];
        System.arraycopy(frame, 2 + length, payload, 0, payload.length);
        onText(new String(frame, 2, length, StandardCharsets.UTF_8), payload);
    }

    private void onText(String text, byte[] payload) {
        if (debug) Log.d(TAG, "received " + text);
        Map<String, Object> message;
        try {
            message = HttpHelper.parseObject(text);
        } catch (Exception e) {
            Log.w(TAG, "not a JSON object: " + text);
            return;
        }
        Object event = message.get("event");
        if (event == null) return;
        Object from = message.get("from");
        handleEvent(event.toString(), message.get("data"), from == null ? null : from.toString(), payload);
    }

    @SuppressWarnings("unchecked")
    private void handleEvent(final String event, final Object data, String from, byte[] payload) {
        switch (event) {
            case "ms.channel.connect": {
                Map<String, Object> map = (data instanceof Map) ? (Map<String, Object>) data : new HashMap<String, Object>();
                Object id = map.get("id");
                clients.reset(id == null ? null : id.toString(), map.get("clients"));
                if (map.get("token") != null) token = map.get("token").toString();
                final Client me = clients.me();
                final Result<Client> callback;
                synchronized (this) {
                    connecting = false;
                    connected = true;
                    callback = connectCallback;
                    connectCallback = null;
                }
                RunUtil.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.onSuccess(me);
                        OnConnectListener listener = onConnectListener;
                        if (listener != null) listener.onConnect(me);
                    }
                });
                break;
            }
            case "ms.channel.ready":
                RunUtil.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        OnReadyListener listener = onReadyListener;
                        if (listener != null) listener.onReady();
                    }
                });
                break;
            case "ms.channel.clientConnect": {
                final Client client = Client.from(data);
                clients.add(client);
                RunUtil.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        OnClientConnectListener listener = onClientConnectListener;
                        if (listener != null) listener.onClientConnect(client);
                    }
                });
                break;
            }
            case "ms.channel.clientDisconnect": {
                final Client client = clients.remove(Client.from(data));
                RunUtil.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        OnClientDisconnectListener listener = onClientDisconnectListener;
                        if (listener != null) listener.onClientDisconnect(client);
                    }
                });
                break;
            }
            case "ms.error": {
                Object text = (data instanceof Map) ? ((Map<String, Object>) data).get("message") : data;
                final Error error = Error.create(String.valueOf(text));
                RunUtil.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        OnErrorListener listener = onErrorListener;
                        if (listener != null) listener.onError(error);
                    }
                });
                break;
            }
            default: {
                final Message message = new Message(event, data, from, payload);
                RunUtil.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        List<OnMessageListener> list;
                        synchronized (messageListeners) {
                            List<OnMessageListener> registered = messageListeners.get(event);
                            if (registered == null) return;
                            list = new ArrayList<>(registered);
                        }
                        for (OnMessageListener listener : list) listener.onMessage(message);
                    }
                });
            }
        }
    }

    /** The socket closed (by us or the TV): pending connect fails, disconnect succeeds, listener told. */
    private void onClosed(WebSocket ws, Exception e) {
        final Result<Client> pendingConnect;
        final Result<Client> pendingDisconnect;
        final boolean wasConnected;
        synchronized (this) {
            if (socket != ws) return;
            socket = null;
            wasConnected = connected;
            connected = false;
            connecting = false;
            pendingConnect = connectCallback;
            pendingDisconnect = disconnectCallback;
            connectCallback = null;
            disconnectCallback = null;
        }
        if (debug) Log.d(TAG, "closed " + (e == null ? "" : e.toString()));
        final Client me = clients.me();
        RunUtil.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (pendingConnect != null) pendingConnect.onError(Error.create("Connection closed"));
                if (pendingDisconnect != null) pendingDisconnect.onSuccess(me);
                OnDisconnectListener listener = onDisconnectListener;
                if (wasConnected && listener != null) listener.onDisconnect(me);
            }
        });
    }

    private static void post(final Result<Client> callback, final Client client, final Error error) {
        if (callback == null) return;
        RunUtil.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (error != null) callback.onError(error);
                else callback.onSuccess(client);
            }
        });
    }
}
