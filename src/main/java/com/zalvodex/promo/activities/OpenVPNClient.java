package com.zalvodex.promo.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import unnamed.PrefUtil;
import unnamed.StringDecoder;

/**
 * The main screen and launcher. It shows the walkthrough until that is done, writes the default
 * preferences, binds the VPN and injector services, and connects a pending profile it is opened with.
 */
public class OpenVPNClient extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getBoolean("SHOW_AGAIN", true))
			startActivity(new Intent(this, stepActivity.class));
		initDefaultPreferences(new PrefUtil(prefs));
		bindVpnService();
		bindInjectorService();
		// The extra that openPendingProfile puts in
		String uuid = getIntent().getStringExtra(StringDecoder.decode(-26310724627197L));
		if (uuid != null)
			startProfileAction(uuid, "connect");
	}

	@Override
	public PendingIntent getPendingIntent(int flags)
	{
		return PendingIntent.getActivity(this, 0, new Intent(this, OpenVPNClient.class), flags);
	}

	@Override
	protected void onDestroy()
	{
		unbindVpnService();
		unbindInjectorService();
		super.onDestroy();
	}
}
