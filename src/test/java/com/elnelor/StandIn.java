package com.elnelor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The sync server stand-in (stubs/SyncServer.java) run for a test class on a free loopback port, with its own store. */
public class StandIn {
	public final Process process;
	public final String port;
	public final File store;

	public StandIn() throws Exception {
		// Each instance gets its own store folder, so tests never see files written for another
		// server.
		store = Files.createTempDirectory("store").toFile();
		// Port "0" lets the server choose a free port. Error output is merged in so a failure
		// message also arrives as the first line.
		process = new ProcessBuilder("java", "stubs/SyncServer.java", "0", "stubs/server", store.getPath()).redirectErrorStream(true).start();
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		// The daemon thread keeps draining output so the child never blocks on a full pipe and
		// never keeps the JVM alive.
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = r.readLine()) != null; ) lines.add(line);
			} catch (Exception e) { }
		});
		reader.setDaemon(true);
		reader.start();
		// If nothing arrives within 60 s, first is null; String.valueOf makes that "null", which
		// fails the match.
		String first = lines.poll(60, TimeUnit.SECONDS);
		Matcher m = Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(String.valueOf(first));
		if (!m.find()) throw new IllegalStateException("stand-in said " + first);
		port = m.group(1);
	}
}
