/*
 * Runs the VPN connection for the bound activities. onStartCommand turns start intents into
 * Profiles kept in the Manager, or into connect, disconnect and remove actions. connect always
 * tears down the previous VpnTunnel first, so at most one tunnel is live. Tunnel callbacks come
 * from a worker thread and are posted to the main looper, where they are dropped unless they come
 * from the current tunnel. Every state change goes through setState, which updates the static
 * status and connection time and sends an Event to each Client; log lines go to a bounded buffer
 * and out the same way.
 */
package com.zalvodex.promo.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.zalvodex.promo.R;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.ServiceState;
import unnamed.StringDecoder;

/**
 * The VPN service. It keeps the profiles that the activities send, connects one at a time through
 * a VpnTunnel and reports each status change and log line to its clients on the main thread.
 */
public class OpenVPNService extends VpnService implements VpnTunnel.Listener
{
	public interface Client
	{
		PendingIntent getPendingIntent(int flags);

		void onServiceStopped();

		void onEvent(Event event);

		void onLog(LogEntry entry);
	}

	public class LocalBinder extends Binder
	{
		public OpenVPNService getService()
		{
			return OpenVPNService.this;
		}
	}

	/** The kept profiles by key. */
	public static class Manager extends LinkedHashMap<String, Profile>
	{
	}

	public static class Profile
	{
		public final String key, host, port, protocol, cert, pvtKey;

		// Reads the extras of BaseActivity.startVpnProfile that the tunnel and certificate check use
		Profile(Intent intent)
		{
			// All six extras share one prefix; a field is null when its extra is absent.
			String prefix = StringDecoder.decode(-24743061564157L);
			key = intent.getStringExtra(prefix + StringDecoder.decode(-24949219994365L));
			host = intent.getStringExtra(prefix + StringDecoder.decode(-25344356985597L));
			port = intent.getStringExtra(prefix + StringDecoder.decode(-25378716723965L));
			protocol = intent.getStringExtra(prefix + StringDecoder.decode(-25408781495037L));
			cert = intent.getStringExtra(prefix + StringDecoder.decode(-25494680840957L));
			pvtKey = intent.getStringExtra(prefix + StringDecoder.decode(-25537630513917L));
		}

		/** True when the profile has no client certificate and private key of its own. */
		public boolean requiresCertificate()
		{
			// isEmpty treats null and "" alike, so a profile missing either part needs a
			// certificate.
			return TextUtils.isEmpty(cert) || TextUtils.isEmpty(pvtKey);
		}
	}

	/** The connection's server. */
	public static class Info
	{
		public final String server;

		Info(String server)
		{
			this.server = server;
		}
	}

	public static class Event
	{
		public final String name, info;

		Event(String name, String info)
		{
			this.name = name;
			this.info = info;
		}
	}

	public static class LogEntry extends Event
	{
		LogEntry(String line)
		{
			// Log lines travel as Events named "LOG" with the text in info, which keeps them apart
			// from status events.
			super("LOG", line);
		}
	}

	private static final int LOG_LINES = 100;
	/**
	 * Static so they can be read without a bound service, and written only by setState.
	 */
	private static Date connectionTime;
	private static String status;

	public ServiceState state = ServiceState.DISCONNECTED;
	private final IBinder binder = new LocalBinder();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Set<Client> clients = new CopyOnWriteArraySet<>();
	private final Manager manager = new Manager();
	private final ArrayDeque<LogEntry> logBuffer = new ArrayDeque<>();
	private Profile currentProfile;
	private VpnTunnel tunnel;
	private Event statusEvent;

	public static Date getConnectionTime()
	{
		return connectionTime;
	}

	public static String getStatus()
	{
		return status;
	}

