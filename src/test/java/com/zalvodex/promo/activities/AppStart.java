package com.zalvodex.promo.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here: the manifest's launcher activity is created as
 * Android would, runs through its lifecycle, and what it opens is printed. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		Application app = Host.app();
		Host.createServices();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Started " + activity.getLocalClassName() + " (" + activity.getTitle() + ")");
		for (Intent opened; (opened = shadowOf(app).getNextStartedActivity()) != null; )
			System.out.println("It opens " + opened.getComponent().getShortClassName());
		System.out.println("It binds " + shadowOf(app).getBoundServiceConnections().size() + " services");
	}
}
