/*
 * Drives a remote-control channel to a service. It connects a Channel, fetches the current touch
 * and on-screen keyboard state over HTTP, then publishes mouse, key, text and voice messages.
 * Incoming channel events become OnRemoteControlListener callbacks. A full connect first registers
 * timeout and access-denied handlers, opens the channel, adds the keyboard and voice handlers on
 * success, and only then queries the info endpoint before reporting ready. The fields
 * isTouchEnabled, isIMEActive, IMEInputType, IMEText and uid are written by the connect path and
 * the message listener, and read by the send methods and getters.
 */
package com.samsung.multiscreen;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.samsung.multiscreen.util.HttpUtil;
import com.samsung.multiscreen.util.RunUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Remote control
 */
public class RemoteControl {

    /** Event VoiceData name. */
    public static final String VOICE_DATA_EVENT = "ms.sendVoiceData";
    /** Event Device Connected name. */
    public static final String OCF_CONNECTION_EVENT = "ms.ocf.data";
    /** Event VoiceApp has been hidden name. */
    public static final String VOICE_APP_HIDE_EVENT = "ms.voiceApp.hide";
    /** Event VoiceApp has been recording name. */
    public static final String VOICE_APP_RECORDING_EVENT = "ms.voiceApp.recording";
    /** Event VoiceApp has processing name. */
    public static final String VOICE_APP_PROCESSING_EVENT = "ms.voiceApp.processing";
    /** Event VoiceApp standby name. */
    public static final String VOICE_APP_STANDBY_EVENT = "ms.voiceApp.standby";
    /** Event Remote Control Access Denied */
    public static final String REMOTECONTROL_ACCESS_DENIED_ERROR = "Access denied";
    /** Event Remote Control Connection TimeOut */
    public static final String REMOTECONTROL_TIMEOUT_ERROR = "Timeout";

    /** Channel name. */
    private final static String CHANNEL_NAME = "samsung.remote.control";
    /** HTTP request for remote control service discovery. */
    private final static String REMOTECONTROL_HTTPREQUEST = "remoteControl";
    /** HTTP key value for touch enable/disable in JSON response. */
    private final static String REMOTECONTROL_HTTP_TOUCHENABLEPARAM = "touchEnable";
    /** String value for touch enable in JSON response. */
    private final static String REMOTECONTROL_HTTP_TOUCHENABLEPARAM_ENABLE = "enable";
    /** String value for touch disable in JSON response. */
    private final static String REMOTECONTROL_HTTP_TOUCHENABLEPARAM_DISABLE = "disable";
    /** HTTP key value for ime status in JSON response. */
    private final static String REMOTECONTROL_HTTP_IMESTATUSPARAM = "imeStatus";
    /** HTTP key value for ime text in JSON response. */
    private final static String REMOTECONTROL_HTTP_IMETEXTPARAM = "imeText";
    /** Channel access denied event. */
    private final static String REMOTECONTROL_ACCESS_DENIED = "ms.channel.unauthorized";
    /** Channel connect timeout event. */
    private final static String REMOTECONTROL_TIMEOUT_EVENT = "ms.channel.timeOut";
    /** VSG remote control virtual keyboard input event */
    static final String KEYBOARD_SHOWN_EVENT = "ms.remote.imeStart";
    /**
     * Keyboard events from the remote side. These, like the other event names, are registered on
     * the channel only after a successful connect and are handled in OnRCChannelMessageListener.
     */
    static final String KEYBOARD_UPDATE_EVENT = "ms.remote.imeUpdate";
    static final String KEYBOARD_CLOSED_EVENT = "ms.remote.imeEnd";
    static final String KEYBOARD_ENABLE_SEND_EVENT = "ms.remote.imeDone";
    /**
     * Touch toggle events; the handler sets isTouchEnabled to match and reports the new value to
     * the listener.
     */
    private final static String KEYBOARD_TOUCHENABLE_EVENT = "ms.remote.touchEnable";
    private final static String KEYBOARD_TOUCHDISABLE_EVENT = "ms.remote.touchDisable";
    /** This order to hide virtual keyboard for multiple input text fields */
    private static final String KEYBOARD_CUSTOM_HIDE_KB_EVENT = "custom.remote.hideKB";

    /** Remote control message.*/
    static final String METHOD_REMOTECONTROL = "ms.remote.control";
    /** Remote Voice control message.*/
    public static final String VOICE_METHOD = "ms.voice.control";

    /** Event proprerty : Type of remote.*/
    private final static String PROPERTY_TYPEOFREMOTE = "TypeOfRemote";
    /** Event proprerty : Command name (for sending string to MS).*/
    private final static String PROPERTY_CMD = "Cmd";
    /** Event proprerty : Option */
    private final static String PROPERTY_OPTION = "Option";
    /** Event proprerty : Data of Command name .*/
    private final static String PROPERTY_DATAOFCMD = "DataOfCmd";
    /** Event proprerty : Mouse Position.*/
    private final static String PROPERTY_POSITION = "Position";
    /** Event proprerty : Mouse Position Time.*/
    private final static String PROPERTY_TIME = "Time";
    /** Event proprerty : Mouse Position x.*/
    private final static String PROPERTY_X = "x";
    /** Event proprerty : Mouse Position y.*/
    private final static String PROPERTY_Y = "y";

