/*
 * Stand-in for the VPN engine and the device's tun interface, which can't be had here. On a worker
 * thread it opens a socket to the server's host and port, over TCP, or over UDP where one datagram
 * must be answered, and tells its listener that the link is up or why it failed. Closing it ends
 * the connection.
 */
package com.zalvodex.promo.service;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;

class VpnTunnel implements Runnable
{
	interface Listener
	{
		void onTunnelUp(VpnTunnel tunnel);

		void onTunnelError(VpnTunnel tunnel, String error);
	}

	private static final int TIMEOUT_MS = 5000;
	private final String host;
	private final String port;
	private final boolean udp;
	private final Listener listener;
	private volatile Closeable socket;

	VpnTunnel(String host, String port, String protocol, Listener listener)
	{
		this.host = host;
		this.port = port;
		this.udp = "udp".equalsIgnoreCase(protocol);
		this.listener = listener;
		new Thread(this, "VpnTunnel").start();
	}

	@Override
	public void run()
	{
		try
		{
			InetSocketAddress address = new InetSocketAddress(host, Integer.parseInt(port));
			if (udp)
			{
				DatagramSocket datagrams = new DatagramSocket();
				socket = datagrams;
				datagrams.setSoTimeout(TIMEOUT_MS);
				datagrams.connect(address);
				datagrams.send(new DatagramPacket(new byte[1], 1));
				datagrams.receive(new DatagramPacket(new byte[1500], 1500));
			}
			else
			{
				Socket stream = new Socket();
				socket = stream;
				stream.connect(address, TIMEOUT_MS);
			}
			listener.onTunnelUp(this);
		}
		catch (IOException | RuntimeException e)
		{
			listener.onTunnelError(this, e.toString());
		}
	}

	void close()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (IOException ignored)
		{
		}
	}
}
