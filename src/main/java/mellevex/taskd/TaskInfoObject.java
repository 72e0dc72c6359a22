/*
 * Publishes the daemon's remote calls over RMI: main exports one instance, finds or creates a
 * registry and binds the stub, and each remote method forwards to the matching Taskd static. stop
 * undoes both steps. main and stop are synchronized on the class and share the static instance and
 * registry, so stop does nothing until main has bound an object.
 */
package mellevex.taskd;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

/**
 * The RMI object "EradTaskInfo" in the registry at 127.0.0.1:$RMIREGISTRY_PORT; it calls the Taskd statics.
 */
public class TaskInfoObject implements TaskInfo {
	private static final String NAME = "EradTaskInfo";
	private static TaskInfoObject instance;
	private static Registry registry;

	public boolean changeRelPriority(String jobID, int relPri, String subjobID, String taskID) {
		return Taskd.changeRelPriority(jobID, relPri, subjobID, taskID);
	}

	public boolean schedule(String taskFileName) {
		return Taskd.schedule(taskFileName);
	}

	public boolean delete(String taskName) {
		return Taskd.delete(taskName);
	}

	/** Exports one instance and binds it, creating the registry when none runs. */
	public static synchronized void main(String[] args) throws RemoteException {
		String portEnv = IMEnvBase.getEnv("RMIREGISTRY_PORT");
		// With RMIREGISTRY_PORT unset the standard RMI port 1099 is used; a non-numeric value
		// throws NumberFormatException.
		int port = portEnv == null ? 1099 : Integer.parseInt(portEnv.trim());
		TaskInfoObject obj = new TaskInfoObject();
		// Port 0 lets the RMI runtime pick any free port for the object itself.
		TaskInfo stub = (TaskInfo) UnicastRemoteObject.exportObject(obj, 0);
		try {
			// createRegistry fails with ExportException when the port is already taken, for
			// example by a registry in another process, and that registry on the loopback address
			// is used instead.
			registry = LocateRegistry.createRegistry(port);
		} catch (ExportException e) {
			registry = LocateRegistry.getRegistry("127.0.0.1", port);
		}
		registry.rebind(NAME, stub);
		instance = obj;
	}

	/** Unbinds and unexports the object. */
	public static synchronized void stop() {
		if (instance == null)
			return;
		try {
			registry.unbind(NAME);
		} catch (Exception e) {
			Helper.ERRORLOG("TaskInfoObject.stop", "unbind: " + e);
		}
		try {
			// Passing true unexports even while remote calls are still in progress.
			UnicastRemoteObject.unexportObject(instance, true);
		} catch (NoSuchObjectException e) {
			Helper.ERRORLOG("TaskInfoObject.stop", "unexport: " + e);
		}
		instance = null;
	}
}
