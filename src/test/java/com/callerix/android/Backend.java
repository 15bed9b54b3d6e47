/*
 * Starts the backend script under stubs/server from a seed file as a child process, and stops it
 * again. start and stop are synchronized and share the one static process, so at most one server
 * runs at a time.
 */
package com.callerix.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Runs the stand-in backend (stubs/server) from a seed file, on this machine's ports 80 and 443. */
public class Backend {
    static final String SAMPLE_SEED = "stubs/server/seed/seed.json";
    static Process process;

    public static synchronized void start(String seed) throws Exception {
        // Restarting is allowed because any server already running is stopped first.
        stop();
        ProcessBuilder builder = new ProcessBuilder("bash", "stubs/server/start.sh", new File(seed).getAbsolutePath())
                .redirectErrorStream(true);
        if (System.getProperty("stub.out") != null) builder.environment().put("STUB_OUT", System.getProperty("stub.out"));
        process = builder.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder said = new StringBuilder();
        for (String line; (line = out.readLine()) != null; ) {
            if (line.contains("stub server ready")) {
                // Once the ready line appears, a daemon thread keeps reading the merged output so
                // the server never blocks on a full pipe.
                Thread drain = new Thread(() -> {
                    try {
                        while (out.readLine() != null) { }
                    } catch (Exception ignored) {
                    }
                }, "backend output");
                drain.setDaemon(true);
                drain.start();
                return;
            }
            said.append(line).append('\n');
        }
        // The output ended before the ready line, so the script exited; everything it printed goes
        // into the error.
        throw new IllegalStateException("the stand-in backend did not start:\n" + said);
    }

    public static synchronized void stop() throws InterruptedException {
        if (process == null) return;
        // Child processes are destroyed before the bash process itself, since they could outlive
        // it.
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
        process.waitFor();
        process = null;
    }
}
