/*
 * Connects to a Samsung multiscreen service at a given IP address, launches an app on the TV and
 * passes its events to handler methods that do nothing until a subclass overrides them. connect()
 * looks up the service by URI. On success, a MyThread worker runs connectAndLaunch, which creates
 * the Application, registers ChannelListener and the message listeners, and connects. The worker
 * also sends the device name to serviceHandler. sendCommand publishes at once when connected.
 * Otherwise it stores one pending command and connects, and onReady publishes that command. The
 * service, msApplication, pending-command and connecting fields are shared between the caller, the
 * SDK callbacks and the worker threads.
 */
package com.cyratia.dream;

import android.content.Context;
import android.net.Uri;

import com.cyratia.share.system.MyThread;
import com.samsung.multiscreen.Application;
import com.samsung.multiscreen.Channel;
import com.samsung.multiscreen.Client;
import com.samsung.multiscreen.Device;
import com.samsung.multiscreen.Message;
import com.samsung.multiscreen.Result;
import com.samsung.multiscreen.Service;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class SamsungApp
{
	Context context;
	/**
	 * This is the first non-loopback IPv4 address of the phone, or null if there is none; it is
	 * sent as the "name" attribute when connecting.
	 */
	String  local_ip;
	
	String appID    = null;
	String appChannel = null;

	Uri serviceURI = null;
	String serviceMAC = null;
	Service service = null;
	Application msApplication = null;

	ChannelListener channelListener = null;
	Result<Client> connectCallback = null;
	
	// used to send pending commands...
	volatile boolean connecting = false;
	/**
	 * There is one pending slot, so a second sendCommand made while disconnected overwrites the
	 * first; onReady publishes the slot and clears it, and onError and wakeUp also clear it.
	 */
	String connectCmd = null;
	String connectText = null;
	
	static final String APP_CHANNEL = "com.cyratia.samsung1";
	static final String APP_ID      = "YOUR_APP_ID";
	
	static final String SERVICE_PORT = "8001";
	static final String SERVICE_MAC = "00:00:5E:00:53:01";
	
	public SamsungApp(Context context, String service_ip, String service_mac)
	{
		init(context,service_ip,service_mac);
	}
	
	/**
	 * Both loop conditions test result, so the walk stops at the first matching address; any
	 * exception leaves result as it was, so null is returned if nothing was found.
	 */
	private String getLocalIpAddress()
	{
	    String result = null;
	    try
		{
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); result==null && en.hasMoreElements();)
	        {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); result==null && enumIpAddr.hasMoreElements();)
	            {
	                InetAddress address = enumIpAddr.nextElement();
	                if (!address.isLoopbackAddress() && (address instanceof Inet4Address))
	                {
	                	result = address.getHostAddress();
	                }
	            }
	        }
	    }
	    catch (Exception e) { }

	    return result;
	}

	private void init(Context context, String serviceIP, String service_MAC)
	{
		this.context = context;
		local_ip = getLocalIpAddress();
		
		appID = APP_ID;
		appChannel = APP_CHANNEL;
		serviceMAC = service_MAC;
		
		// A URI that fails to parse leaves serviceURI null.
		String url = "http://" + serviceIP + ":" + SERVICE_PORT + "/api/v2/"; 
		try { serviceURI = Uri.parse(url); }
		catch (Exception e) { }
		
		channelListener = new ChannelListener();
		
		// connect() and disconnect() share this callback; on error it clears service and reports
		// only the error text.
		connectCallback = new Result<Client>()
		{
			@Override public void onSuccess(Client client)
			{
				connectResultHandler(client.toString(), null);
			}
			
			@Override public void onError(com.samsung.multiscreen.Error e)
			{
				service = null;
				connectResultHandler(null, e.toString());
			}
		};
	}
	
	/**
	 * The synchronized method and the connecting flag keep a second lookup from starting while one
	 * is running; each resolve callback resets the flag.
	 */
	public synchronized void connect() // attempt to connect to service
	{
		if (connecting) return;
		if (isConnected()) return;
		
		connecting = true;
		
		Service.getByURI(serviceURI, new Result<Service>()
		{
			@Override public void onSuccess(Service serv)
			{
				service = serv;
				if (service == null) {
					show_toast("Service: standby");
					connecting = false;
					return;
				}
				// connectAndLaunch and the device-info request run on a separate MyThread rather
				// than inside the SDK callback.
				new MyThread()
				{
					@Override public void run()
					{
						connectAndLaunch();
						
						// serv, not the field: a disconnect on another thread may clear the field
						serv.getDeviceInfo(new Result<Device>()
						{
							@Override public void onSuccess(Device device)
							{
								// The "[TV] " prefix is removed, so "[TV] Living Room" is passed
								// as "Living Room".
								serviceHandler(device.getName().replace("[TV] ", ""), "ok");
							}
							
							@Override public void onError(com.samsung.multiscreen.Error e) { show_toast(e.toString()); }
						});
						
						// The flag is reset once both requests are issued, not when they complete.
						connecting = false;
					}
				}.start();
			}

			@Override public void onError(com.samsung.multiscreen.Error e) {
				serviceHandler(null, e.toString());
				connecting = false;
			}
		});
	}
	
	/**
	 * This needs service to be set, as connect() does. It builds a new Application each time and
	 * routes every channel event through channelListener and the "channel", "video" and "event"
	 * messages to messageHandler.
	 */
	private void connectAndLaunch()
	{
		msApplication = service.createApplication(appID, appChannel);
		
		msApplication.setConnectionTimeout(0);
		
	    msApplication.setOnConnectListener(channelListener);
	    msApplication.setOnDisconnectListener(channelListener);
	    msApplication.setOnClientConnectListener(channelListener);
	    msApplication.setOnClientDisconnectListener(channelListener);
	    msApplication.setOnReadyListener(channelListener);
	    msApplication.setOnErrorListener(channelListener);
	    
	    msApplication.addOnMessageListener("channel",new Channel.OnMessageListener()
	    {
			@Override public void onMessage(Message message)
			{
				String text = message.getData().toString();
				messageHandler("channel",text);
			}
	    });
	    msApplication.addOnMessageListener("video",new Channel.OnMessageListener()
	    {
		    @Override public void onMessage(Message message)
		    {
		    	String text = message.getData().toString();
		    	messageHandler("video",text);
		    }
	    });
	    msApplication.addOnMessageListener("event",new Channel.OnMessageListener()
	    {
		    @Override public void onMessage(Message message)
		    {
		    	String text = message.getData().toString();
		    	messageHandler("event",text);
		    }
	    });
	    
	    // If the Application already reports a connection, no second connect call is made.
	    if (msApplication.isConnected()) return;

	    Map<String, String> attributes = new HashMap<String, String>();
	    attributes.put("name",  local_ip);
	    attributes.put("client", "1.23");
	    msApplication.connect(attributes,connectCallback);
	}
	
	/**
	 * Maps each SDK channel callback to an event name for connectChannelHandler; disconnect events
	 * also clear service.
	 */
	class ChannelListener implements Channel.OnConnectListener, Channel.OnDisconnectListener, Channel.OnClientConnectListener, Channel.OnClientDisconnectListener, Channel.OnErrorListener, Channel.OnReadyListener
	{
		@Override public void onConnect(Client client)
		{
			connectChannelHandler(client.toString(),"connect");
		}	

		@Override public void onDisconnect(Client client)
		{
			String info = (client != null) ? client.toString() : null;
			connectChannelHandler(info,"disconnect");
			service = null;
		}

		@Override public void onClientConnect(Client client)
		{
			String info = (client != null) ? client.toString() : null;
			connectChannelHandler(info,"client_connect");
		}

		@Override public void onClientDisconnect(Client client)
		{
			String info = (client != null) ? client.toString() : null;
			connectChannelHandler(info,"client_diconnect");
			// Only a null client or the host leaving clears service; other clients that leave keep
			// it.
			if ((client == null) || client.isHost()) service = null;
		}

		@Override public void onReady()
		{
			// A command stored by sendCommand while disconnected is published here once the
			// channel is ready, then cleared so it is not sent again.
			if ((connectCmd != null)) {
				msApplication.publish(connectCmd,connectText);
				connectChannelHandler(null,"ready: cmd = "+connectCmd+" "+connectText);
				connectCmd = null;
				connectText = null;
			} else {
				connectChannelHandler(null,"ready");
			}
		}

		@Override public void onError(com.samsung.multiscreen.Error err)
		{
			show_toast("onError: err = " + err.toString());
			connectChannelHandler(null,err.toString());
			connectCmd = null;
			connectText = null;
		}
	}
	
	public boolean isConnected()
	{
		if (msApplication == null) return false;
		return msApplication.isConnected();
	}
	
	/**
	 * Sends "text" "Exit", waits 2.5 seconds, then sends "exit". This runs on its own thread so
	 * that the sleep does not block the caller.
	 */
	public void exit()
	{
		if (!isConnected()) return;
		new MyThread()
   		{
			@Override public void run() {
				sendCommand("text","Exit");
				sleep(2500);
				sendCommand("exit","");
			}
		}.start();
	}

	/**
	 * "unconnect" is sent while the channel is still up; the listeners are then removed, and
	 * nulling msApplication makes isConnected return false.
	 */
	public void disconnect()
	{
		if (!isConnected()) return;
		
		// tell the client to do a disconnect
		// and cleanup...
		sendCommand("unconnect","");
		
		// then cleanup on the app side...
	    msApplication.removeAllListeners();
	    msApplication.disconnect(false,connectCallback);
	    msApplication = null;
	}
	
	/**
	 * Drops any pending command, sends Wake-on-LAN to serviceMAC, waits 4 seconds for the TV to
	 * start, then calls connect().
	 */
	public void wakeUp()
	{
		connectCmd = null;
		connectText = null;
		
		new MyThread()
   		{
			@Override public void run()
			{
			    Service.WakeOnWirelessLan(serviceMAC);
			    sleep(4000);
			    connect();
			}
		}.start();
	}
	
	// publishes the command, or keeps it pending until the channel is ready
	public void sendCommand(String cmd, String args)
	{
		if (isConnected())
			 msApplication.publish(cmd,args);
		else { connectCmd = cmd; connectText = args; connect(); }
	}
	
	// overridable event handlers...
	
	public void connectChannelHandler(String client_info, String event) { } // connect, disconnect, ...
	/**
	 * These do nothing by default; a subclass overrides them to receive results.
	 */
	public void connectResultHandler(String client_info, String error)  { } // client, error
	public void messageHandler(String message_type, String data)        { } // channel, video, event, ...
	public void serviceHandler(String device_info, String error)        { }
	public void show_toast(String text) { }
}
