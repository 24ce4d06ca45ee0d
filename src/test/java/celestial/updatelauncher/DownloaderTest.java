/*
 * Tests Downloader.download against an in-process HTTP server on a loopback port. The download
 * helper serves one handler at /launcher.zip, downloads into a temporary file and returns its
 * bytes. It stops the server whether or not the download throws. One test cuts the first answer
 * short and expects a resumed request to finish the file; the other sends no length and expects
 * the download to end.
 */
package celestial.updatelauncher;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class DownloaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private byte[] download(HttpHandler handler) throws Exception {
		// Port 0 lets the system pick a free port, which is read back to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/launcher.zip", handler);
		server.start();
		try {
			File output = tmp.newFile();
			Downloader.download(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/launcher.zip"), output);
			return Files.readAllBytes(output.toPath());
		} finally {
			// Stopping in finally frees the port and server threads even when download throws.
			server.stop(0);
		}
	}

	// a request without Range is always cut short: only a resumed download gets the whole file
	@Test(timeout = 30000)
	public void downloadResumesWhereTheCutAnswerStopped() throws Exception {
		final byte[] source = new byte[100000];
		// Seed 1 gives the same 100000 bytes every run, so a failure repeats.
		new Random(1).nextBytes(source);
		assertArrayEquals(source, download(ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			// For "bytes=50000-", removing "bytes=" and "-" leaves "50000"; only an open-ended
			// range parses this way.
			int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=|-", ""));
			ex.getResponseHeaders().add("Accept-Ranges", "bytes");
			ex.getResponseHeaders().add("Last-Modified", "Thu, 17 Dec 2026 00:00:00 GMT");
			if (range != null) {
				ex.getResponseHeaders().add("Content-Range",
						"bytes " + start + "-" + (source.length - 1) + "/" + source.length);
			}
			// The first answer declares 100000 bytes but sends 50000, so the client sees a short
			// body; a resume from 50000 declares and sends 50000.
			ex.sendResponseHeaders(range == null ? 200 : 206, source.length - start);
			OutputStream out = ex.getResponseBody();
			if (range == null) {
				out.write(source, 0, source.length / 2);
				out.flush();
				// the server drops the connection when its handler fails
				throw new IOException("cut short");
			}
			out.write(source, start, source.length - start);
			out.close();
		}));
	}

	// a chunked answer gives no length: a whole download must still end
	@Test(timeout = 10000)
	public void downloadEndsWhenTheServerGivesNoLength() throws Exception {
		final byte[] source = "launcher".getBytes("UTF-8");
		assertArrayEquals(source, download(ex -> {
			// A length of 0 makes the server send a chunked body with no Content-Length; close
			// ends it, and that end is all the client has to stop on.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(source);
			ex.close();
		}));
	}
}
