/*
 * Exercises BaseActivity's helpers through an OpenVPNClient built under Robolectric: the file
 * picker round trip, the notification's content intent, the size limit for certificate install,
 * server config loading and the message helpers. setUp creates and binds the Host services before
 * building the activity, so its onCreate binding succeeds. It then clears the activities that
 * onCreate started, so each test sees only the ones it starts itself.
 */
package com.zalvodex.promo.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.zalvodex.promo.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.StringDecoder;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest
{
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	private OpenVPNClient client;

	@Before
	public void setUp()
	{
		Host.createServices();
		// setup drives the activity through onCreate, onStart and onResume.
		client = Robolectric.buildActivity(OpenVPNClient.class).setup().get();
		// onCreate may have started the walkthrough; clearing it keeps it out of later
		// getNextStartedActivity calls.
		shadowOf(Host.app()).clearNextStartedActivities();
	}

	@Test
	public void fileDialogOpensFoldersAndHandsBackThePickedPath() throws Exception
	{
		File root = Environment.getExternalStorageDirectory();
		File sub = new File(root, "sub");
		File picked = new File(sub, "c.p12");
		sub.mkdirs();
		picked.createNewFile();
		new File(root, "a.p12").createNewFile();
		new File(root, "b.p12").createNewFile();
		// The test reads back the intent that openFileDialog started for a result and builds the
		// dialog from it.
		client.openFileDialog(7, R.string.app_name);
		Intent request = shadowOf(client).getNextStartedActivityForResult().intent;

		FileDialog dialog = Robolectric.buildActivity(FileDialog.class, request).setup().get();
		assertEquals(client.getString(R.string.app_name), dialog.getTitle().toString());
		ListView list = dialog.findViewById(R.id.file_list);
		// The names are sorted, so the files and the folder come out in name order: "a.p12",
		// "b.p12", "sub".
		assertEquals(Arrays.asList("a.p12", "b.p12", "sub"), Arrays.asList(list.getItemAtPosition(0),
			list.getItemAtPosition(1), list.getItemAtPosition(2)));
		// Position 2 is the folder, which opens in place and lists its one file.
		shadowOf(list).performItemClick(2);
		assertEquals("c.p12", list.getItemAtPosition(0));
		// Clicking a file ends the dialog with RESULT_OK and the file's absolute path.
		shadowOf(list).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals(picked.getAbsolutePath(), shadowOf(dialog).getResultIntent().getStringExtra(FileDialog.RESULT_PATH));
	}

	@Test
	public void notificationOpensTheClientWithTheProfile()
	{
		client.showNotification("uuid-9", "Connected");
		Notification notification = shadowOf(client.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("Connected", shadowOf(notification).getContentTitle());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(OpenVPNClient.class.getName(), open.getComponent().getClassName());
		// The content intent carries the profile id under the extra that OpenVPNClient reads when
		// it starts.
		assertEquals("uuid-9", open.getStringExtra(StringDecoder.decode(-28591352261373L)));
	}

	@Test
	public void certificateInstallReadsAtMost256KiB() throws Exception
	{
		File small = folder.newFile("small.p12");
		Files.write(small.toPath(), new byte[]{1, 2, 3});
		// Three bytes are under the limit, so the bytes go into the install intent.
		client.installCertificate(small.getPath());
		Intent install = shadowOf(client).getNextStartedActivity();
		assertArrayEquals(new byte[]{1, 2, 3}, install.getByteArrayExtra(StringDecoder.decode(-29106748336893L)));

		// A missing file makes the read fail, which shows an error dialog.
		client.installCertificate(new File(folder.getRoot(), "missing.p12").getPath());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.reset();
		File large = folder.newFile("large.p12");
		// One byte over 256 KiB is rejected with an error dialog and no install intent.
		Files.write(large.toPath(), new byte[256 * 1024 + 1]);
		client.installCertificate(large.getPath());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(client).getNextStartedActivity());
	}

	@Test
	public void serverConfigFromTheFileElseTheBundledOne() throws Exception
	{
		// With no config file in the files dir, the bundled config is used, and it has one server.
		assertEquals(1, client.getServersArray().length());
		assertNotNull(client.getProfilesArray());
		assertNotNull(client.getKeysArray());

		File config = new File(client.getFilesDir(), StringDecoder.decode(-24030096993021L));
		// A file holding only the servers key supplies the servers array, and the keys array is
		// then null.
		Files.write(config.toPath(), ("{\"" + StringDecoder.decode(-24111701371645L) + "\": [1, 2]}").getBytes());
		assertEquals(2, client.getServersArray().length());
		assertNull(client.getKeysArray());
		Files.write(config.toPath(), "not json".getBytes());
		// Content that does not parse makes loadServerConfig return null.
		assertNull(client.loadServerConfig());
	}

	@Test
	public void messagesAndHelpers()
	{
		client.showError("Broken");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		client.showToast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		boolean[] closed = {false};
		// The anonymous stream records its close call, which shows that readStream closes the
		// stream it reads.
		assertEquals("text", client.readStream(new ByteArrayInputStream("text".getBytes()) {
			@Override
			public void close() { closed[0] = true; }
		}));
		assertTrue(closed[0]);
	}
}
