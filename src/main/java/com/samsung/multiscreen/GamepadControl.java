/*
 * Controls a gamepad over a Service. Each instance wraps one Channel opened under a fixed channel
 * name and passes connection, listener, security and debug calls through to it. After connect
 * stores the caller's callback and client id, key and stick events are published on the channel as
 * maps that carry that id as Option. Stick moves are batched per stick: the first call schedules a
 * send on the UI thread, and later calls add to a pending delta until that send runs. Timeout and
 * access-denied channel messages become errors on the stored connect callback.
 */
package com.samsung.multiscreen;

import android.net.Uri;
import android.util.Log;

import com.samsung.multiscreen.util.RunUtil;

import java.util.HashMap;
import java.util.Map;

public class GamepadControl {
	/**
	 * Default spacing in milliseconds between stick move sends, used by both sticks until changed.
	 */
	private final static int DEFAULT_MOVE_EVENT_DELAY = 10;
	public final static String GAMEPADCONTROL_ACCESS_DENIED_ERROR = "Access denied";
	public final static String GAMEPADCONTROL_TIMEOUT_ERROR = "Timeout";
    
	private final static String TAG = "SV_SDK.GamepadControl";
	private final static String CHANNEL_NAME = "samsung.gamepad.control";
    private final static String GAMEPADCONTROL_ACCESS_DENIED = "ms.channel.unauthorized";
    private final static String GAMEPADCONTROL_TIMEOUT_EVENT = "ms.channel.timeOut";
	private final static String CMD_SENDGAMEPADKEY = "SendGamepadKey";
	private final static String CMD_SENDGAMEPADMOVE = "SendGamepadMove";

	private final static String PROPERTY_TYPEOFREMOTE = "TypeOfRemote";
	private final static String PROPERTY_CMD = "Cmd";
	private final static String PROPERTY_DATAOFCMD = "DataOfCmd";
	private final static String PROPERTY_OPTION = "Option";
	private final static String PROPERTY_POSITION = "Position";
	private final static String PROPERTY_TIME = "Time";

	private final static String PROPERTY_X = "x";
	private final static String PROPERTY_Y = "y";

	private final static String GamepadControl_HTTPREQUEST = "gamepadControl";
	static final String METHOD_GAMEPADCONTROL = "ms.gamepad.control";

	private Channel channel;
	private Service service;
	/**
	 * Kept after connect returns so the message listener can report later timeout or access-denied
	 * messages to the same caller.
	 */
	private Result<Client> connectCallback;
	/**
	 * Null until a connect succeeds, so sends made before then carry a null Option.
	 */
	private String clientID;
	/**
	 * Pending left-stick movement; non-null means a send is already scheduled and new deltas are
	 * added to it.
	 */
	private GamepadLeftStickDelta currentGPLMoveDelta = null;
	private GamepadRightStickDelta currentGPRMoveDelta = null;
	private OnRCChannelMessageListener channelMessageListener = new OnRCChannelMessageListener();

	private boolean debug = false;
	/**
	 * Starting at zero puts the first move of each stick outside the interval, so it is sent
	 * without delay.
	 */
	private long gplTimeOfLastMoveEvent = 0; // left move
	private long gprTimeOfLastMoveEvent = 0; // right move
	/**
	 * An interval of zero or less turns off delaying for that stick.
	 */
	private int GPLMoveEventsInterval = DEFAULT_MOVE_EVENT_DELAY;
	private int GPRMoveEventsInterval = DEFAULT_MOVE_EVENT_DELAY;

	GamepadControl(Service service, Uri uri) {
		this.service = service;
		channel = new Channel(service, uri, CHANNEL_NAME);
	}

	public void connect(Map<String, String> attributes, Result<Client> callback) {
		connect(attributes, 0, callback);
	}

