/*
 * Shared base for screens that control the VPN and injector services. Binding runs through
 * vpnConnection: once connected, the activity registers itself as a client of OpenVPNService and
 * then calls onVpnBound. Until then, every accessor that reads vpnService returns null or does
 * nothing. Commands such as start, remove and profile actions go to the service as startService
 * intents, each with an action string and extras. The injector binding is held in a static field
 * shared by all subclasses. Server, profile and key lists come from one JSON config, which is read
 * again on each call.
 */
package com.zalvodex.promo.activities;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zalvodex.promo.R;
import com.zalvodex.promo.service.InjectorService;
import com.zalvodex.promo.service.OpenVPNService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DateFormat;
import java.util.ArrayDeque;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ConfigDecoder;
import unnamed.FileUtil;
import unnamed.PrefUtil;
import unnamed.ServiceState;
import unnamed.StringDecoder;

public abstract class BaseActivity extends AppCompatActivity implements InjectorService.Callback, OpenVPNService.Client
{
	public static boolean active = false;
	/**
	 * Set by injectorConnection and cleared by unbindInjectorService; being static, one activity
	 * unbinding clears it for every other screen.
	 */
	public static InjectorService injectorService;
	private static final String tag = StringDecoder.decode(-31842642504445L);
	public static int pendingRequestCode;

	/**
	 * Null until vpnConnection reports a connection, and again after unbindVpnService.
	 */
	private OpenVPNService vpnService = null;

    /**
     * Connection callbacks arrive asynchronously after bindVpnService. The client is registered
     * before onVpnBound runs, so subclass code in that hook already receives events.
     */
    private ServiceConnection vpnConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            vpnService = ((OpenVPNService.LocalBinder) service).getService();
            Log.d(StringDecoder.decode(-23205463272189L), StringDecoder.decode(-23282772683517L) + vpnService.toString());