	/** A notification on the app's channel, which is made first where the SDK has channels. */
	public static Notification buildNotification(Context context, String title, int icon, PendingIntent intent)
	{
		String channel = context.getString(R.string.app_name);
		// Channels exist from Android O on. Creating a channel with an existing id adds no second
		// channel, so this runs on every call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			context.getSystemService(NotificationManager.class).createNotificationChannel(
				new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_LOW));
		return new NotificationCompat.Builder(context, channel)
			.setContentTitle(title)
			.setSmallIcon(icon)
			.setContentIntent(intent)
			.build();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Only intents with this action get the local binder; any other intent is answered by
		// VpnService's own onBind.
		if (StringDecoder.decode(-24201895684861L).equals(intent.getAction()))
			return binder;
		return super.onBind(intent);
	}

	// Acts on the intents that BaseActivity sends, under the ids it writes them with
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// When the system restarts a sticky service it passes a null intent, so action stays null
		// and no branch matches.
		String action = intent != null ? intent.getAction() : null;
		if (StringDecoder.decode(-24828960910077L).equals(action))
		{
			Profile profile = new Profile(intent);
			// put replaces a kept profile that has the same key, and the new profile is connected
			// at once.
			manager.put(profile.key, profile);
			connect(profile);
		}
		else if (StringDecoder.decode(-27869797755645L).equals(action))
			manager.remove(intent.getStringExtra(StringDecoder.decode(-28020121611005L)));
		else if (StringDecoder.decode(-28226280041213L).equals(action))
		{
			String prefix = StringDecoder.decode(-28140380695293L);
			profileAction(intent.getStringExtra(prefix + StringDecoder.decode(-28376603896573L)),
				intent.getStringExtra(prefix + StringDecoder.decode(-28415258602237L)));
		}
		else if (StringDecoder.decode(-26740221356797L).equals(action))
			log("Started, activity start: " + intent.getBooleanExtra(StringDecoder.decode(-26873365342973L), false));
		// START_STICKY has the system recreate the service after it is killed, with a null intent.
		return START_STICKY;
	}

	private void profileAction(String key, String action)
	{
		Profile profile = manager.get(key);
		// An unknown key, or a known key with any other action, is only logged; for example key
		// "p" with action "jump" logs "Unknown profile or action: p jump".
		if (profile != null && "connect".equals(action))
			connect(profile);
		else if (profile != null && "disconnect".equals(action))
			disconnect();
		else
			log("Unknown profile or action: " + key + " " + action);
	}

	private void connect(Profile profile)
	{
		// Once the old tunnel is closed and the field replaced, its late callbacks fail the from
		// == tunnel checks below.
		disconnect();
		currentProfile = profile;
		setState(ServiceState.CONNECTING, profile.host + ":" + profile.port);
		// The tunnel starts connecting in its constructor. Its callbacks are posted to the main
		// looper, so they run after this assignment when connect itself runs on the main thread.
		tunnel = new VpnTunnel(profile.host, profile.port, profile.protocol, this);
	}

	public void disconnect()
	{
		if (tunnel != null)
			tunnel.close();
		tunnel = null;
		currentProfile = null;
		// Skipping the event when already disconnected keeps a first connect from sending
		// DISCONNECTED before CONNECTING.
		if (state != ServiceState.DISCONNECTED)
			setState(ServiceState.DISCONNECTED, null);
	}

	@Override
	public void onTunnelUp(VpnTunnel from)
	{
		handler.post(() ->
		{
			// Drops the result of a tunnel that was replaced or closed in the meantime.
			if (from == tunnel)
				setState(ServiceState.CONNECTED, currentProfile.host + ":" + currentProfile.port);
		});
	}

	@Override
	public void onTunnelError(VpnTunnel from, String error)
	{
		handler.post(() ->
		{
			if (from != tunnel)
				return;
			// Logging comes before disconnect, so clients see the error line and then
			// DISCONNECTED.
			log(error);
			disconnect();
		});
	}

	private void setState(ServiceState newState, String info)
	{
		state = newState;
		status = newState.name();
		// Any state but CONNECTED clears the time, so a reconnect resets it.
		connectionTime = newState == ServiceState.CONNECTED ? new Date() : null;
		// Kept so a client that registers later can read the last status through getStatusEvent.
		statusEvent = new Event(status, info);
		for (Client client : clients)
			client.onEvent(statusEvent);
	}

	private void log(String line)
	{
		LogEntry entry = new LogEntry(line);
		logBuffer.add(entry);
		// Keeps at most LOG_LINES entries: the 101st add drops the oldest one.
		if (logBuffer.size() > LOG_LINES)
			logBuffer.poll();
		for (Client client : clients)
			client.onLog(entry);
	}

	public void addClient(Client client)
	{
		clients.add(client);
	}

	public void removeClient(Client client)
	{
		clients.remove(client);
	}

	public Manager getManager()
	{
		return manager;
	}

	public Profile getCurrentProfile()
	{
		return currentProfile;
	}

	public boolean isConnected()
	{
		return state == ServiceState.CONNECTED;
	}

	public Info getInfo()
	{
		// Builds the "host:port" text afresh on each call; null unless CONNECTED.
		return isConnected() ? new Info(currentProfile.host + ":" + currentProfile.port) : null;
	}

	public Event getStatusEvent()
	{
		return statusEvent;
	}

	public Event getLogEvent()
	{
		// Null when nothing has been logged yet.
		return logBuffer.peekLast();
	}

	public ArrayDeque<LogEntry> getLogBuffer()
	{
		// Returns the live deque itself, so readers also see later additions.
		return logBuffer;
	}

	public void setForegroundState(boolean foreground, Client client)
	{
		if (foreground)
			startForeground(1, buildNotification(this, status, R.drawable.openvpn_connected,
				client.getPendingIntent(PendingIntent.FLAG_IMMUTABLE)));
		else
			stopForeground(true);
	}

	@Override
	public void onDestroy()
	{
		// Disconnecting first gives clients a final DISCONNECTED event before onServiceStopped.
		disconnect();
		for (Client client : clients)
			client.onServiceStopped();
		super.onDestroy();
	}
}