	/**
	 * The listener is registered for timeout and access-denied events before connecting, so those
	 * events reach connectCallback even if they arrive while the connect is in progress.
	 */
	public void connect(Map<String, String> attributes, final int timeout, final Result<Client> callback) {
		connectCallback = callback;

		channel.addOnMessageListener(GAMEPADCONTROL_TIMEOUT_EVENT, channelMessageListener);
		channel.addOnMessageListener(GAMEPADCONTROL_ACCESS_DENIED, channelMessageListener);

		Result<Client> connectCB = new Result<Client>() {

			@Override
			public void onSuccess(Client result) {
				if (isDebug()) {
					Log.d(TAG, " gamepad control connect : onSuccess ");
				}

				// clientID is stored with or without a callback; sends carry it as their Option.
				clientID = result.getId();
				if (callback != null) {
					callback.onSuccess(result);
				}

			}

			@Override
			public void onError(Error error) {
				if (isDebug()) {
					Log.d(TAG, " Gamepad control connect : onError " + error.toString());
				}

				if (callback != null) {
					callback.onError(error);
				}

			}

		};

		channel.connect(attributes, timeout, connectCB);
	}

	/**
	 * Also sets the channel's own debug flag, so both layers log together.
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
		channel.setDebug(debug);
	}

	public void setOnConnectListener(Channel.OnConnectListener listener) {
		channel.setOnConnectListener(listener);
	}

    /**
     * Sets/unsets security mode.
     * <p>
     * If security is enabled token can be obtained using {@link #getToken()}
     * method.
     *
     * @param enabled
     *            security as true to enable, false to disable.
     * @param token
     *            the security token.
     */
    public void setSecurityMode(boolean enabled, String token) {
        Log.d(TAG, ">>> setSecurityMode: " + enabled);
        channel.setSecurityMode(enabled,token);
    }
    
    /**
     * This method returns true if security mode is enabled, otherwise returns
     * false.
     */
    public boolean isSecurityMode() {
        return channel.isSecurityMode();
    }

    
    /**
     * Gets last received security token.
     *
     * @return the token
     */
    public String getToken() {
        return channel.getToken();
    }

	public void setOnDisconnectListener(Channel.OnDisconnectListener listener) {
		channel.setOnDisconnectListener(listener);
	}

	public void setOnClientConnectListener(Channel.OnClientConnectListener listener) {
		channel.setOnClientConnectListener(listener);
	}

	public void setOnClientDisconnectListener(Channel.OnClientDisconnectListener listener) {
		channel.setOnClientDisconnectListener(listener);
	}

	public void setOnReadyListener(Channel.OnReadyListener listener) {
		channel.setOnReadyListener(listener);
	}

	public void setOnErrorListener(Channel.OnErrorListener listener) {
		channel.setOnErrorListener(listener);
	}

	public void removeAllListeners() {
		channel.removeAllListeners();
	}
	
    /**
     * Connects to Channel.
     */
    public void connect() {
        Log.d(TAG, ">>> connect: ");
        channel.connect(null);
    }
    
    /**
     * Disconnects from Channel.
     */
    public void disconnect() {
        Log.d(TAG, ">>> disconnect: ");
        channel.disconnect(null);
    }

	/**
	 * Unlike the no-argument form, this clears the channel's message listeners once the disconnect
	 * succeeds, after the caller's callback has run; on error the listeners stay in place.
	 */
	public void disconnect(final Result<Client> callback) {
		Result<Client> disconnectCB = new Result<Client>() {
			@Override
			public void onSuccess(Client result) {
				if (isDebug()) {
					Log.d(TAG, " gamepad control connect : onSuccess ");
				}

				if (callback != null) {
					callback.onSuccess(result);
				}
				
				channel.removeOnMessageListeners();
			}

			@Override
			public void onError(Error error) {
				// Logged whether or not debug is on.
				Log.d(TAG, " gamepad control disconnect : onError " + error.toString());

				if (callback != null) {
					callback.onError(error);
				}

			}

		};

		channel.disconnect(disconnectCB);
	}