    /** Command name : Mouse Move.*/
    private final static String CMD_MOVE = "Move";
    /** Type of remote : ProcessMouseDevice.*/
    private final static String CMD_PROCESSMOUSEDEVICE = "ProcessMouseDevice";
    /** Type of remote : SendRemoteKey.*/
    private final static String CMD_SENDREMOTEKEY = "SendRemoteKey";
    /** Command name : Send Input String.*/
    private final static String CMD_SENDINPUTSTRING = "SendInputString";
    /** Command name : Send Input End.*/
    private final static String CMD_SENDINPUTEND = "SendInputEnd";

    /** String Encoding Method */
    private final static String ENCODING_METHOD = "base64";
    /** Secret String used to trigger password entry in multiscreen service. */
    private final static String INPUT_PASSWORD_EVENT_STRING = "TV_PLUGIN_PA$$WORD";
    /** input Type description */
    private final static String INPUTTYPE_INPUT = "input";
    private final static String INPUTTYPE_END = "end";
    private final static String INPUTTYPE_PASSWORD = "password";
    private final static String INPUTTYPE_DEFAULT = "default";

    /**
     * Log tag; it evaluates to "SV_SDK.RemoteControl".
     */
    private static final String TAG = "SV_SDK" + "." + RemoteControl.class.getSimpleName();

    /** The underlying multiscreen channel. */
    private Channel channel;
    /** The service. */
    private Service service;
    /** Connect listener. */
    private Channel.OnConnectListener onConnectListener;
    /** Remote Control listener. */
    private OnRemoteControlListener onRemoteControlListener;

    /**
     * Callback from the latest connect call. It is kept so the message listener can report timeout
     * or access-denied events to it after connect has returned, and each new connect replaces it.
     */
    private Result<Client> connectCallback;

    /**
     * Mouse button codes, each carrying an int code that getValue renders as text.
     */
    public enum SendMouseDataOcfCmd {
        MOUSE_NONE(0x00),
        MOUSE_LBUTTON(0x01),
        MOUSE_MBUTTON(0x02),
        MOUSE_RBUTTON(0x03),
        MOUSE_SLBUTTON(0x04),
        MOUSE_SRBUTTON(0x05),
        MOUSE_WHEEL_FORWARD(0x06),
        MOUSE_WHEEL_BACKWARD(0x07);


        private final int keyValue;

        SendMouseDataOcfCmd(int keyValue) {
            this.keyValue = keyValue;
        }

        /**
         * toString is not overridden, so this returns the constant's name, such as
         * "MOUSE_LBUTTON".
         */
        public String getName() {
            return this.toString();
        }

        /**
         * Lowercase hex without zero padding: MOUSE_WHEEL_BACKWARD gives "0x7" and MOUSE_NONE
         * gives "0x0", not "0x07" or "0x00".
         */
        public String getValue() {
            return "0x" + Integer.toHexString(keyValue);
        }
    }

    /**
     * Constant names match the TypeOfRemote strings used by the send methods, so name() yields a
     * valid remoteType for the string overload of sendRemoteKey.
     */
    public enum SendMouseTypeOfRemote {
        ProcessMouseDevice,
        SendRemoteKey
    }

    public enum SendMouseCmd {
        Click,
        Move,
    }

    /**
     * Sent as the Cmd value by sendRemoteKey(String, KeyOperation) through toString, so Press goes
     * out as "Press".
     */
    public enum KeyOperation {
        Click,
        Press,
        Release,
    }

    /**
     * Sent as the Cmd value by sendMouseClick through toString, so LeftClick goes out as
     * "LeftClick".
     */
    public enum ClickType {
        LeftClick,
        RightClick
    }

    /**
     * Keyboard input types reported by the remote side; wire strings are turned into these through
     * the InputTypes map.
     */
    public enum InputType {
        Default,
        Password,
        Number,
        NumberOnly,
        Email,
        Url,
        PhoneNumber,
        Ip,
        Month,
        DateTime
    }

    /**
     * Movement not yet published. sendMouseMove adds into it and the move runnable sends and
     * clears it.
     */
    private class CoordinatesDelta {
        int x;
        int y;

