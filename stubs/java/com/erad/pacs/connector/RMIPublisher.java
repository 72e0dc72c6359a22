// Stand-in for the outside library com.erad.pacs: exports a facade over Java RMI as "TaskdFacade".
package com.erad.pacs.connector;

import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;

public class RMIPublisher {
	private static final String NAME = "TaskdFacade";
	private static RMIPublisher instance;
	private Registry registry;
	private Remote exported;

	public static synchronized RMIPublisher getInstance() {
		if (instance == null)
			instance = new RMIPublisher();
		return instance;
	}

	/**
	 * Exports obj and binds it as "TaskdFacade" in the registry on $RMIREGISTRY_PORT,
	 * creating the registry when none runs yet.
	 */
	public synchronized void export(Remote obj) throws RemoteException {
		int port = Connector.registryPort();
		Remote stub = UnicastRemoteObject.exportObject(obj, 0);
		try {
			registry = LocateRegistry.createRegistry(port);
		} catch (ExportException e) {
			registry = LocateRegistry.getRegistry("127.0.0.1", port);
		}
		registry.rebind(NAME, stub);
		exported = obj;
	}

	/** Unbinds and unexports the exported object. */
	public synchronized void stop() throws RemoteException {
		if (exported == null)
			return;
		try {
			registry.unbind(NAME);
		} catch (NotBoundException e) {
			System.err.println("RMIPublisher.stop: " + NAME + " was not bound");
		}
		UnicastRemoteObject.unexportObject(exported, true);
		exported = null;
	}
}