	public boolean isConnected() {
		return channel.isConnected();
	}

    public void setConnectionTimeout(int timeout) {
        Log.d(TAG, ">>> setConnectionTimeout: " + timeout);
        channel.setConnectionTimeout(timeout);
    }

	/**
	 * Publishes one key event at once, without the batching used by sendGamepadMove. For example,
	 * key BTN_A, event gamepad_key and operation 1 give Cmd gamepad_key, DataOfCmd BTN_A and
	 * Position {x=1, y=null, Time=null}.
	 */
	public void sendGamepadKey(keyValue key, keyEventTypes event,
			int operation) {

		if (isDebug()) {
			Log.d(TAG, " send gamepad key: " + key + ", event: " + event + ", operation: " + operation);
		}

		Map<String, Object> data = new HashMap<String, Object>();
		data.put(PROPERTY_TYPEOFREMOTE, CMD_SENDGAMEPADKEY);
		data.put(PROPERTY_CMD, event.name());
		data.put(PROPERTY_DATAOFCMD, key.name());
		data.put(PROPERTY_OPTION, clientID);

		Map<String, Object> position = new HashMap<String, Object>();
		position.put(PROPERTY_X, operation);
		position.put(PROPERTY_Y, null);
		position.put(PROPERTY_TIME, null);

		data.put(PROPERTY_POSITION, position);

		channel.publish(METHOD_GAMEPADCONTROL, "", data);

	}