            vpnService.addClient(BaseActivity.this);
            onVpnBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(StringDecoder.decode(-23411621702397L), StringDecoder.decode(-23488931113725L));
            // Only the reference is dropped; removeClient is not called here, because the service
            // is already gone.
            vpnService = null;
        }
    };

	/**
	 * Consumes a stored profile id at most once: the key is deleted before the flag check, so the
	 * id is discarded even when the flag is false and nothing is launched. FLAG_ACTIVITY_NEW_TASK
	 * lets this start an activity from a non-activity context.
	 */
	public static void openPendingProfile(Context context)
	{
		PrefUtil prefs = new PrefUtil(PreferenceManager.getDefaultSharedPreferences(context));
		String uuid = prefs.getString(StringDecoder.decode(-26070206458621L));
		if(uuid != null)
		{
			prefs.delete(StringDecoder.decode(-26070206458621L));
			if(prefs.getBoolean(StringDecoder.decode(-26267774954237L), false))
			{
				Intent intent = new Intent(context, OpenVPNClient.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
					.putExtra(StringDecoder.decode(-26310724627197L), uuid);
				context.startActivity(intent);
				Log.d(StringDecoder.decode(-26495408220925L),
				      StringDecoder.decode(-26572717632253L) + uuid + StringDecoder.decode(-26697271683837L) + intent.toString());
			}
		}
	}

	// Splits a number of seconds into hours, minutes and seconds
	protected static String formatDuration(int totalSeconds)
	{
		// Example: 3725 seconds gives 3725 % 60 = 5 seconds, (3725 / 60) % 60 = 62 % 60 = 2
		// minutes, and 3725 / 3600 = 1 hour. Hours are not wrapped at 24.
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		return String.format(StringDecoder.decode(-29179762780925L), hours, minutes, seconds);
	}

	/**
	 * Uses fixed notification id 2, so each post replaces the previous one. Request code 0 with
	 * FLAG_UPDATE_CURRENT reuses the same PendingIntent and refreshes its extras. Android 12 and
	 * later require an explicit mutability flag.
	 */
	private void postNotification(String contentTitle, Intent intent, int iconResId)
	{
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		getSystemService(NotificationManager.class)
			.notify(2, OpenVPNService.buildNotification(this, contentTitle, iconResId, pendingIntent));
	}

	protected static String getConnectionTime()
	{
		// Null when the service has no connection time; otherwise the time is formatted in the
		// device's default locale and style.
		Date timestamp = OpenVPNService.getConnectionTime();
		if(timestamp != null)
			return DateFormat.getDateTimeInstance()
				.format(timestamp);
		return null;
	}

	protected static String getVpnStatus()
	{
		return OpenVPNService.getStatus();
	}

	/**
	 * The callback runs only from the OK button and may be null. Dismissing the dialog any other
	 * way skips it. A null title leaves the dialog without a heading.
	 */
	protected void showAlertDialog(String title, String message, Runnable callback)
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if(callback != null)
							callback.run();
					}
				});
		if (title != null)
			builder.setTitle(title);
		builder.show();
	}

	/**
	 * Hook for subclasses, called on each successful bind after this activity is registered as a
	 * client.
	 */
	protected void onVpnBound()
	{
	}

	protected OpenVPNService getVpnService()
	{
		return vpnService;
	}

	protected OpenVPNService.Manager getVpnManager()
	{
		return vpnService != null ? vpnService.getManager() : null;
	}

	/**
	 * The chosen file comes back through onActivityResult with the given requestCode. Browsing
	 * starts at the external storage root.
	 */
	protected void openFileDialog(int requestCode, int titleResId)
	{
		Intent intent = new Intent(this, FileDialog.class)
			.putExtra(StringDecoder.decode(-29235597355773L), Environment.getExternalStorageDirectory()
				.getAbsolutePath())
			.putExtra(StringDecoder.decode(-29282841996029L), false)
			.putExtra(StringDecoder.decode(-29347266505469L), 1)
			.putExtra(StringDecoder.decode(-29411691014909L), false)
			.putExtra(StringDecoder.decode(-29514770230013L), getResString(titleResId));
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Reads in 1024-char chunks until read returns -1, using the platform default charset.
	 * Try-with-resources closes the stream. Any exception is swallowed, so the caller gets
	 * whatever text was read so far, possibly an empty string.
	 */
	protected String readStream(InputStream inputStream)
	{
		StringBuilder buffer = new StringBuilder();
		try(Reader in = new BufferedReader(new InputStreamReader(inputStream)))
		{
			int read;
			char[] buf = new char[1024];
			while((read = in.read(buf, 0, buf.length)) > 0)
				buffer.append(buf, 0, read);
		}
		catch(Exception e)
		{
		}
		return buffer.toString();
	}

	protected String getResString(int textId)
	{
		return getResources().getString(textId);
	}

	protected void chooseClientCertificate(OpenVPNService.Profile config, final StringCallback callback)
	{
		// KeyChain delivers the alias on a background thread, so this Handler, tied to the calling
		// thread's looper, posts the result back. It must therefore be created on a thread that
		// has a Looper.
		Handler handler = new Handler();
		final KeyChainAliasCallback aliasCallback = new KeyChainAliasCallback()
		{
			@Override
			public void alias(String s)
			{
				// KeyChain passes null when the user picks no alias; in that case the callback is
				// not invoked at all.
				if(s != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							callback.onAliasSelected(s);
						}
					});
				}
			}
		};

		// Created but never attached to a dialog
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						KeyChain.choosePrivateKeyAlias(BaseActivity.this, aliasCallback,
							new String[]{ StringDecoder.decode(-23707974445821L)}, null, null, -1, null);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						callback.onAliasSelected(StringDecoder.decode(-23622075099901L));
						return;
				}
			}
		};
		// The callback fires synchronously, exactly once. It receives a fixed alias string only
		// when a non-null profile requires a certificate; otherwise it receives null.
		String alias = config != null && config.requiresCertificate() ?
			StringDecoder.decode(-29020848990973L) : null;
		callback.onAliasSelected(alias);
	}

	protected void showToast(String message)
	{
		Toast.makeText(BaseActivity.this, message, Toast.LENGTH_LONG)
			.show();
	}

	protected interface StringCallback
	{
		/**
		 * Implementations must accept a null alias.
		 */
		void onAliasSelected(String alias);
	}

	/**
	 * Every setting travels as an intent extra whose key is built from one shared prefix plus a
	 * field name. The service reads them back under those keys, so renaming one side breaks the
	 * other. militaryGrade and ipv6 are boolean extras; the rest are strings.
	 */
	protected void startVpnProfile(String profileKey, String host, String port, String protocol,
	                               String ca, String cert, String pvtKey, boolean militaryGrade,
	                               String username, String password, String ping, String username1, String dns,
	                               String route, String mtu, boolean ipv6, String pingRestart)
	{
		String prefix = StringDecoder.decode(-24743061564157L);
		Intent intent = new Intent(this, OpenVPNService.class)
			.setAction(StringDecoder.decode(-24828960910077L))
			.putExtra(prefix + StringDecoder.decode(-24949219994365L), profileKey)
			.putExtra(prefix + StringDecoder.decode(-24987874700029L), pingRestart)
			.putExtra(prefix + StringDecoder.decode(-25043709274877L), dns)
			.putExtra(prefix + StringDecoder.decode(-25095248882429L), route)
			.putExtra(prefix + StringDecoder.decode(-25163968359165L), mtu)
			.putExtra(prefix + StringDecoder.decode(-25232687835901L), ipv6)
			.putExtra(prefix + StringDecoder.decode(-25344356985597L), host)
			.putExtra(prefix + StringDecoder.decode(-25378716723965L), port)
			.putExtra(prefix + StringDecoder.decode(-25408781495037L), protocol)
			.putExtra(prefix + StringDecoder.decode(-25434551298813L), ca)
			.putExtra(prefix + StringDecoder.decode(-25494680840957L), cert)
			.putExtra(prefix + StringDecoder.decode(-25537630513917L), pvtKey)
			.putExtra(prefix + StringDecoder.decode(-25580580186877L), militaryGrade)
			.putExtra(prefix + StringDecoder.decode(-25649299663613L), username)
			.putExtra(prefix + StringDecoder.decode(-25705134238461L), password)
			.putExtra(prefix + StringDecoder.decode(-25748083911421L), ping)
			.putExtra(prefix + StringDecoder.decode(-25799623518973L), username1);
		// Re-registering when already bound ensures this activity receives events for the
		// connection being started. If not yet bound, onServiceConnected registers it later.
		if(vpnService != null)
			vpnService.addClient(this);
		startService(intent);
		Log.d(StringDecoder.decode(-25876932930301L), StringDecoder.decode(-25954242341629L) + profileKey);
	}

	protected void removeProfile(String profileUuid)
	{
		Intent intent = new Intent(this, OpenVPNService.class)
			.setAction(StringDecoder.decode(-27869797755645L))
			.putExtra(StringDecoder.decode(-28020121611005L), profileUuid);
		startService(intent);
	}

	/**
	 * One listener serves both buttons, but only the positive button acts. The dialog message
	 * shows the raw profile id.
	 */
	protected void confirmDeleteProfile(final String profileUuid)
	{
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						removeProfile(profileUuid);
						break;
				}
			}
		};
		new AlertDialog.Builder(this)
			.setTitle(R.string.delete_profile_confirm_title)
			.setMessage(profileUuid)
			.setPositiveButton(R.string.delete_profile_confirm_yes, listener)
			.setNegativeButton(R.string.delete_profile_confirm_cancel, listener)
			.show();
	}

	protected void startServiceWithFlag(boolean activityStart)
	{
		Log.d(StringDecoder.decode(-26980739525373L), StringDecoder.decode(-27058048936701L));
		startService(createServiceIntent(activityStart));
	}

	protected void startProfileAction(String profileKey, String action)
	{
		String prefix = StringDecoder.decode(-28140380695293L);
		Intent intent = new Intent(this, OpenVPNService.class)
			.setAction(StringDecoder.decode(-28226280041213L))
			.putExtra(prefix + StringDecoder.decode(-28376603896573L), profileKey)
			.putExtra(prefix + StringDecoder.decode(-28415258602237L), action);
		startService(intent);
	}

	protected void unbindInjectorService()
	{
		// The null check avoids unbinding twice, which Android rejects with an exception for an
		// unregistered connection.
		if (injectorService != null)
		{
			unbindService(injectorConnection);
			injectorService = null;
		}
	}

	protected Intent createServiceIntent(boolean activityStart)
	{
		// Shared by startServiceWithFlag; the boolean tells the service whether an activity
		// triggered the start.
		return new Intent(this, OpenVPNService.class)
			.setAction(StringDecoder.decode(-26740221356797L))
			.putExtra(StringDecoder.decode(-26873365342973L), activityStart);
	}

	@Override
	public PendingIntent getPendingIntent(int flags)
	{
		// Default for the Client interface; subclasses can override it to supply an intent for the
		// service.
		return null;
	}

	protected void showNotification(String profileUuid, String contentTitle)
	{
		// Tapping the notification reopens OpenVPNClient with the profile id, and the screen stays
		// out of recents.
		Intent intent = new Intent(this, OpenVPNClient.class)
			.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
			.setAction(StringDecoder.decode(-28471093177085L))
			.putExtra(StringDecoder.decode(-28591352261373L), profileUuid);
		postNotification(contentTitle, intent, R.drawable.openvpn_connected);
	}

	@Override
	public void onServiceStopped()
	{
	}

	protected OpenVPNService.Profile getConnectionInfo()
	{
		return vpnService != null ? vpnService.getCurrentProfile() : null;
	}

	/**
	 * Removes the client before unbinding so the service stops calling back into a stopping
	 * activity. Afterwards every vpnService-based accessor returns null. It does nothing if not
	 * bound.
	 */
	protected void unbindVpnService()
	{
		Log.d(StringDecoder.decode(-24309269867261L), StringDecoder.decode(-24386579278589L));
		if(vpnService != null)
		{
			vpnService.removeClient(this);
			unbindService(vpnConnection);
			vpnService = null;
		}
	}

	protected void bindVpnService()
	{
		Intent intent = new Intent(this, OpenVPNService.class)
			.setAction(StringDecoder.decode(-24201895684861L));
		// BIND_AUTO_CREATE creates the service if it is not running. The binder arrives later in
		// vpnConnection, not on return from this call.
		bindService(intent, vpnConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
	}

	/**
	 * Registers this activity for InjectorService callbacks as soon as the binder arrives.
	 */
	private ServiceConnection injectorConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            injectorService = ((InjectorService.LocalBinder) service).getService();
            injectorService.registerCallback(BaseActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            injectorService = null;
        }
    };

	protected void bindInjectorService()
	{
		Intent intent = new Intent(this, InjectorService.class);
		bindService(intent, injectorConnection, Context.BIND_AUTO_CREATE);
	}

	protected void setServiceForeground(boolean foreground)
	{
		if(vpnService != null)
			vpnService.setForegroundState(foreground, this);
	}

	// Prefers a downloaded config file, else the bundled encoded resource
	protected JSONObject loadServerConfig()
	{
		// A readable local file wins outright and is parsed as plain JSON. Only the bundled
		// resource goes through ConfigDecoder. Any failure, including invalid JSON in the local
		// file, returns null rather than falling back to the resource.
		File config = new File(getFilesDir(), StringDecoder.decode(-24030096993021L));
		try
		{
			if (config.exists())
			{
				return new JSONObject(readStream(new FileInputStream(config)));
			}
			return new JSONObject(ConfigDecoder.decode(readStream(getResources().openRawResource(R.raw.servers))));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	protected JSONArray getServersArray()
	{
		try
		{
			// A null config or a missing key both raise inside the try, so callers get null for
			// either case. The config is re-read on every call.
			return loadServerConfig().getJSONArray(StringDecoder.decode(-24111701371645L));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	protected JSONArray getProfilesArray()
	{
		try
		{
			return loadServerConfig().getJSONArray(StringDecoder.decode(-24150356077309L));
		}
		catch (Exception e)
		{
			return null;
		}
    }

    protected JSONArray getKeysArray()
    {
        try
        {
            return loadServerConfig().getJSONArray(StringDecoder.decode(-24077341633277L));
        }
        catch(Exception e)
        {
            return null;
        }
    }

	protected void installCertificate(String path)
	{
		// Disconnects before launching the system certificate installer.
		disconnectVpn();
		try
		{
			// Passes a size cap of 256 * 1024 = 262144 bytes to FileUtil. The PKCS#12 bytes go to
			// the installer as an extra.
			byte[] pkcs12 = FileUtil.readFile(path, 256 * 1024L);
			Intent installIntent = KeyChain.createInstallIntent();
			installIntent.putExtra(StringDecoder.decode(-29106748336893L), pkcs12);
			startActivity(installIntent);
		}
		catch (IOException e)
		{
			// The error text combines the path with the localized read-error string.
			showError(String.format(StringDecoder.decode(-29136813107965L), path, getText(R.string.file_read_error)));
		}
	}

	protected void showError(String error)
	{
		// Shown as a dialog with no title and no callback.
		showMessage(null, error);
	}

	protected void showMessage(String title, String message)
	{
		showAlertDialog(title, message, null);
	}

	protected void disconnectVpn()
	{
		// No-op when unbound.
		if(vpnService != null)
			vpnService.disconnect();
	}

	protected OpenVPNService.Info getVpnInfo()
	{
		return vpnService != null ? vpnService.getInfo() : null;
	}

	protected OpenVPNService.Event getStatusListener()
	{
		return vpnService != null ? vpnService.getStatusEvent() : null;
	}

	protected OpenVPNService.Event getLogListener()
	{
		return vpnService != null ? vpnService.getLogEvent() : null;
	}

	protected ServiceState getServiceState()
	{
		return vpnService != null ? vpnService.state : null;
	}

	@Override
	public void onEvent(OpenVPNService.Event event)
	{
	}

	@Override
	public void onLog(OpenVPNService.LogEntry entry)
	{
	}

	// Writes default values for preferences that are not set yet
	protected void initDefaultPreferences(PrefUtil prefs)
	{
		// Each default is written only when its key is absent, so user changes survive repeated
		// calls. Five string defaults and five boolean defaults are seeded; four of the booleans
		// default to true.
		if (!prefs.contains(StringDecoder.decode(-29729518594813L)))
			prefs.setString(StringDecoder.decode(-29729518594813L), StringDecoder.decode(-29815417940733L));
		if (!prefs.contains(StringDecoder.decode(-29854072646397L)))
			prefs.setString(StringDecoder.decode(-29854072646397L), StringDecoder.decode(-29897022319357L));
		if (!prefs.contains(StringDecoder.decode(-29931382057725L)))
			prefs.setString(StringDecoder.decode(-29931382057725L),
				StringDecoder.decode(-30043051207421L));
		if (!prefs.contains(StringDecoder.decode(-30055936109309L)))
			prefs.setString(StringDecoder.decode(-30055936109309L),
				StringDecoder.decode(-30201964997373L));
		if (!prefs.contains(StringDecoder.decode(-30219144866557L)))
			prefs.setString(StringDecoder.decode(-30219144866557L), StringDecoder.decode(-30433893231357L));
		if (!prefs.contains(StringDecoder.decode(-30468252969725L)))
			prefs.setBoolean(StringDecoder.decode(-30468252969725L), true);
		if (!prefs.contains(StringDecoder.decode(-30588512054013L)))
			prefs.setBoolean(StringDecoder.decode(-30588512054013L), true);
		if (!prefs.contains(StringDecoder.decode(-30760310745853L)))
			prefs.setBoolean(StringDecoder.decode(-30760310745853L), true);
		if (!prefs.contains(StringDecoder.decode(-31000828914429L)))
			prefs.setBoolean(StringDecoder.decode(-31000828914429L), true);
		if (!prefs.contains(StringDecoder.decode(-31189807475453L)))
			prefs.setBoolean(StringDecoder.decode(-31189807475453L), false);
	}

	protected boolean isVpnConnected()
	{
		return vpnService != null && vpnService.isConnected();
	}

	protected String formatVersionInfo(String format)
	{
		// If the package lookup fails, the fallback version string and build number 0 are used,
		// and the error is logged.
		String version = StringDecoder.decode(-24493953460989L);
		int buildVersion = 0;
		try
		{
			PackageInfo packageInfo = getPackageManager()
				.getPackageInfo(getPackageName(), 0);
			version = packageInfo.versionName;
			buildVersion = packageInfo.versionCode;
		}
		catch (Exception e)
		{
			Log.e(StringDecoder.decode(-24511133330173L),
				StringDecoder.decode(-24588442741501L), e);
		}
		// The format string receives the caller's format text, the version name and the build
		// number, in that order.
		return String.format(StringDecoder.decode(-24704406858493L),
			format, version, buildVersion);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	public ArrayDeque<OpenVPNService.LogEntry> getLogBuffer()
	{
		// Null when unbound; otherwise it returns whatever buffer the service hands out.
		return vpnService != null ? vpnService.getLogBuffer() : null;
	}
}
