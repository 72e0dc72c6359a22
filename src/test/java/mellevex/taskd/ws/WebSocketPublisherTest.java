/*
 * Loads a modules file whose only host has no websocketPort attribute. The WebSocketPublisher
 * constructor must then throw ConnectorException with "No WebSocket port" in its message.
 */
package mellevex.taskd.ws;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import com.erad.pacs.connector.ConnectorException;
import com.erad.pacs.connector.config.SystemConfig;

public class WebSocketPublisherTest {
	@Test
	public void noWebSocketPortForThisHostIsAConnectorException() throws Exception {
		Path modules = Files.createTempFile("modules", ".xml");
		Files.writeString(modules, "<system><machine id=\"local\"><host name=\"\"/></machine></system>");
		try {
			new WebSocketPublisher(SystemConfig.load(modules.toString()));
			// Reached only when the constructor returns instead of throwing.
			fail();
		} catch (ConnectorException e) {
			assertTrue(e.getMessage().contains("No WebSocket port"));
		}
	}
}
