/*
 * Downloads a URL into a file with retries, resuming partway when the server supports byte ranges,
 * and reports progress as a fraction to an optional ProgressListener. Failures are logged and
 * retried rather than thrown, so callers must check the resulting file themselves.
 */
package celestial.updatelauncher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Downloader {
	private static final Logger log = Logger.getLogger(Downloader.class.getName());

	/**
	 * Receives the fraction of bytes written so far against the length reported by the first
	 * reply.
	 */
	public interface ProgressListener {
		public void setPosition(float pos);
	}

	public static void download(URL url, File output) {
		download(url, output, null);
	}

	public static void download(URL url, File output, ProgressListener progress) {
		String ts = null;
		long breakPoint = 0;
		RandomAccessFile fos = null;
		InputStream in = null;
		// Retry limit for the loop; failed attempts are spaced one second apart.
		int attempts = 50;
		long length = 0;
		int lastSuccesfullAttempt = 0;
		// retry, resuming from the last position when the server supports ranges
		for (int i = 0; i < attempts; i++) {
			try {
				// From the second attempt on, an attempt counter in the query string and no-cache
				// headers keep caches from answering.
				URL uc = new URL(url.toString() +
						( i + lastSuccesfullAttempt > 0 ? "?attempt="
								+ (i + lastSuccesfullAttempt) : "" ));
				HttpURLConnection con = (HttpURLConnection)uc.openConnection();
				if (i + lastSuccesfullAttempt > 0) {
					con.addRequestProperty("Cache-Control", "no-cache");
					con.addRequestProperty("Pragma", "no-cache");
				}

				// ts is set only when an earlier reply advertised byte ranges and carried
				// Last-Modified. From then on each retry asks for a range starting 4096 bytes
				// before the last written position, clamped at 0.
				if (ts != null) {
					breakPoint = breakPoint - 4096;
					if (breakPoint < 0) {
						breakPoint = 0;
					}
					con.setRequestProperty("Range", "bytes=" + breakPoint + "-");
				} else {
					breakPoint = 0;
					// Reading a header connects implicitly, so range support is only detected here
					// and used from the next attempt.
					if ("bytes".equals(con.getHeaderField("Accept-Ranges"))) {
						ts = con.getHeaderField("Last-Modified");
					}
				}
				con.connect();
				String ctr = con.getHeaderField("Content-Range");
				if (ctr != null) {
					if (!ctr.startsWith("bytes") || ctr.indexOf("-") == -1) {
						ts = null;
						throw new IOException("Did not understand header response '" + ctr + "'");
					}
					try {
						// The start offset is parsed from after "bytes ", so bytes 4096-9999/10000
						// resumes writing at 4096. A reply without Content-Range restarts from 0.
						breakPoint = Long.parseLong(ctr.substring(6, ctr.indexOf("-")));
					} catch (NumberFormatException nfe) {
						ts = null;
						throw new IOException("Did not understand header response '" + ctr + "'");
					}
				}else{
					breakPoint = 0;
				}
				// The total length is taken only from the first reply that reports one. Later
				// partial replies report only their own part.
				if (length == 0)
					length = con.getContentLengthLong();
				in = new BufferedInputStream(con.getInputStream());
				byte[] data = new byte[4096];
				int count;
				// Truncating to breakPoint discards anything written after the resume point, so
				// the resent bytes overwrite cleanly.
				fos = new RandomAccessFile(output, "rw");
				fos.setLength(breakPoint);
				fos.seek(breakPoint);

				long bytesDownloaded = breakPoint;
				while ((count = in.read(data, 0, data.length)) != -1) {
					fos.write(data, 0, count);
					bytesDownloaded += count;
					breakPoint += count;
					if (progress != null) {
						progress.setPosition((float)breakPoint / length);
					}
				}
				in.close();
				fos.close();
				fos = null;
				// A negative length means the server gave none, and the size check is then
				// skipped.
				if (length >= 0 && bytesDownloaded != length) {
					throw new IOException("File download was incomplete");
				}
				return;
			} catch (Exception e) {
				log.log(Level.WARNING, "Failed to download attempt (" + (i + 1)
						+ ") " + e.getMessage(), e);
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ioe) {
						log.log(Level.WARNING,
								"Failed to download attempt (" + (i + 1) + ") "
										+ ioe.getMessage(), ioe);
					}
					fos = null;
				}
				// When the last permitted attempt fails, the limit doubles instead of sleeping, so
				// the loop keeps retrying.
				if (i == attempts - 1) {
					attempts = attempts * 2;
				} else {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
					}
				}
			} finally {
				// Closes the file and stream on every path, including a successful return.
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ioe) {
						log.log(Level.WARNING,
								"Failed to download attempt (" + (i + 1) + ") "
										+ ioe.getMessage(), ioe);
					}
					fos = null;
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException ioe) {
						log.log(Level.WARNING,
								"Failed to download attempt (" + (i + 1) + ") "
										+ ioe.getMessage(), ioe);
					}
					in = null;
				}
			}
		}
	}
}
