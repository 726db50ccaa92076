package com.zalvodex.promo.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.zalvodex.promo.service.InjectorService;
import com.zalvodex.promo.service.OpenVPNService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import unnamed.ServiceState;
import unnamed.StringDecoder;

/**
 * Android's part, which Robolectric leaves to the caller: it creates the app's services, hands
 * their binders to bindService and delivers the intents that activities start the VPN service with.
 */
final class Host
{
	static OpenVPNService vpn;
	static InjectorService injector;

	/** The launcher activity, recording what the services tell it. */
	public static class Probe extends OpenVPNClient
	{
		final List<String> seen = new ArrayList<>();

		@Override
		public void onEvent(OpenVPNService.Event event)
		{
			seen.add(event.name);
		}

		@Override
		public void onLog(OpenVPNService.LogEntry entry)
		{
			seen.add("LOG " + entry.info);
		}

		@Override
		public void onServiceStopped()
		{
			seen.add("STOPPED");
		}
	}

	static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	static void createServices()
	{
		vpn = Robolectric.setupService(OpenVPNService.class);
		injector = Robolectric.setupService(InjectorService.class);
		bind(new Intent(app(), OpenVPNService.class).setAction(StringDecoder.decode(-24201895684861L)), vpn);
		bind(new Intent(app(), InjectorService.class), injector);
	}

	private static void bind(Intent intent, Service service)
	{
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	/** Delivers the intents that started the VPN service (Robolectric lists bindings among them too), then waits until no connection is under way. */
	static void deliver() throws InterruptedException
	{
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; )
			if (intent.getComponent().getClassName().equals(OpenVPNService.class.getName()))
				vpn.onStartCommand(intent, 0, 1);
		for (int i = 0; i < 500 && vpn.state == ServiceState.CONNECTING; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
