/*
 * Runs one Node.js server per JVM as a child process and publishes its base URL in the system
 * property "bint.server", which tests and the app read. start is synchronized and idempotent, so
 * every test shares the same process. via and offline override the property only for the length of
 * one action and always restore it, so later code sees the shared server again.
 */
package gcd.bint;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/**
 * Starts the stand-in server (stubs/server/server.js, Node.js) once per JVM and points the app's
 * HTTP client and socket at it through the "bint.server" system property. The process is stopped
 * by a shutdown hook; its log goes to bint-stand-in-server.log in the temp directory.
 */
public final class StandInServer {
    /**
     * Null until a start succeeds; reset to null after a failed start so the next call tries
     * again.
     */
    private static Process process;

    private StandInServer() {
    }

    /**
     * Returns the server's base URL (http://127.0.0.1:PORT), starting it on the first call.
     */
    public static synchronized String start() {
        if (process == null) {
            try {
                // Surefire sets "basedir" to the project root; otherwise the working directory is used.
                File root = new File(System.getProperty("basedir", System.getProperty("user.dir")));
                // Stderr is appended to the log file, so output from earlier runs is kept.
                process = new ProcessBuilder("node", "stubs/server/server.js", "0")
                        .directory(root)
                        .redirectError(ProcessBuilder.Redirect.appendTo(new File(System.getProperty("java.io.tmpdir"), "bint-stand-in-server.log")))
                        .start();
                // Registered before the first line is read, so the process is destroyed at JVM
                // exit even when the startup check below fails.
                Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
                // The first stdout line is "listening <port>".
                String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
                // A null line means stdout closed, the process having ended before printing.
                if (line == null || !line.startsWith("listening ")) {
                    process.destroy();
                    process = null;
                    throw new IllegalStateException("Stand-in server did not start: " + line);
                }
                System.setProperty("bint.server", "http://127.0.0.1:" + line.substring("listening ".length()).trim());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // Returns the property, so a call made inside via gets the overridden URL, not the
        // original.
        return System.getProperty("bint.server");
    }

    /** Runs the action with the HTTP clients the app makes in it sent to that local port instead of the stand-in. */
    public static void via(int port, Runnable action) {
        String server = start();
        System.setProperty("bint.server", server.replaceFirst(":\\d+$", ":" + port));
        try {
            action.run();
        } finally {
            // Restored in finally, so a throwing action cannot leave the override in place.
            System.setProperty("bint.server", server);
        }
    }

    /** Runs the action with the app's HTTP requests sent to a closed port, as when the network is down. */
    public static void offline(Runnable action) throws IOException {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed at once, so nothing
        // listens there and connections to it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        via(port, action);
    }
}
