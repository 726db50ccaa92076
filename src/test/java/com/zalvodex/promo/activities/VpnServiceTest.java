/*
 * Drives OpenVPNService end to end through Host.Probe, with local sockets as the server: a TCP
 * listener and a UDP socket that echoes one datagram back. That is enough for VpnTunnel's TCP
 * connect or its UDP send-and-receive. Each start sends a full profile and waits through
 * Host.deliver until the service leaves CONNECTING, so the asserts see a settled state. The tests
 * cover switching profiles, a refused connection, profile actions and deletion, and the foreground
 * notification.
 */
package com.zalvodex.promo.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ServiceState;

/** The VPN server here is a socket on this machine: a TCP listener and a UDP echo. */
@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest
{
	/**
	 * Port 0 lets the system pick a free port, read back with getLocalPort. The sockets open in
	 * field initializers, which is why the constructor declares Exception.
	 */
	private final ServerSocket tcpServer = new ServerSocket(0);
	private final DatagramSocket udpServer = new DatagramSocket(0);
	private Host.Probe client;

	public VpnServiceTest() throws Exception
	{
	}

	@Before
	public void setUp()
	{
		// The echo thread answers a single datagram, which is enough for one UDP connect per test;
		// any error, such as the socket closing in tearDown, ends the thread quietly.
		new Thread(() ->
		{
			try
			{
				DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
				udpServer.receive(packet);
				// The received packet still holds its sender's address, so sending it back returns
				// it to the tunnel.
				udpServer.send(packet);
			}
			catch (Exception ignored)
			{
			}
		}).start();
		Host.createServices();
		client = Robolectric.buildActivity(Host.Probe.class).setup().get();
	}

	@After
	public void tearDown() throws Exception
	{
		tcpServer.close();
		udpServer.close();
	}

	private void start(String key, int port, String protocol, String cert, String pvtKey) throws Exception
	{
		// Every profile has the same host and settings; only the key, port, protocol and the
		// client cert and key vary.
		client.startVpnProfile(key, "localhost", String.valueOf(port), protocol, "ca", cert, pvtKey, true, "user",
			"secret", "10", "user1", "ns.example", "10.0.0.0/8", "1400", true, "60");
		Host.deliver();
	}

	@Test
	public void twoProfilesConnectInTurnAndDisconnect() throws Exception
	{
		String[] alias = {"none"};
		start("tcp-1", tcpServer.getLocalPort(), "tcp", "cert", "key");
		// There are only two events, with no DISCONNECTED first, because the service was already
		// disconnected.
		assertEquals(Arrays.asList("CONNECTING", "CONNECTED"), client.seen);
		assertEquals("tcp-1", client.getConnectionInfo().key);
		client.chooseClientCertificate(client.getConnectionInfo(), chosen -> alias[0] = chosen);
		// This profile has its own cert and key, so no certificate is chosen and the callback gets
		// null.
		assertNull(alias[0]);

		// Starting a second profile closes the first tunnel before it connects.
		start("udp-2", udpServer.getLocalPort(), "udp", null, null);
		assertTrue(client.isVpnConnected());
		assertEquals(ServiceState.CONNECTED, client.getServiceState());
		assertEquals("udp-2", client.getConnectionInfo().key);
		assertEquals("localhost:" + udpServer.getLocalPort(), client.getVpnInfo().server);
		assertEquals("CONNECTED", client.getStatusListener().name);
		assertEquals("CONNECTED", BaseActivity.getVpnStatus());
		assertNotNull(BaseActivity.getConnectionTime());
		client.chooseClientCertificate(client.getConnectionInfo(), chosen -> alias[0] = chosen);
		// Without its own cert and key, the profile gets an alias chosen for it.
		assertNotNull(alias[0]);

		client.disconnectVpn();
		assertEquals(ServiceState.DISCONNECTED, client.getServiceState());
		// Disconnecting clears the static connection time.
		assertNull(BaseActivity.getConnectionTime());
	}

	@Test
	public void closedPortEndsDisconnectedWithTheErrorLogged() throws Exception
	{
		int port = tcpServer.getLocalPort();
		// Closing the listener first gets the connection refused.
		tcpServer.close();
		start("closed", port, "tcp", null, null);
		assertEquals(ServiceState.DISCONNECTED, client.getServiceState());
		assertTrue(client.getLogBuffer().peekLast().info.contains("Connection refused"));
		// The error is logged before disconnect, so the order is CONNECTING, the log line, then
		// DISCONNECTED.
		assertEquals(Arrays.asList("CONNECTING", "LOG " + client.getLogListener().info, "DISCONNECTED"), client.seen);
	}

	@Test
	public void profileActionsAndRemoval() throws Exception
	{
		start("p", tcpServer.getLocalPort(), "tcp", null, null);
		client.startProfileAction("p", "disconnect");
		Host.deliver();
		assertFalse(client.isVpnConnected());
		client.startProfileAction("p", "connect");
		Host.deliver();
		assertTrue(client.isVpnConnected());
		client.startProfileAction("p", "jump");
		Host.deliver();
		// An unknown action is logged together with the key and the action.
		assertTrue(client.getLogListener().info.contains("jump"));

		// The negative button comes first, so the profile must survive it; the positive button
		// then removes it.
		for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE})
		{
			assertTrue(client.getVpnManager().containsKey("p"));
			client.confirmDeleteProfile("p");
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
			Host.deliver();
		}
		assertFalse(client.getVpnManager().containsKey("p"));
	}

	@Test
	public void foregroundNotificationOpensTheClientAndStopTellsTheClients()
	{
		client.setServiceForeground(true);
		Notification notification = shadowOf(Host.vpn).getLastForegroundNotification();
		assertEquals(OpenVPNClient.class.getName(),
			shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		client.setServiceForeground(false);
		assertTrue(shadowOf(Host.vpn).isForegroundStopped());
		// Calling onDestroy directly disconnects and tells each client that the service stopped.
		Host.vpn.onDestroy();
		assertTrue(client.seen.contains("STOPPED"));
	}
}
