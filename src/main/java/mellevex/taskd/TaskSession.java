/*
 * Serves one client connection to the task daemon. It reads newline-terminated commands and writes
 * a reply for each until the client disconnects, sends a closing command, or Taskd reports
 * stopped. The control words ping, ping2, info, checkdirs, exit, kill and any line starting with
 * gc are handled directly. Any other line is parsed as an action, a script name and arguments, and
 * run against the script Taskd returns for that name. Each such line is answered with "OK
 * <number>" or "ERROR <text>". After the loop, and after an IOException, the socket is closed
 * again.
 */
package mellevex.taskd;

import mellevex.util.DrWatson;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Vector;

/**
 * Each instance owns one accepted socket and is run on its own thread by TaskdListener.
 */
class TaskSession implements Runnable {
    Socket m_socket;
    String m_threadName;

    TaskSession(Socket csocket) {
        this.m_socket = csocket;
        // Used only in the finalize log message; nothing here assigns another value.
        m_threadName = "??";
    }

    protected void finalize() {
        Helper.DEBUG("TaskSession of [" + m_threadName + "] finalized");
    }

    public void run() {
        try {
            Helper.DEBUG("Thread starts");
            // A read waits at most 60 seconds; after that a SocketTimeoutException, which is an
            // IOException, ends the whole session. Linger makes close wait up to 60 seconds for
            // unsent reply data.
            m_socket.setSoTimeout(60000);
            m_socket.setSoLinger(true, 60);
            BufferedReader in = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(m_socket.getOutputStream()));

            // The stop flag is checked only between commands, so a session blocked in readLine
            // notices a stop only after its next line arrives or the read times out.
            while (!Taskd.isStopped()) {
                String command = in.readLine();
                // A null line means the client closed its side of the connection.
                if (command == null) break;
                Helper.DEBUG("START command: " + command);

                // "ping" is a one-shot check that answers and then closes the connection; "ping2"
                // answers and keeps the session open for more commands.
                if ("ping".equals(command)) {
                    Helper.DEBUG("Ping");
                    out.write("OK\n");
                    out.flush();
                    m_socket.close();
                    break;
                } else if ("ping2".equals(command)) {
                    Helper.DEBUG("Ping 2");
                    out.write("OK\n");
                    out.flush();
                    continue;
                } else if ("info".equals(command)) {
                    Helper.DEBUG("Info");
                    String info = Taskd.infoCommand();
                    Helper.DEBUG(info);
                    // No newline is appended here, so the reply ends however the text from
                    // Taskd.infoCommand ends.
                    out.write(info);
                    out.flush();
                    continue;
                } else if ("checkdirs".equals(command)) {
                    Helper.DEBUG("checkdirs");
                    Taskd.checkDirsCommand();
                    out.write("OK\n");
                    out.flush();
                    continue;
                } else if ("exit".equals(command)) {
                    Helper.DEBUG("Exit");
                    m_socket.close();
                    break;
                } else if ("kill".equals(command)) {
                    Helper.DEBUG("Kill");
                    m_socket.close();
                    Taskd.stop();
                    break;
                } else if (command.startsWith("gc")) {
                    Helper.DEBUG("Call Garbage collector");
                    System.gc();
                    out.write("OK\n");
                    out.flush();
                    m_socket.close();
                    break;
                } else {
                    // A null error after the try means success; res keeps -1 if nothing assigns
                    // it.
                    String error = null;
                    int res = -1;
                    try {
                        // If the parser yields ["3", "backup", "a", "b"], the action is "3" (retry
                        // number 3), the script is "backup" and argv is {"a", "b"}.
                        Vector<String> cmd = IMScript.parseCommandLine(command);
                        if (cmd == null) throw new Throwable("Error when parsing commandline.");

                        String actionName = cmd.get(0);
                        String scriptName = cmd.get(1);
                        // With only an action and a script name, subList(2, 2) gives an empty
                        // argv.
                        String[] argv = cmd.subList(2, cmd.size()).toArray(new String[0]);
                        if (scriptName == null) throw new Throwable("Missing scriptname.");
                        int retryNum = 0;
                        boolean doPrint = false;
                        boolean doCleanup = false;
                        if ("print".equals(actionName)) {
                            doPrint = true;
                        } else if ("cleanup".equals(actionName)) {
                            doCleanup = true;
                        } else {
                            // A non-numeric action other than print or cleanup silently leaves
                            // retryNum at 0.
                            try {
                                retryNum = Integer.parseInt(actionName);
                            } catch (Throwable t) {
                            }
                        }
                        IMScript script = Taskd.getScript(scriptName);
                        if (doPrint) {
                            script.print(out, argv);
                            res = 0;
                        } else
                            if (doCleanup) {
                                script.cleanup(argv);
                                res = 0;
                            } else {
                                // The Watson message is checked after every run, before cleanup. A
                                // result of 0 triggers cleanup and is sent as "OK 0". A positive
                                // result is replaced by the retry delay for this retry number. A
                                // negative result is passed through unchanged.
                                res = script.run(argv, retryNum, null, null);
                                DrWatson watsonMessage = script.getWatsonMessage(argv, retryNum, res);
                                if (watsonMessage != null)
                                    watsonMessage.CheckAndSend();
                                if (res == 0) { // success: the task is finished, clean up
                                    script.cleanup(argv);
                                } else if (res > 0) {
                                    res = script.getRetrySec(retryNum);
                                }
                            }
                    } catch (Throwable t) {
                        error = t.toString();
                        if (error == null) error = "Exception caught.";
                    }
                    Helper.DEBUG("END command: " + command);
                    if (error == null)
                        out.write("OK " + res + "\n");
                    else
                        out.write("ERROR " + error + "\n");
                    out.flush();
                }
            }
        }
        catch (IOException e) {
            Helper.DEBUG("IO Exception" + e);
        }
        Helper.DEBUG("Thread ends");
        // Branches that already closed the socket reach this close as well; closing an already
        // closed Socket has no effect.
        try {
            m_socket.close();
        }
        catch (IOException e2) {
            Helper.DEBUG("Error closing socket");
        }
        Helper.DEBUG("Thread really ends");
    }// run()
}// taskSession
