/*
 * Accepts local TCP connections for the task daemon and starts a TaskSession thread for each. run
 * first binds a localhost server socket, retrying with backoff while the port is in use. It then
 * loops on accept until Taskd reports stopped, and finally closes the server socket.
 */
package mellevex.taskd;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TaskdListener implements Runnable {
    int m_port;
    int m_backLog = 10;

    /**
     * The port defaults to 5555 and is replaced by JAVA_SERVER_PORT only when that parses as an
     * int; any failure keeps 5555.
     */
    public TaskdListener() {
        m_port = 5555;
        try {
            m_port = Integer.parseInt(IMEnvBase.getEnv("JAVA_SERVER_PORT"));
        } catch (Throwable t) {
        }
        m_backLog = 10;
    }

    public void run() {
        Helper.DEBUG("Taskd Listener v1.0 started");
        Helper.DEBUG("Port: " + m_port);
        Helper.DEBUG("Max Backlog: " + m_backLog);

        ServerSocket serverSocket = null;
        int bindAttemptCounter = 0;
        while (serverSocket == null)
            try {
                // Bound to localhost, so only local clients can connect.
                serverSocket = new ServerSocket(m_port, m_backLog, InetAddress.getByName("localhost"));
                // The 150 ms accept timeout makes the loop recheck the stop flag at least that
                // often. The resulting SocketTimeoutException is an IOException and is swallowed
                // below.
                serverSocket.setSoTimeout(150);
            } catch (BindException beEx) {
                System.err.println("Cannot bind:" + beEx);
                // The counter is tested, then incremented, then used. The first ten failures wait
                // 2^n*5 ms, for n from 1 to 10 (10 ms up to 5120 ms). Failures 11 to 299 wait one
                // second each, and the 300th failure ends the listener.
                if (bindAttemptCounter++ < 10) {
                    int sleepMSec = (int) Math.pow(2, bindAttemptCounter) * 5;
                    System.err.println("Retry binding after " + sleepMSec + " msecs");
                    try {
                        Thread.sleep(sleepMSec);
                    } catch (InterruptedException intEx) {
                    }
                } else if (bindAttemptCounter < 300) {
                    System.err.println("Retry binding after 1000 msecs");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException intEx) {
                    }
                } else {
                    System.err.println("Cannot bind for " + bindAttemptCounter + " time. Exiting");
                    return;
                }
            } catch (IOException e) {
                // Any I/O failure other than a bind conflict ends the listener without retrying.
                System.err.println("Cannot create socket:" + e);
                return;
            }

        while (!Taskd.isStopped()) {
            try {
                Socket socket = serverSocket.accept();
                TaskSession ts = new TaskSession(socket);

                // Session threads are not tracked; the listener neither limits nor waits for them.
                Thread t = new Thread(ts);
                t.start();
                ts = null;
                socket = null;
            } catch (IOException e) {
            }
        }
        Helper.DEBUG("Taskd Listener has been stopped");
        // Reached only after the stop flag is seen; open sessions are not closed here.
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
        System.gc();
        Helper.DEBUG("Taskd Listener shutdown");
    }
}
