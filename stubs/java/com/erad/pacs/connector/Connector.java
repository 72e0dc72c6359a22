// Stand-in for the outside library com.erad.pacs: hands out facades (local instance, fallback or RMI lookup).
package com.erad.pacs.connector;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

public class Connector {
	private static final Connector instance = new Connector();

	public static Connector getInstance() {
		return instance;
	}

	public static boolean isTracing() {
		return Boolean.getBoolean("pacs.connector.trace");
	}

	/**
	 * Returns the local instance of the caller when set, else its fallback,
	 * else the object bound under its RMI name in the registry at 127.0.0.1:$RMIREGISTRY_PORT.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(FacadeCaller<T> caller) {
		T local = caller.getLocal();
		if (local != null)
			return local;
		if (caller.getFallback() != null)
			return caller.getFallback().get();
		try {
			Registry registry = LocateRegistry.getRegistry("127.0.0.1", registryPort());
			return (T) registry.lookup(caller.getRmiName());
		} catch (Exception e) {
			throw new RuntimeException("Connector: lookup of " + caller.getRmiName() + " failed", e);
		}
	}

	static int registryPort() {
		String port = System.getenv("RMIREGISTRY_PORT");
		return port == null ? 1099 : Integer.parseInt(port.trim());
	}
}
