package mellevex.taskd.ws;

import com.erad.pacs.common.interfaces.TaskdFacade;
import com.erad.pacs.connector.ConnectorException;
import com.erad.pacs.connector.config.ConnectorConfigException;
import com.erad.pacs.connector.config.HostConfig;
import com.erad.pacs.connector.config.MachineConfig;
import com.erad.pacs.connector.config.SystemConfig;

import java.rmi.AccessException;
import java.rmi.RemoteException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Web socket publisher for the taskd system.
 * Use static method getInstance() to get instance.
 * - use exportTaskdFacade() to publish a TaskdFacade over the web socket
 * - use getLocalTaskdFacade() to get local instance of TaskdFacade interface
 * - use stop() to stop web socket
 * System properties:
 -Dpacs.self.machine=<machine name>
 -Dpacs.self.host=<host name>
 */
public class WebSocketPublisher {

	private static final String SERVICE_URL = "/taskd";
	private Server jettyServer;
	private ServletContextHandler rootContext;
	private static WebSocketPublisher publisher = null;
	private TaskdFacade taskdFacade;

	public static synchronized WebSocketPublisher getInstance() throws ConnectorConfigException, Exception {
		if (publisher == null) {
			SystemConfig config = SystemConfig.load("/home/medsrv/var/conf/modules.xml");
			publisher = new WebSocketPublisher(config);
		}
		return publisher;
	}

	/**
	 * Create WebSocket Publisher object
	 * @throws Exception 
	 */
	protected WebSocketPublisher(SystemConfig config) throws Exception {
		String myMachineId = System.getProperty("pacs.self.machine", "local");
		String myHostName = System.getProperty("pacs.self.host", "");
		// Get Web Socket port
		Integer webSocketPort = null;
		MachineConfig selfMachine = config.findMachine(myMachineId);
		if (null != selfMachine) {
			HostConfig selfHost = selfMachine.findHost(myHostName);
			if (null != selfHost)
				webSocketPort = selfHost.getWebSocketPort();
		}
		// Exit, if no websocket port
		if (null == webSocketPort)
			throw new ConnectorException("No WebSocket port is found for machine (" + myMachineId + ") / host ("
					+ myHostName + ") in configuration!");

		jettyServer = new Server();

		ServerConnector http = new ServerConnector(jettyServer);
		http.setPort(webSocketPort);
		// Bound to localhost only, as the control port: a request adds a task without authentication.
		http.setHost("localhost");

		jettyServer.addConnector(http);

		rootContext = new ServletContextHandler(ServletContextHandler.SESSIONS);
		rootContext.setContextPath("/");
		jettyServer.setHandler(rootContext);
		jettyServer.start();
	}

	public void stop() {
		try {
			jettyServer.stop();
			jettyServer.join();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void exportTaskdFacade(TaskdFacade facade) throws AccessException, RemoteException {
		taskdFacade = facade;
		rootContext.addServlet(new ServletHolder(new MyWebSocketServlet(facade)), SERVICE_URL);
	}

	/**
	 * Get reference to the local instance of TaskdFacade
	 * @return local instance of TaskdFacade, may be null
	 * when service was not exported
	 */
	public TaskdFacade getLocalTaskdFacade() {
		return taskdFacade;
	}
}
