/*
 * Stand-in replacement for the Samsung multiscreen SDK (com.samsung.multiscreen), written from
 * its callers in this project (SamsungApp, RemoteControl, GamepadControl). Not Samsung's code.
 */
package com.samsung.multiscreen;

import android.net.Uri;
import android.util.Log;

import com.samsung.multiscreen.util.HttpUtil;
import com.samsung.multiscreen.util.RunUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;

/**
 * A TV found at a URI such as http://host:8001/api/v2/. getByURI reads the TV's device info
 * (JSON) from that URI; createApplication opens channels on the same host and port.
 */
public class Service {

    private static final String TAG = "SV_SDK.Service";

    /** Host of the last getByURI call; WakeOnWirelessLan sends to its x.y.z.255 address. */
    private static volatile String lastHost = null;

    private final Uri uri;
    private final Map<String, Object> info;

    Service(Uri uri, Map<String, Object> info) {
        this.uri = uri;
        this.info = info;
    }

    /** Fetches the TV's device info at the URI; the result is a Service for that URI. */
    public static void getByURI(final Uri uri, final Result<Service> result) {
        if (uri != null) lastHost = uri.getHost();
        try {
            HttpUtil.executeJSONRequest(uri, "GET", HttpHelper.createHttpCallback(new HttpUtil.ResultCreator<Service>() {
                @Override
                public Service createResult(Map<String, Object> map) {
                    return new Service(uri, map);
                }
            }, result));
        } catch (final Exception e) {
            RunUtil.runOnUI(new Runnable() {
                @Override
                public void run() {
                    if (result != null) result.onError(Error.create(e.toString()));
                }
            });
        }
    }

    /**
     * Sends the Wake-on-LAN magic packet (6 x 0xFF, then the MAC 16 times) by UDP to port 9 of the
     * x.y.z.255 address of the last host given to getByURI (nothing is sent when there was none).
     * Runs on the calling thread.
     */
    public static void WakeOnWirelessLan(String mac) {
        byte[] macBytes = new byte[6];
        String[] parts = (mac == null) ? new String[0] : mac.split("[:-]");
        try {
            if (parts.length != 6) throw new IllegalArgumentException("6 parts expected");
            for (int i = 0; i < 6; i++) macBytes[i] = (byte) Integer.parseInt(parts[i], 16);
        } catch (Exception e) {
            Log.e(TAG, "WakeOnWirelessLan: bad MAC address " + mac + ": " + e);
            return;
        }
        byte[] packet = new byte[6 + 16 * 6];
        for (int i = 0; i < 6; i++) packet[i] = (byte) 0xFF;
        for (int i = 6; i < packet.length; i++) packet[i] = macBytes[(i - 6) % 6];

        try (DatagramSocket socket = new DatagramSocket()) {
            if (lastHost == null) return;
            String address = InetAddress.getByName(lastHost).getHostAddress();
            address = address.substring(0, address.lastIndexOf('.')) + ".255";
            socket.setBroadcast(true);
            socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(address), 9));
        } catch (Exception e) {
            Log.e(TAG, "WakeOnWirelessLan: " + e);
        }
    }

    /** An application channel on this TV, e.g. the TV app's channel "com.cyratia.samsung1". */
    public Application createApplication(String appId, String channelId) {
        return new Application(this, uri, appId, channelId);
    }

    /** Reads the device info anew (the "device" object of the answer at the service URI). */
    public void getDeviceInfo(final Result<Device> result) {
        try {
            HttpUtil.executeJSONRequest(uri, "GET", HttpHelper.createHttpCallback(new HttpUtil.ResultCreator<Device>() {
                @Override
                @SuppressWarnings("unchecked")
                public Device createResult(Map<String, Object> map) {
                    Object device = map.get("device");
                    return new Device(device instanceof Map ? (Map<String, Object>) device : null);
                }
            }, result));
        } catch (final Exception e) {
            RunUtil.runOnUI(new Runnable() {
                @Override
                public void run() {
                    if (result != null) result.onError(Error.create(e.toString()));
                }
            });
        }
    }

    /**
     * Whether the TV lists the feature as "true" in its "isSupport" entry (a JSON object, or a
     * string holding one).
     */
    @SuppressWarnings("unchecked")
    public boolean isSupport(String feature) {
        Object support = (info == null) ? null : info.get("isSupport");
        try {
            if (support instanceof String) support = HttpHelper.parseObject((String) support);
        } catch (Exception e) {
            return false;
        }
        if (!(support instanceof Map)) return false;
        Object value = ((Map<String, Object>) support).get(feature);
        return value != null && "true".equals(value.toString());
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return "Service{uri=" + uri + ", name=" + (info == null ? null : info.get("name")) + "}";
    }
}
