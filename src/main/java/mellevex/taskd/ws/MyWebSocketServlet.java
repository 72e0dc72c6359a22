package mellevex.taskd.ws;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

import com.erad.pacs.common.interfaces.TaskdFacade;

/** The servlet at "/taskd": every WebSocket connection gets a TaskdWebSocket on the facade. */
public class MyWebSocketServlet extends WebSocketServlet {
	private static final long serialVersionUID = 1L;
	private final transient TaskdFacade facade;

	public MyWebSocketServlet(TaskdFacade facade) {
		this.facade = facade;
	}

	@Override
	public void configure(WebSocketServletFactory factory) {
		factory.setCreator((req, resp) -> new TaskdWebSocket(facade));
	}
}