        CoordinatesDelta(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Null means no move is waiting. Non-null means a move runnable has already been posted, and
     * later moves add to this delta instead of posting another runnable.
     */
    private CoordinatesDelta currentMoveDelta = null;

    /**
     * Own client id on the channel, set after a successful connect. sendInputString broadcasts it,
     * and the hide-keyboard handler compares against it to ignore its own broadcast. It stays
     * empty if connect was given a null callback, because it is read only inside that branch.
     */
    private String uid = "";
    /**
     * Set from the info response and from touch enable/disable events. It also lets mouse sends
     * through while the channel is not connected.
     */
    private boolean isTouchEnabled = false;
    /**
     * True after a known input type arrives in the info response or in a keyboard-shown event, and
     * cleared by keyboard-closed. It lets key and text sends through while not connected.
     */
    private boolean isIMEActive = false;
    private InputType IMEInputType = InputType.Default;
    private String IMEText = null;
    /**
     * Wall-clock time in milliseconds of the last published move; it is compared against
     * MouseMoveEventsInterval to decide whether to delay the next one.
     */
    private long timeOfLastMoveEvent = 0;
    private boolean isVoiceSupported = false;
    /**
     * Minimum spacing in milliseconds between move messages; zero or a negative value turns
     * delaying off.
     */
    private int MouseMoveEventsInterval = 0;

    /**
     * Passed to onVoiceAppChange as ordinals: Hide 0, Recording 1, Processing 2, Inactive 3.
     * Reordering the constants changes the numbers listeners receive.
     */
    public enum VoiceAppStatus {
        Hide,
        Recording,
        Processing,
        Inactive,
    }

    /**
     * One handler shared by every event registered on the channel; it dispatches on the event
     * name.
     */
    private OnRCChannelMessageListener channelMessageListener = new OnRCChannelMessageListener();

    private boolean debug = false;

    /**
     * Also switches debug logging on the underlying channel, which the constructor always creates,
     * so this never sees a null channel.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
        this.channel.setDebug(debug);
    }

    /**
     * Maps wire input-type strings to InputType, with exact case. "NumberOnly" is mixed case while
     * the other keys are lowercase, so "numberonly" would not match. "input" maps to Default.
     */
    private Map<String, InputType> InputTypes = new HashMap<String, InputType>() {{
        put("input", InputType.Default);
        put("password", InputType.Password);
        put("number", InputType.Number);
        put("NumberOnly", InputType.NumberOnly);
        put("email", InputType.Email);
        put("url", InputType.Url);
        put("phonenumber", InputType.PhoneNumber);
        put("ip", InputType.Ip);
        put("month", InputType.Month);
        put("datetime", InputType.DateTime);
    }};

    /*
     * Remote RemoteControl.
     *
     * @param service the parent service
     * @param uri the uri
     */
    RemoteControl(Service service, Uri uri) {
        this.service = service;
        this.channel = new Channel(service, uri, CHANNEL_NAME);
        // Voice support is read once here from the service and is not refreshed later.
        this.isVoiceSupported = service.isSupport("remote_voiceControl");
    }

    /**
     * Adds a callback to be invoked when the channel connects to the service.
     *
     * Note: Connect to this channel to control a service.
     *
     * @param attrs  the attributes
     * @param connectCallback the connect callback
     */

    public void connect(Map<String, String> attrs, Result<Client> connectCallback) {
        // Delegates with a timeout of 0, leaving what 0 means to Channel.connect.
        connect(attrs, 0, connectCallback);
    }

    /**
     * Copies attrs so later changes by the caller do not alter the query parameters sent to the
     * info endpoint, while the original map goes to channel.connect. A null attrs throws from
     * putAll.
     */
    public void connect(Map<String, String> attrs, int timeout, final Result<Client> connectCallback) {
        Log.d(TAG, ">>> connect: ");
        final Map<String, String> requestParams = new HashMap<>();
        requestParams.putAll(attrs);

        // Stored before connecting so the timeout and access-denied handlers can reach it.
        this.connectCallback = connectCallback;

        // Registered before the channel connects, unlike the other events, so a timeout or refusal
        // during connection is caught.
        channel.addOnMessageListener(REMOTECONTROL_TIMEOUT_EVENT, channelMessageListener);
        channel.addOnMessageListener(REMOTECONTROL_ACCESS_DENIED, channelMessageListener);

        // Channel-level result. A channel error goes straight to the caller; success continues
        // with handler setup and the info request.
        final Result<Client> channelCallback = new Result<Client>() {
            @Override
            public void onError(com.samsung.multiscreen.Error error) {
                if (isDebug()) {
                    Log.d(TAG, " remote control connect : onError " + error.toString());
                }

                if (connectCallback != null) {
                    connectCallback.onError(error);
                }
            }

            @Override
            public void onSuccess(final Client client) {
                if (isDebug()) {
                    Log.d(TAG, " remote control connect : onSuccess ");
                }

                // Event handlers are added only once the channel is up, so keyboard and voice
                // events cannot arrive before a connection exists.
                channel.addOnMessageListener(KEYBOARD_CLOSED_EVENT, channelMessageListener);
                channel.addOnMessageListener(KEYBOARD_SHOWN_EVENT, channelMessageListener);
                channel.addOnMessageListener(KEYBOARD_UPDATE_EVENT, channelMessageListener);
                channel.addOnMessageListener(KEYBOARD_TOUCHENABLE_EVENT, channelMessageListener);
                channel.addOnMessageListener(KEYBOARD_TOUCHDISABLE_EVENT, channelMessageListener);
                channel.addOnMessageListener(VOICE_APP_HIDE_EVENT, channelMessageListener);
                channel.addOnMessageListener(VOICE_APP_RECORDING_EVENT, channelMessageListener);
                channel.addOnMessageListener(VOICE_APP_PROCESSING_EVENT, channelMessageListener);
                channel.addOnMessageListener(VOICE_APP_STANDBY_EVENT, channelMessageListener);
                //We added this handler to listen the hide KB request from another client for multiple input text fields
                channel.addOnMessageListener(KEYBOARD_CUSTOM_HIDE_KB_EVENT, channelMessageListener);
                channel.addOnMessageListener(KEYBOARD_ENABLE_SEND_EVENT, channelMessageListener);

                // Result of the HTTP info request; the connection counts as successful only once
                // this succeeds.
                Result<Map<String, Object>> getInfoCallback = new Result<Map<String, Object>>() {
                    @Override
                    public void onError(com.samsung.multiscreen.Error error) {
                        if (isDebug()) {
                            Log.d(TAG, " remote control get touch enable/disable and ime status info error: " + error.toString());
                        }

                        // Any failed info request is reported as not ready and as access denied,
                        // whatever the underlying error was, and the channel is then disconnected.
                        if (onRemoteControlListener != null) {
                            onRemoteControlListener.onReady(false);
                        }

                        if (connectCallback != null) {
                            connectCallback.onError(Error.create(REMOTECONTROL_ACCESS_DENIED_ERROR));
                        }

                        RemoteControl.this.disconnect();

                    }

                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        if (isDebug()) {
                            Log.d(TAG, " remote control get touch enable/disable and ime status info success: " + map);
                        }

                        // Touch is only turned on here. A missing value or "disable" leaves the
                        // earlier state as it was.
                        String sTouchEnable = (String) map.get(REMOTECONTROL_HTTP_TOUCHENABLEPARAM);
                        if (sTouchEnable != null && sTouchEnable.equals(REMOTECONTROL_HTTP_TOUCHENABLEPARAM_ENABLE)) {
                            isTouchEnabled = true;
                        }

                        // An empty status means no keyboard is open and leaves state untouched. A
                        // known key such as "password" sets IMEInputType to Password and marks the
                        // keyboard active. An unknown key is logged, and IMEInputType falls back
                        // to Default without marking the keyboard active.
                        String IMEStatus = (String) map.get(REMOTECONTROL_HTTP_IMESTATUSPARAM);
                        if (IMEStatus != null) {
                            if (IMEStatus.isEmpty()) {
                                //Do nothing ... left mean that no keyboard is active
                            } else {
                                IMEInputType = null;
                                if (InputTypes.containsKey(IMEStatus)) {
                                    IMEInputType = InputTypes.get(IMEStatus);
                                }

                                if (IMEInputType != null) {
                                    isIMEActive = true;
                                } else {
                                    Log.e(TAG, "Error ~ Invalid Empty IMEStaus sent from TV : " + IMEStatus);
                                    IMEInputType = InputType.Default;
                                }
                            }
                        }

                        // imeText is Base64, decoded and turned into a String with the platform
                        // default charset. Absent text resets IMEText to null.
                        String sIMEText = (String) map.get(REMOTECONTROL_HTTP_IMETEXTPARAM);
                        if (sIMEText != null) {
                            IMEText = new String(Base64.decode(sIMEText.getBytes(), Base64.DEFAULT));
                        } else {
                            IMEText = null;
                        }

                        // onReady and onConnect are posted to the UI thread, while connectCallback
                        // runs directly on the thread that delivers the HTTP result.
                        RunUtil.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                if (onRemoteControlListener != null) {
                                    onRemoteControlListener.onReady(true);
                                }
                            }
                        });

                        if (connectCallback != null) {
                            connectCallback.onSuccess(client);
                            // The only place uid is read from the channel.
                            uid = channel.getClients().getMyClientId();
                        }

                        RunUtil.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                if (RemoteControl.this.onConnectListener != null) {
                                    RemoteControl.this.onConnectListener.onConnect(client);
                                }
                            }
                        });
                    }
                };

                // requestParams, the copy of attrs, supplies the query parameters, but only in
                // security mode.
                getRemoteControlInfo(requestParams, getInfoCallback);
            }
        };

        channel.connect(attrs, timeout, channelCallback);
    }

    /**
     * Activate callback to be invoked when channel is connected to service application.
     *
     * Note: Connect to this channel to control a service.
     *
     * @param listener the listener
     */
    public void setOnConnectListener(Channel.OnConnectListener listener) {
        // Fired on the UI thread at the end of a successful full connect, after the info request.
        onConnectListener = listener;
    }

    /**
     * Sets a listener that is invoked when a channel disconnects from the service application.
     *
     * @param listener Callback listener
     */
    public void setOnDisconnectListener(Channel.OnDisconnectListener listener) {
        channel.setOnDisconnectListener(listener);
    }

    /**
     * Activate callback to be invoked when client connects to channel.<br>
     *
     * @param listener the listener
     */
    public void setOnClientConnectListener(Channel.OnClientConnectListener listener) {
        channel.setOnClientConnectListener(listener);
    }

    /**
     * Activate callback to be invoked when client disconnects from channel.
     * @param listener the listener
     */
    public void setOnClientDisconnectListener(Channel.OnClientDisconnectListener listener) {
        channel.setOnClientDisconnectListener(listener);
    }

    /**
     * Activate callback to be invoked when channel is ready to send and receive events.
     * Called after channel has been connected.
     * @deprecated Remote control is ready when it's connected successfully (onConnect is called)
     *
     */
    @Deprecated
    public void setOnReadyListener(Channel.OnReadyListener listener) {
        channel.setOnReadyListener(listener);
    }

    /**
     * Adds a callback to be invoked when channel emits an error.
     *
     * @param listener the listener
     */
    public void setOnErrorListener(Channel.OnErrorListener listener) {
        channel.setOnErrorListener(listener);
    }

    /**
     * Removes the connect listener and all listeners of the underlying channel.
     */
    public void removeAllListeners() {
        // Drops the connect listener and the channel's listeners; onRemoteControlListener is left
        // as it is.
        Log.d(TAG, ">>>removeAllListeners: ");
        onConnectListener = null;
        channel.removeAllListeners();
    }

    /**
     * Opens the channel only. It registers no handlers of its own, makes no info request, and
     * fires no connect callback or onReady.
     */
    public void connect() {
        Log.d(TAG, ">>> connect: ");
        channel.connect(null);
    }

    public void disconnect() {
        disconnect(null);
    }

    /**
     * Message listeners are removed only after a successful disconnect, and after the caller's
     * callback has run; on error they stay registered.
     */
    public void disconnect(final Result<Client> disconnectCallback) {
        Log.d(TAG, ">>> disconnect: ");
        Result<Client> callback = new Result<Client>() {
            @Override
            public void onError(com.samsung.multiscreen.Error error) {
                Log.d(TAG, " remote control disconnect : onError " + error.toString());
                if (disconnectCallback != null) {
                    disconnectCallback.onError(error);
                }
            }

            @Override
            public void onSuccess(Client client) {
                if (isDebug()) {
                    Log.d(TAG, " remote control connect : onSuccess ");
                }

                if (disconnectCallback != null) {
                    disconnectCallback.onSuccess(client);
                }

                channel.removeOnMessageListeners();
            }
        };

        channel.disconnect(callback);
    }

    /**
     * Whether this channel is connected to the service application.
     *
     * @return true, if is connected
     */
    public boolean isConnected() {
        return channel.isConnected();
    }

    /**
     * Sets whether the channel is using secure web socket.
     *
     * @param security true if secure
     */
    public void setSecurityMode(boolean security, String token) {
        // Also decides whether getRemoteControlInfo uses https on port 8002 and appends the token.
        Log.d(TAG, ">>> setSecurityMode: " + security);
        channel.setSecurityMode(security, token);
    }

    /**
     * Gets the security mode.
     *
     * @return boolean if the channel is secure
     */
    public boolean isSecurityMode() {
        return channel.isSecurityMode();
    }

    /**
     * Retrieve the secure token.
     *
     * @return the token
     */
    public String getToken() {
        Log.d(TAG, ">>> getToken");
        return channel.getToken();
    }

    /**
     * Apart from onReady, these are called directly from OnRCChannelMessageListener, on whatever
     * thread the channel delivers messages on.
     */
    public interface OnRemoteControlListener {
        //triggered when remote control is ready (after channelConnected and we know if textField is active)
        void onReady(boolean isRemoteReady);

        //triggered when TouchEnable event is received
        void onTouchEnabled(boolean isTouchEnabled);

        //triggered when IMEUpdate event is received
        void onKeyboardSync(String synchronizedText, int cursorPosition);

        //triggered when IMEStart event is received
        void onKeyboardShow(InputType textInputType, int cursorPosition);

        //triggered when IMEEnd event is received
        void onKeyboardHide();

        //triggered when Keyboard is enabled to send
        void onKeyboardEnableSend(boolean bEnable);

        //triggered to orderring Hide my Keyboard because other client keyboard is initiated
        void onTextInputInitiated();

        //trigged when VoiceApp Staus Changes
        void onVoiceAppChange(int statusId);
    }

    /**
     * Send Voice Data to TV, prefixed with its 4-byte big-endian length.
     */
    public void sendVoice(final byte[] data){
        // Null data returns at once, and empty data is dropped inside the runnable. The runnable
        // runs synchronously on the caller's thread rather than being posted.
        if(isDebug())
            Log.d(TAG, " remote control send voice.");

        if(data == null)
            return;

        Runnable publishDataRunnable = new Runnable() {
            @Override
            public void run() {
                if (data.length > 0) {
                    // Big-endian length header. For a 300-byte buffer the header is 0x00 0x00 0x01
                    // 0x2C, so the published payload is 304 bytes.
                    final byte[] size = {(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) (data.length)};
                    final byte[] finalData = new byte[data.length + 4];
                    System.arraycopy(size, 0, finalData, 0, 4);
                    System.arraycopy(data, 0, finalData, 4, data.length);
                    // Published under VOICE_METHOD with an empty string as the second argument,
                    // like the other remote-control messages.
                    channel.publish(VOICE_METHOD, "", finalData);
                }
            }
        };

        publishDataRunnable.run();
    }

    /**
     * x and y are relative deltas that are summed while a move is pending. Calls with (3, 4) then
     * (2, -1) before the runnable runs publish a single move of (5, 3).
     */
    public void sendMouseMove(final int x, final int y) {

        if (isDebug()) {
            Log.d(TAG, " remote control send move event time " + System.currentTimeMillis() + " is touch enabled  " + isTouchEnabled);
        }

        // Moves pass when connected or when touch is enabled; otherwise they are dropped without
        // error.
        if (isConnected() || isTouchEnabled) {

            final Runnable moveRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isDebug()) {
                        Log.d(TAG, " remote control send device move event: x " + x + " y " + y + " in time: " + System.currentTimeMillis());
                    }

                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put(PROPERTY_TYPEOFREMOTE, CMD_PROCESSMOUSEDEVICE);
                    Map<String, Object> position = new HashMap<String, Object>();
                    // Reads the accumulated delta, not this call's x and y, so moves added after
                    // posting are included in the same message.
                    position.put(PROPERTY_X, currentMoveDelta.x);
                    position.put(PROPERTY_Y, currentMoveDelta.y);
                    // Time is sent as a decimal string of milliseconds.
                    position.put(PROPERTY_TIME, "" + System.currentTimeMillis());
                    data.put(PROPERTY_POSITION, position);
                    data.put(PROPERTY_CMD, CMD_MOVE);

                    channel.publish(METHOD_REMOTECONTROL, "", data);

                    // Clearing the delta lets the next call post a new runnable, and the timestamp
                    // feeds the interval check.
                    RemoteControl.this.currentMoveDelta = null;
                    timeOfLastMoveEvent = System.currentTimeMillis();
                }
            };

            if (currentMoveDelta == null) {
                currentMoveDelta = new CoordinatesDelta(x,y);

                final long currentEventTime = System.currentTimeMillis();
                final int currentMinInterval = MouseMoveEventsInterval;
                // Delays only when an interval is set and the last move went out less than that
                // long ago. The delay is the full interval, not the remainder: with an interval of
                // 50 and a last move 20 ms ago, this move goes out 50 ms later, not 30.
                if (currentMinInterval > 0 && currentEventTime - timeOfLastMoveEvent < currentMinInterval) {
                    RunUtil.runOnUiDelayed(moveRunnable, currentMinInterval);
                } else {
                    RunUtil.runOnUI(moveRunnable);
                }
            } else {
                // A move is already pending, so this call only adds to it and posts nothing.
                currentMoveDelta.x = currentMoveDelta.x + x;
                currentMoveDelta.y = currentMoveDelta.y + y;
            }
        }
    }

    /**
     * Passes when connected or when touch is enabled. Cmd is the ClickType name, with no DataOfCmd
     * or Option fields.
     */
    public void sendMouseClick(ClickType operation) {
        if (isConnected() || isTouchEnabled) {
            if (isDebug()) {
                Log.d(TAG, " remote control send device mouse click event: operation " + operation.toString());
            }

            Map<String, Object> data = new HashMap<String, Object>();
            data.put(PROPERTY_TYPEOFREMOTE, CMD_PROCESSMOUSEDEVICE);
            data.put(PROPERTY_CMD, operation.toString());

            channel.publish(METHOD_REMOTECONTROL, "", data);
        }
    }

    /**
     * Cmd is the KeyOperation name, DataOfCmd is the key, and Option is the string "false". The
     * send is allowed when connected or while the keyboard is active.
     */
    public void sendRemoteKey(String key, KeyOperation operation) {
        if (isConnected() || isIMEActive) {
            if (isDebug()) {
                Log.d(TAG, " remote control send remote key " + key + " cmd " + operation.toString());
            }

            Map<String, Object> data = new HashMap<String, Object>();
            data.put(PROPERTY_TYPEOFREMOTE, CMD_SENDREMOTEKEY);
            data.put(PROPERTY_CMD, operation.toString());
            data.put(PROPERTY_DATAOFCMD, key);
            data.put(PROPERTY_OPTION, "false");

            channel.publish(METHOD_REMOTECONTROL, "", data);
        }
    }

    /**
     * Defaults Option to the string "false".
     */
    public void sendRemoteKey(String key, String operation, String remoteType) {
        sendRemoteKey(key, operation, remoteType, "false");
    }

    /**
     * Every field is sent exactly as given, so remoteType chooses the message kind, for example
     * SendRemoteKey or ProcessMouseDevice.
     */
    public void sendRemoteKey(String key, String operation, String remoteType, String option) {
        if (isConnected() || isIMEActive) {
            if (isDebug()) {
                Log.d(TAG, " sendRemoteKey " + key + " - " + operation);
            }

            Map<String, Object> data = new HashMap<String, Object>();
            data.put(PROPERTY_TYPEOFREMOTE, remoteType);
            data.put(PROPERTY_CMD, operation);
            data.put(PROPERTY_DATAOFCMD, key);
            data.put(PROPERTY_OPTION, option);

            channel.publish(METHOD_REMOTECONTROL, "", data);
        }
    }

    /**
     * Uses the same gate as the key sends (connected or keyboard active), not the touch gate used
     * by sendMouseMove and sendMouseClick.
     */
    public void processMouseDevice(final String dataOfCmd, final String cmd)
    {
        if (isConnected() || isIMEActive) {
            if (isDebug()) {
                Log.d(TAG, "processMouseDevice: " + cmd + " - " + dataOfCmd);
            }

            Map<String, Object> data = new HashMap<String, Object>();
            data.put(PROPERTY_TYPEOFREMOTE, CMD_PROCESSMOUSEDEVICE);
            data.put(PROPERTY_CMD, cmd);
            data.put(PROPERTY_DATAOFCMD, dataOfCmd);
            data.put(PROPERTY_OPTION, "false");

            channel.publish(METHOD_REMOTECONTROL, "", data);
        }
    }

    /**
     * Send Command to a Client.
     *
     * @param event
     *
     */
    public void sendCommand(String event) {
        // Publishes the event with null data.
        sendCommand(event, null);
    }

    public void sendCommand(String event, byte[] data) {
        if(isDebug())
            Log.d(TAG, "sendCommand: " + event);

        // Publishes without any connection or keyboard check, unlike the other send methods.
        channel.publish(event, data);
    }

    /**
     * A null string sends nothing. Otherwise it first broadcasts the hide-keyboard event carrying
     * this client's uid so other clients close their keyboards. It then sends the text unless the
     * text equals INPUT_PASSWORD_EVENT_STRING, in which case only the broadcast goes out.
     */
    public void sendInputString(String inputString) {
        if (isConnected() || isIMEActive) {

            if(inputString != null) {
                channel.publish(RemoteControl.KEYBOARD_CUSTOM_HIDE_KB_EVENT, uid, "broadcast");

                Log.d(TAG, "broadcasted KEYBOARD_CUSTOM_HIDE_KB_EVENT event : " + uid);

                if(!inputString.equals(INPUT_PASSWORD_EVENT_STRING)) {
                    if (isDebug()) {
                        Log.d(TAG, " remote control send string " + inputString);
                    }

                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put(PROPERTY_TYPEOFREMOTE, CMD_SENDINPUTSTRING);
                    // NO_WRAP keeps the Base64 on one line, and the bytes come from the platform
                    // default charset. For "hi" the Cmd value is "aGk=".
                    String encodedString = Base64.encodeToString(inputString.getBytes(), Base64.NO_WRAP);
                    if (isDebug()) {
                        Log.d(TAG, " remote control send encoded string " + encodedString);
                    }
                    data.put(PROPERTY_CMD, encodedString);
                    // DataOfCmd names the encoding rather than carrying data.
                    data.put(PROPERTY_DATAOFCMD, ENCODING_METHOD);

                    channel.publish(METHOD_REMOTECONTROL, "", data);
                }
            }
        }
    }

    /**
     * The message carries only TypeOfRemote, with no Cmd field.
     */
    public void sendInputEnd() {
        if (isConnected() || isIMEActive) {
            if (isDebug()) {
                Log.d(TAG, " remote control send input end ");
            }

            Map<String, Object> data = new HashMap<String, Object>();
            data.put(PROPERTY_TYPEOFREMOTE, CMD_SENDINPUTEND);

            channel.publish(METHOD_REMOTECONTROL, "", data);
        }
    }

    private void getRemoteControlInfo(final Map<String, String> attrs, Result<Map<String, Object>> callback) {
        String uri = "http://" + service.getUri().getHost() + ":8001/" + REMOTECONTROL_HTTPREQUEST + "/";

        Uri parsed = Uri.parse(uri);

        if (isSecurityMode()) {
            uri = uri.replace("http", "https");
            uri = uri.replace("8001", "8002");
            Uri.Builder builder = Uri.parse(uri).buildUpon();
            if (getToken() != null) {
                builder.appendQueryParameter("token", getToken());

                if (attrs != null) {
                    for (String key : attrs.keySet()) {
                        builder.appendQueryParameter(key, attrs.get(key));
                    }
                }
            }
            parsed = builder.build();
        }

        // The result creator passes the parsed JSON map through to callback unchanged.
        AsyncHttpClient.StringCallback httpCallback = HttpHelper.createHttpCallback(new HttpUtil.ResultCreator<Map<String, Object>>() {
            @Override
            public Map<String, Object> createResult(Map<String, Object> map) {
                return map;
            }
        }, callback);

        try {
            HttpUtil.executeJSONRequest(parsed, "GET", httpCallback);
        } catch (Exception e1) {
            // A synchronous failure reaches the same error callback; during connect, that path
            // reports access denied and disconnects.
            callback.onError(Error.create("Exception while parsing uri : " + e1));
        }

        if (isDebug()) {
            Log.d(TAG, "getRemoteControlInfo request uri: " + uri);
        }
    }

    public void setConnectionTimeout(int timeout) {
        Log.d(TAG, ">>> setConnectionTimeout: " + timeout);
        channel.setConnectionTimeout(timeout);
    }

    public void setConnectionInfo(String connectionInfo) {
        Log.d(TAG, ">>> setConnectionInfo: " + connectionInfo);
        // The info is dropped without notice when the channel is not connected.
        if (channel.isConnected()) {
            channel.publish(OCF_CONNECTION_EVENT, connectionInfo);
        }
    }

    /**
     * Dispatches every registered event. Timeout and access denied end the connection; the other
     * events update keyboard or touch state and forward to onRemoteControlListener.
     */
    private class OnRCChannelMessageListener implements Channel.OnMessageListener {
        @Override
        public void onMessage(Message message) {
            if (isDebug()) {
                Log.d("OnRemoteControlMessageReceiver", "on message received " + message.getEvent());
            }

            // With no listener set, only timeout and access denied are handled: they reach the
            // connect callback and disconnect.
            String event = message.getEvent();
            if (onRemoteControlListener != null || REMOTECONTROL_TIMEOUT_EVENT.equals(event)
                    || REMOTECONTROL_ACCESS_DENIED.equals(event)) {
                // Events with no matching case fall through the switch and are ignored.
                switch (event) {
                    case REMOTECONTROL_TIMEOUT_EVENT:
                        if (isDebug()) {
                            Log.d(TAG, "on message " + REMOTECONTROL_TIMEOUT_EVENT );
                        }

                        // connectCallback is still the one from the last connect, so it can
                        // receive this error even after that connect already reported success.
                        if (connectCallback != null) {
                            connectCallback.onError(Error.create(REMOTECONTROL_TIMEOUT_ERROR));
                        }

                        RemoteControl.this.disconnect();
                        break;

                    case REMOTECONTROL_ACCESS_DENIED:
                        if (isDebug()) {
                            Log.d(TAG, "on message " + REMOTECONTROL_ACCESS_DENIED );
                        }

                        if (connectCallback != null) {
                            connectCallback.onError(Error.create(REMOTECONTROL_ACCESS_DENIED_ERROR));
                        }

                        RemoteControl.this.disconnect();
                        break;


                    case KEYBOARD_TOUCHENABLE_EVENT:
                        if (isDebug()) {
                            Log.d(TAG, "on message " + KEYBOARD_TOUCHENABLE_EVENT );
                        }

                        isTouchEnabled = true;
                        onRemoteControlListener.onTouchEnabled(true);
                        break;

                    case KEYBOARD_TOUCHDISABLE_EVENT :
                        if (isDebug()) {
                            Log.d(TAG, "on message " + KEYBOARD_TOUCHDISABLE_EVENT );
                        }

                        isTouchEnabled = false;
                        onRemoteControlListener.onTouchEnabled(false);
                        break;

                    case KEYBOARD_ENABLE_SEND_EVENT :
                        // Only the exact string "enable" gives true; any other non-empty value
                        // gives false, and an empty value produces no callback.
                        String data = (String) message.getData();
                        if (isDebug()) {
                            Log.d(TAG, "on message " + RemoteControl.KEYBOARD_ENABLE_SEND_EVENT + "; data : " + data);
                        }
                        String enable = new String(data.getBytes());
                        if (!enable.isEmpty()) {
                            if (enable.equals("enable")) {
                                onRemoteControlListener.onKeyboardEnableSend(true);
                            } else {
                                onRemoteControlListener.onKeyboardEnableSend(false);
                            }
                        }
                        break;

                    case KEYBOARD_SHOWN_EVENT:
                        String inputType = (String) message.getData();

                        if (isDebug()) {
                            Log.d(TAG, "on message " + RemoteControl.KEYBOARD_SHOWN_EVENT + " input type " + inputType);
                        }

                        // An unknown or empty type is only logged, so the previous IMEInputType
                        // and isIMEActive remain, yet onKeyboardShow still fires with that
                        // previous type.
                        if (inputType != null && !inputType.isEmpty()) {
                            if (InputTypes.containsKey(inputType)) {
                                IMEInputType = InputTypes.get(inputType);
                                isIMEActive = true;
                            } else {
                                Log.e(TAG, "Error ~ Invalid InputType sent by TV! : " + inputType);
                            }
                        } else {
                            Log.e(TAG, "Error ~ Empty InputType sent by TV!");
                        }

                        // The cursor position travels in the message's length field.
                        int KeyboardShownCursorPosition = message.getLength();

                        onRemoteControlListener.onKeyboardShow(IMEInputType, KeyboardShownCursorPosition);
                        break;

                    case KEYBOARD_UPDATE_EVENT:
                        String encodedData = (String) message.getData();
                        if (isDebug()) {
                            Log.d(TAG, "on message " + RemoteControl.KEYBOARD_UPDATE_EVENT + "; data : " + encodedData);
                        }
                        // Update text is Base64 decoded with the default charset; the cursor
                        // position again comes from getLength.
                        String text = new String(Base64.decode(encodedData.getBytes(), Base64.DEFAULT));
                        int KeyboardUpdateCursorPosition = message.getLength();
                        onRemoteControlListener.onKeyboardSync(text, KeyboardUpdateCursorPosition);
                        break;

                    case KEYBOARD_CLOSED_EVENT:
                        if (isDebug()) {
                            Log.d(TAG, "on message " + RemoteControl.KEYBOARD_CLOSED_EVENT);
                        }
                        // Clearing this closes the keyboard gate, so key and text sends then need
                        // a live connection.
                        isIMEActive = false;
                        onRemoteControlListener.onKeyboardHide();
                        break;

                    case KEYBOARD_CUSTOM_HIDE_KB_EVENT:
                        if (isDebug()) {
                            Log.d(TAG, "received KEYBOARD_CUSTOM_HIDE_KB_EVENT event from " + message.getData());
                        }
                        // The data is the sender's uid, broadcast by sendInputString; only another
                        // client's broadcast makes this client hide its keyboard.
                        Object SenderID = message.getData();
                        if (!SenderID.equals(uid)) {
                            Log.d(TAG, "HIDE MY KEYBOARD");
                            onRemoteControlListener.onTextInputInitiated();
                        } else {
                            Log.d(TAG, "DON'T HIDE MY KEYBOARD");
                        }
                        break;

                    // Voice events map Hide to 0, Recording to 1, Processing to 2 and standby to
                    // Inactive, 3.
                    case VOICE_APP_HIDE_EVENT:
                        if (isDebug()) {
                            Log.d(TAG, "on message " + RemoteControl.VOICE_APP_HIDE_EVENT);
                        }
                        onRemoteControlListener.onVoiceAppChange(VoiceAppStatus.Hide.ordinal());
                        break;

                    case VOICE_APP_PROCESSING_EVENT:
                        if (isDebug()) {
                            Log.d(TAG, "on message " + RemoteControl.VOICE_APP_PROCESSING_EVENT);
                        }
                        onRemoteControlListener.onVoiceAppChange(VoiceAppStatus.Processing.ordinal());
                        break;

                    case VOICE_APP_RECORDING_EVENT:
                        if (isDebug()) {
                            Log.d(TAG, "on message " + RemoteControl.VOICE_APP_RECORDING_EVENT);
                        }
                        onRemoteControlListener.onVoiceAppChange(VoiceAppStatus.Recording.ordinal());
                        break;
                    case VOICE_APP_STANDBY_EVENT:
                        if (isDebug()) {
                            Log.d(TAG, "on message " + RemoteControl.VOICE_APP_STANDBY_EVENT);
                        }
                        onRemoteControlListener.onVoiceAppChange(VoiceAppStatus.Inactive.ordinal());
                        break;
                }
            }
        }
    }

    public boolean isTouchEnabled(){
        return isTouchEnabled;
    }

    public boolean isIMEActive() {
        return isIMEActive;
    }

    public InputType getIMEInputType() {
        return IMEInputType;
    }

    public String getIMEText() {
        return IMEText;
    }

    /**
     * Fixed at construction from the service's remote_voiceControl support.
     */
    public boolean isVoiceSupported() {
        return isVoiceSupported;
    }

    public boolean isDebug() {
        return debug;
    }

    public int getMouseMoveEventsInterval() {
        return MouseMoveEventsInterval;
    }

    /**
     * Applies from the next move that posts a runnable; a move already scheduled keeps its delay.
     */
    public void setMouseMoveEventsInterval(int timeInterval) {
        MouseMoveEventsInterval = timeInterval;
    }

    /**
     * May be set before or after connect. Until it is set, only timeout and access-denied events
     * are handled.
     */
    public void setOnRemoteControlListener(OnRemoteControlListener listener){
        onRemoteControlListener = listener;
    }
}
