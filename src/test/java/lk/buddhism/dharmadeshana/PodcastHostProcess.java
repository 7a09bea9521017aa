package lk.buddhism.dharmadeshana;

import java.io.File;
import java.net.CookieHandler;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Starts the podcast host stand-in (stubs/podcast-host) once for the test run, on its default port. A lock file
 * keeps test runs of other checkouts on this machine from sharing one host that serves another folder; it holds the
 * process id of the host that the run holding it started.
 */
final class PodcastHostProcess {

	static final String URL = "http://localhost:8089/";
	private static Process process;
	private static FileLock lock;

	private PodcastHostProcess() {
	}

	static synchronized void start() throws Exception {
		if (process != null) {
			return;
		}
		FileChannel file = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "podcast-host.lock"),
				StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
		lock = file.lock();
		// Holding the lock, a host still listening was left behind by a run that was killed: the one it recorded goes.
		ByteBuffer recorded = ByteBuffer.allocate(32);
		file.read(recorded, 0);
		String pid = new String(recorded.array(), 0, recorded.position(), StandardCharsets.US_ASCII).trim();
		if (listening() && pid.matches("\\d+")) {
			ProcessHandle.of(Long.parseLong(pid)).filter(p -> p.info().commandLine().orElse("").contains("PodcastHost.java"))
					.ifPresent(ProcessHandle::destroy);
		}
		for (int i = 0; i < 100 && listening(); i++) {
			Thread.sleep(100);
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder(java, "stubs/podcast-host/PodcastHost.java", "8089", "stubs/podcast-host/files")
				.inheritIO().start();
		file.truncate(0);
		file.write(ByteBuffer.wrap(Long.toString(process.pid()).getBytes(StandardCharsets.US_ASCII)), 0);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			process.destroy();
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}));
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

	/** Steps of a test that may ask the host. */
	interface Steps {
		void run() throws Exception;
	}

	/** The paths that the app asks the host for while the steps run (its HTTP client consults the cookie handler on each request). */
	static List<String> asked(Steps steps) throws Exception {
		List<String> paths = Collections.synchronizedList(new ArrayList<>());
		CookieHandler.setDefault(new CookieHandler() {
			@Override
			public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
				paths.add(uri.getPath());
				return Collections.emptyMap();
			}

			@Override
			public void put(URI uri, Map<String, List<String>> headers) {
			}
		});
		try {
			steps.run();
		} finally {
			CookieHandler.setDefault(null);
		}
		return paths;
	}
}
