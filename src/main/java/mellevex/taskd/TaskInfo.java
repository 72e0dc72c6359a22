/*
 * Declares the daemon's three remote calls, each answering with a boolean and each able to fail
 * with RemoteException.
 */
package mellevex.taskd;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** The daemon's RMI interface, bound as "EradTaskInfo". */
public interface TaskInfo extends Remote {
	boolean changeRelPriority(String jobID, int relPri, String subjobID, String taskID) throws RemoteException;

	boolean schedule(String taskFileName) throws RemoteException;

	boolean delete(String taskName) throws RemoteException;
}
