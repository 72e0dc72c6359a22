package mellevex.taskd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import service.taskd.Taskd.AddTaskRequest;
import service.taskd.Taskd.AddTaskResponse;
import service.taskd.Taskd.BaseMessage;
import service.taskd.Taskd.TaskType;

/** A protobuf request on the WebSocket adds a task through the facade and is answered with its name. */
public class WebSocketTest {
	/**
	 * One client serves all tests. It is started after the daemon and stopped once after the
	 * class.
	 */
	static WebSocketClient client = new WebSocketClient();
	/**
	 * JUnit makes a new instance per test, so each test starts with an empty queue. add throws
	 * IllegalStateException once 10 items are waiting.
	 */
	final BlockingQueue<Object> received = new ArrayBlockingQueue<Object>(10);

	@BeforeClass
	public static void start() throws Exception {
		Daemon.start();
		client.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		client.stop();
	}

	Session connect() throws Exception {
		WebSocketAdapter socket = new WebSocketAdapter() {
			public void onWebSocketBinary(byte[] payload, int offset, int len) {
				// Wraps only the delivered slice of the payload, so parsing sees exactly the
				// frame's bytes.
				received.add(ByteBuffer.wrap(payload, offset, len));
			}

			public void onWebSocketClose(int status, String reason) {
				// A plain marker string lets a test tell a close apart from a data frame.
				received.add("closed");
			}
		};
		// Blocks up to 10 seconds for the handshake and throws TimeoutException if it does not
		// complete.
		return client.connect(socket, new URI("ws://localhost:8787/taskd")).get(10, TimeUnit.SECONDS);
	}

	@Test
	public void addTaskRequestIsAnsweredWithTheStoredTaskName() throws Exception {
		Session session = connect();
		BaseMessage request = BaseMessage.newBuilder().setAddTaskRequest(AddTaskRequest.newBuilder()
				.setPriorityType("DEFAULT").setCommand("mellevex.taskd.TestTask -i 3 -p 5")
				.setTaskType(TaskType.JavaClass).setJobInfo("#1JNA=ws")).build();
		session.getRemote().sendBytes(ByteBuffer.wrap(request.toByteArray()));
		ByteBuffer answer = (ByteBuffer) received.poll(10, TimeUnit.SECONDS);
		String name = BaseMessage.parseFrom(answer).getAddTaskResponse().getTaskName();
		// The expected name has a 14-digit timestamp, generated job and T fields of at least 19
		// digits, subjob S0, and the suffix "class" for a JavaClass task.
		assertTrue(name, name.matches("0500\\.\\d{14}\\.\\d{19,}\\.S0\\.T\\d{19,}\\.R0000\\.class"));
		// The stored content is the command, a newline, then the job info.
		assertEquals("mellevex.taskd.TestTask -i 3 -p 5\n#1JNA=ws",
				Daemon.rows("select CONTENT from TASKQUEUE where TASKNAME=?", name).get(0)[0]);
		session.close();
	}

	@Test(expected = ConnectException.class)
	public void webSocketTakesNoConnectionOnOtherAddresses() throws Exception {
		new Socket("127.0.0.2", 8787).close();
	}

	@Test
	public void anotherKindOfMessageClosesTheSession() throws Exception {
		Session session = connect();
		// A response message sent as a request is the kind the endpoint must reject.
		BaseMessage wrong = BaseMessage.newBuilder().setAddTaskResponse(AddTaskResponse.newBuilder().setTaskName("x"))
				.build();
		session.getRemote().sendBytes(ByteBuffer.wrap(wrong.toByteArray()));
		assertEquals("closed", received.poll(10, TimeUnit.SECONDS));
	}
}
