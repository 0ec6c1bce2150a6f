/*
 * Starts GameServer.java as a separate java process and copies each of its output lines into a
 * shared list on a daemon thread. The constructor blocks until a line containing "listening"
 * appears. output joins the lines under the list's lock, and stop destroys the process and waits
 * for it to end.
 */
package com.tordavik.bombcatcherlite;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** Runs the game server stand-in (stubs/server/GameServer.java) in its own JVM and keeps its output. */
public final class StandIn {

	private final Process process;
	private final List<String> lines = new ArrayList<String>();

	public StandIn() throws Exception {
		// java.home points at the running JVM, so the server runs on the same Java.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Standard error is merged into standard output, so error messages also reach output.
		process = new ProcessBuilder(java, "stubs/server/GameServer.java").redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					// Same lock as output, since this thread appends while test threads read.
					synchronized (lines) {
						lines.add(line);
					}
				}
			} catch (Exception e) {
				// the process ended
			}
		});
		// A daemon thread cannot keep the JVM alive after the tests end.
		reader.setDaemon(true);
		reader.start();
		// Sixty-second deadline; the loop also fails early if the process has already exited.
		long end = System.nanoTime() + 60_000_000_000L;
		while (!output().contains("listening")) {
			if (!process.isAlive() || System.nanoTime() > end) {
				throw new IllegalStateException("stand-in did not start: " + output());
			}
			Thread.sleep(20);
		}
	}

	public String output() {
		synchronized (lines) {
			return String.join("\n", lines);
		}
	}

	public void stop() throws Exception {
		process.destroy();
		// Waiting ensures the process has exited before the next test starts its own.
		process.waitFor();
	}
}
