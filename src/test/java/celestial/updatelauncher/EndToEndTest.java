/*
 * Runs CheckForUpdate.main in a separate JVM inside a temporary install folder, against a local
 * HTTP server. The server answers launcher.version and launcher.zip. The launched MainRunnable
 * prints its ReleaseManager.* properties, which start captures as the child's output.
 * installedVersion reads the result from base/status.properties. The runs must happen in order: a
 * first install, a -cleanup run, an update after the served version is raised, and finally a run
 * with the server stopped.
 */
package celestial.updatelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

// starts the program as its users do, against a local update server serving the stand-in launcher
public class EndToEndTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A one-element array lets the handler lambda read a value the test changes later; each
	 * request reads version[0] again.
	 */
	private final String[] version = { "1" };
	/**
	 * Handlers run on server threads, so the fetch count is atomic.
	 */
	private final AtomicInteger zipFetches = new AtomicInteger();
	private File dir;

	/**
	 * Used twice: the inner archive is launcher.jar holding MainRunnable.class, the outer one is
	 * launcher.zip holding that jar.
	 */
	private static byte[] pack(String name, byte[] content) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(new ZipEntry(name));
			out.write(content);
		}
		return bytes.toByteArray();
	}

	private static void answer(HttpExchange ex, byte[] body) throws IOException {
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private String start(String... args) throws Exception {
		List<String> classPath = new ArrayList<String>();
		// Dropping the test-classes entries gives the child the program's classes and libraries
		// without the test classes.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (!entry.endsWith("test-classes")) {
				classPath.add(entry);
			}
		}
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				String.join(File.pathSeparator, classPath), CheckForUpdate.class.getName()));
		cmd.addAll(Arrays.asList(args));
		File log = new File(dir, "out.txt");
		// The child runs in dir, where config.properties and base are written, and its output and
		// errors go together into out.txt.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		// A child still running after 60 seconds is killed, and the assertion fails with whatever
		// it had printed.
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		if (!ended) {
			p.destroyForcibly();
		}
		String out = new String(Files.readAllBytes(log.toPath()));
		assertTrue("the program did not end: " + out, ended);
		return out;
	}

	private String installedVersion() throws IOException {
		Properties status = new Properties();
		try (FileInputStream in = new FileInputStream(new File(dir, "base/status.properties"))) {
			status.load(in);
		}
		return status.getProperty("launcher-version");
	}

	@Test
	public void installsUpdatesAndStartsTheLauncherOnlineAndOffline() throws Exception {
		File classes = tmp.newFolder("stub");
		// The compiler returns 0 on success; MainRunnable.java is found relative to the test's
		// working directory and compiled against the program's own classes.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
				new File(CheckForUpdate.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
				"-d", classes.getPath(), "stubs/launcher/celestial/launcher/MainRunnable.java"));
		final byte[] zip = pack("launcher.jar", pack("celestial/launcher/MainRunnable.class",
				Files.readAllBytes(new File(classes, "celestial/launcher/MainRunnable.class").toPath())));

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/launcher/launcher.version", ex -> answer(ex, version[0].getBytes("UTF-8")));
		server.createContext("/launcher/launcher.zip", ex -> {
			zipFetches.incrementAndGet();
			answer(ex, zip);
		});
		server.start();
		dir = tmp.newFolder("install");
		new File(dir, "base").mkdir();
		// Points the program at the local server, with a name and a directory.
		Files.write(new File(dir, "config.properties").toPath(), ("url=http://127.0.0.1:"
				+ server.getAddress().getPort() + "\nname=Celestial\ndirectory=celestial\n").getBytes("UTF-8"));
		try {
			String out = start();
			// The first run is online, installs version 1 and fetches the zip once.
			assertTrue(out, out.contains("ReleaseManager.offline=false"));
			assertEquals("1", installedVersion());
			assertEquals(1, zipFetches.get());

			out = start("-cleanup");
			assertTrue(out, out.contains("ReleaseManager.cleanall=true"));
			// The served version is still 1, so the cleanup run must not fetch the zip again.
			assertEquals(1, zipFetches.get());

			// Raising the served version makes the next run fetch the zip a second time and record
			// version 2.
			version[0] = "2";
			out = start();
			assertEquals(2, zipFetches.get());
			assertEquals("2", installedVersion());
		} finally {
			server.stop(0);
		}
		// With the server stopped, the program must still start the installed launcher, now marked
		// offline.
		String out = start();
		assertTrue(out, out.contains("ReleaseManager.offline=true"));
	}
}
