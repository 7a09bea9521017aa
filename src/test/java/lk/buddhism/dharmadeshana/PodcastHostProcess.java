package lk.buddhism.dharmadeshana;

import java.io.File;
import java.net.Socket;

/** Starts the podcast host stand-in (stubs/podcast-host) once for the test run, on its default port. */
final class PodcastHostProcess {

	static final String URL = "http://localhost:8089/";
	private static Process process;

	private PodcastHostProcess() {
	}

	static synchronized void start() throws Exception {
		if (process != null || listening()) {
			return;
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder(java, "stubs/podcast-host/PodcastHost.java", "8089", "stubs/podcast-host/files")
				.inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		for (int i = 0; i < 200 && !listening(); i++) {
			Thread.sleep(100);
		}
	}

	private static boolean listening() {
		try (Socket socket = new Socket("localhost", 8089)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
