package unnamed;

/** The states of the VPN service's connection. */
public enum ServiceState
{
	DISCONNECTED, CONNECTING, CONNECTED
}