	/**
	 * Events other than gamepad_left and gamepad_right match neither branch below, so nothing is
	 * scheduled or sent for them.
	 */
	public void sendGamepadMove(final keyEventTypes event, final int x, final int y) {
		if (isDebug()) {
			Log.d(TAG, " send gamepad move ~ event: " + event + ", x: " + x + ", y:" + y );
		}

		// Runs later on the UI thread. It takes the pending delta for the stick and clears it so
		// the next move starts a new batch. It then records the send time and publishes the summed
		// x and y, with the current time in milliseconds as a string.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {

				Map<String, Object> data = new HashMap<String, Object>();
				data.put(PROPERTY_TYPEOFREMOTE, CMD_SENDGAMEPADMOVE);
				data.put(PROPERTY_CMD, event.name());
				data.put(PROPERTY_OPTION, clientID);

				Map<String, Object> position = new HashMap<String, Object>();

				if (event == keyEventTypes.gamepad_left) {
					position.put(PROPERTY_X, currentGPLMoveDelta.x);
					position.put(PROPERTY_Y, currentGPLMoveDelta.y);
					currentGPLMoveDelta = null;
					gplTimeOfLastMoveEvent = System.currentTimeMillis();
				} else if (event == keyEventTypes.gamepad_right) {
					position.put(PROPERTY_X, currentGPRMoveDelta.x);
					position.put(PROPERTY_Y, currentGPRMoveDelta.y);
					currentGPRMoveDelta = null;
					gprTimeOfLastMoveEvent = System.currentTimeMillis();
				}

				position.put(PROPERTY_TIME, System.currentTimeMillis() + "");
				data.put(PROPERTY_POSITION, position);
				channel.publish(METHOD_GAMEPADCONTROL, "", data);
			}
		};

		// Example: interval 10, last send at 1000, a call at 1005 with (3,4) and a call at 1008
		// with (1,-2). The first call sees 5 < 10 and schedules the send 10 ms later. The second
		// finds the delta pending and makes it (4,2), so one message with x=4, y=2 goes out.
		if (event == keyEventTypes.gamepad_left) {

			if (currentGPLMoveDelta == null) {
				currentGPLMoveDelta = new GamepadLeftStickDelta(x, y);
				long currentTime = System.currentTimeMillis();
				if (GPLMoveEventsInterval > 0 && (currentTime - gplTimeOfLastMoveEvent) < GPLMoveEventsInterval) {
					RunUtil.runOnUiDelayed(runnable, GPLMoveEventsInterval);
				} else {
					RunUtil.runOnUI(runnable);
				}

			} else {
				currentGPLMoveDelta.x += x;
				currentGPLMoveDelta.y += y;
			}

		} else if (event == keyEventTypes.gamepad_right) {
			// Same batching as the left stick, with its own delta, timestamp and interval.
			if (currentGPRMoveDelta == null) {
				currentGPRMoveDelta = new GamepadRightStickDelta(x, y);
				long currentTime = System.currentTimeMillis();
				if (GPRMoveEventsInterval > 0 && (currentTime - gprTimeOfLastMoveEvent) < GPRMoveEventsInterval) {
					RunUtil.runOnUiDelayed(runnable, GPRMoveEventsInterval);
				} else {
					RunUtil.runOnUI(runnable);
				}

			} else {
				currentGPRMoveDelta.x += x;
				currentGPRMoveDelta.y += y;
			}

		}
	}

	public boolean isDebug() {
		return debug;
	}

	public int getGPLMoveEventsInterval() {
		return GPLMoveEventsInterval;
	}

	/**
	 * Takes effect for the next batch; a send already scheduled keeps the delay it was given.
	 */
	public void setGPLMoveEventsInterval(int gPLMoveEventsInterval) {
		GPLMoveEventsInterval = gPLMoveEventsInterval;
	}

	public int getGPRMoveEventsInterval() {
		return GPRMoveEventsInterval;
	}

	public void setGPRMoveEventsInterval(int gPRMoveEventsInterval) {
		GPRMoveEventsInterval = gPRMoveEventsInterval;
	}

	public enum keyValue {
		ABS_X, ABS_Y, ABS_Z, ABS_RX, ABS_RY, ABS_RZ, ABS_HAT0X, ABS_HAT0Y, BTN_1, BTN_A, BTN_B, BTN_C, BTN_X, BTN_Y, BTN_Z, BTN_L1, BTN_R1, BTN_LB, BTN_RB, BTN_LT, BTN_RT, BTN_SELECT, BTN_START, BTN_MODE, BTN_BACK, BTN_TUMBL, BTN_TUMBR
	};

	public enum keyEventTypes {
		gamepad_key, gamepad_abs, gamepad_left, gamepad_right
	};

	public enum KeyOperation {
		Click, Press, Release
	};

	/**
	 * Holds one batch of left-stick movement; its fields are updated in place while a send is
	 * pending.
	 */
	private class GamepadLeftStickDelta {
		int x;
		int y;

		GamepadLeftStickDelta(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}

	private class GamepadRightStickDelta {
		int x;
		int y;

		GamepadRightStickDelta(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}
	
	/**
	 * Turns the two channel events registered in connect into errors on connectCallback; any other
	 * event is only logged, and only when debug is on.
	 */
	private class OnRCChannelMessageListener implements Channel.OnMessageListener {

		@Override
		public void onMessage(Message message) {
			if (isDebug()) {
				Log.d("OnGamepadControlMessageReceiver", "on message received " + message.getEvent());
			}

			if (message.getEvent().equals(GAMEPADCONTROL_ACCESS_DENIED)) {
				if (isDebug()) {
					Log.d(TAG, "on message " + GAMEPADCONTROL_ACCESS_DENIED);
				}

				if (connectCallback != null) {
					connectCallback.onError(Error.create(GAMEPADCONTROL_ACCESS_DENIED_ERROR));
				}

			} else if (message.getEvent().equals(GAMEPADCONTROL_TIMEOUT_EVENT)) {
				if (isDebug()) {
					Log.d(TAG, "on message " + GAMEPADCONTROL_TIMEOUT_EVENT);
				}

				if (connectCallback != null) {
					connectCallback.onError(Error.create(GAMEPADCONTROL_TIMEOUT_ERROR));
				}
			}
		}

	};
	
}
