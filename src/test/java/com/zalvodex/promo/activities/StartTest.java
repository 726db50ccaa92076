/*
 * Covers OpenVPNClient's start path: the walkthrough is shown until SHOW_AGAIN is false, its
 * buttons work, preference defaults are written without overwriting set values, both services are
 * bound, and a pending profile opens the client and connects. Each test creates the Host services
 * first. Host.deliver hands the started service intents to the VPN service and waits until it
 * leaves CONNECTING.
 */
package com.zalvodex.promo.activities;

import static com.zalvodex.promo.activities.Host.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.zalvodex.promo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.ServiceState;
import unnamed.StringDecoder;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	private SharedPreferences prefs;

	@Before
	public void setUp()
	{
		Host.createServices();
		prefs = PreferenceManager.getDefaultSharedPreferences(app());
	}

	private String nextStarted()
	{
		Intent intent = shadowOf(app()).getNextStartedActivity();
		// Null when no further activity was started, so a test can assert that nothing opened.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void walkthroughOnFirstStartOnlyAndGotItEndsIt()
	{
		Robolectric.buildActivity(OpenVPNClient.class).setup();
		assertEquals(stepActivity.class.getName(), nextStarted());

		stepActivity step = Robolectric.buildActivity(stepActivity.class).setup().get();
		Button next = step.findViewById(R.id.btn_next);
		// Each click moves on one page. On the last page skip is hidden and next reads "GOT IT",
		// so the third click ends the walkthrough.
		next.performClick();
		assertEquals(View.VISIBLE, step.findViewById(R.id.btn_skip).getVisibility());
		next.performClick();
		assertEquals("GOT IT", next.getText().toString());
		assertEquals(View.INVISIBLE, step.findViewById(R.id.btn_skip).getVisibility());
		next.performClick();
		assertFalse(prefs.getBoolean("SHOW_AGAIN", true));
		// Ending the walkthrough stores SHOW_AGAIN as false and starts the client.
		assertEquals(OpenVPNClient.class.getName(), nextStarted());

		Robolectric.buildActivity(OpenVPNClient.class).setup();
		// With SHOW_AGAIN false, a second start does not open the walkthrough.
		assertNull(nextStarted());
	}

	@Test
	public void skipEndsTheWalkthroughFromTheFirstPage()
	{
		stepActivity step = Robolectric.buildActivity(stepActivity.class).setup().get();
		step.findViewById(R.id.btn_skip).performClick();
		assertFalse(prefs.getBoolean("SHOW_AGAIN", true));
		assertEquals(OpenVPNClient.class.getName(), nextStarted());
	}

	@Test
	public void startRegistersWithBothServicesAndKeepsSetPreferences() throws Exception
	{
		String setKey = StringDecoder.decode(-29729518594813L);
		prefs.edit().putString(setKey, "mine").commit();
		ActivityController<Host.Probe> started = Robolectric.buildActivity(Host.Probe.class).setup();
		// The defaults written at start keep a value that is already set and add the missing ones.
		assertEquals("mine", prefs.getString(setKey, null));
		assertTrue(prefs.contains(StringDecoder.decode(-29854072646397L)));

		started.get().startServiceWithFlag(true);
		Host.deliver();
		// Once the start intent is delivered, the service logs the flag it carries, and that line
		// is the first thing the probe sees.
		assertEquals("LOG Started, activity start: true", started.get().seen.get(0));
		// Calling onDestroy directly makes the injector notify its registered callbacks.
		Host.injector.onDestroy();
		assertTrue(started.get().seen.contains("STOPPED"));
		started.destroy();
		// Destroying the activity unbinds both services.
		assertEquals(2, shadowOf(app()).getUnboundServiceConnections().size());
	}

	@Test
	public void pendingProfileOpensTheClientOnceAndConnectsIt() throws Exception
	{
		prefs.edit().putBoolean("SHOW_AGAIN", false).commit();
		Host.Probe client = Robolectric.buildActivity(Host.Probe.class).setup().get();
		// The service must keep the profile before a pending profile can name its key.
		client.startVpnProfile("uuid-1", "localhost", "1", "tcp", null, null, null, false, null, null, null,
			null, null, null, null, false, null);
		Host.deliver();
		// Stores the pending id and a boolean under the keys that openPendingProfile reads.
		prefs.edit().putString(StringDecoder.decode(-26070206458621L), "uuid-1")
			.putBoolean(StringDecoder.decode(-26267774954237L), true).commit();

		BaseActivity.openPendingProfile(app());
		Intent open = shadowOf(app()).getNextStartedActivity();
		assertEquals(OpenVPNClient.class.getName(), open.getComponent().getClassName());
		// The opened client reads the id from its intent and asks the service to connect that
		// profile.
		Robolectric.buildActivity(OpenVPNClient.class, open).setup();
		client.seen.clear();
		Host.deliver();
		// The list is cleared before delivery, so CONNECTING from this connect is the first event
		// seen.
		assertEquals(ServiceState.CONNECTING.name(), client.seen.get(0));

		BaseActivity.openPendingProfile(app());
		// The second call opens nothing, so a pending profile is acted on only once.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}
