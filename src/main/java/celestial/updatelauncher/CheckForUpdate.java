/*
 * Starts the product by reading configuration, asking the server for the current launcher version
 * and, when the locally recorded version is missing or differs, downloading and unpacking
 * launcher.zip into ./base on a worker thread while a splash panel shows progress. Once the new
 * version is saved to status.properties, or at once when no update is needed, execute loads
 * base/launcher.jar with the jars nested in it and runs its MainRunnable. The static properties,
 * dynamicProperties, online and cleanup fields are shared by these steps, and loadProperties must
 * run before anything reads them.
 */
package celestial.updatelauncher;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.xeustechnologies.jcl.JarClassLoader;

public class CheckForUpdate {
	private static final Logger log = Logger.getLogger(CheckForUpdate.class.getName());
	final static String WINDOWS_PATH = "directory";
	/**
	 * Static configuration, merged from ./config.properties and then base/config.properties.
	 */
	static Properties properties = new Properties();
	/**
	 * Values that persist between runs, such as launcher-version, read from and written back to
	 * base/status.properties.
	 */
	static Properties dynamicProperties = new Properties();
	/**
	 * Root for the status file, the unpacked launcher, the log and the splash images, relative to
	 * the current directory.
	 */
	private static File working = new File("./base");
	public static MyProgress myProgress;
	private static JDialog myProgressDialog;
	/**
	 * Set to false when the version check fails, after which no download is attempted and the
	 * launcher is started with offline forced.
	 */
	static boolean online = true;
	/**
	 * Set by a -cleanup argument and passed on to the launcher as ReleaseManager.cleanall.
	 */
	static boolean cleanup = false;

	/**
	 * ./config.properties must exist or a FileNotFoundException reaches main. Keys in
	 * base/config.properties override it because putAll runs after the first load.
	 */
	private static void loadProperties() throws FileNotFoundException, IOException {
		FileInputStream cin = new FileInputStream("config.properties");
		properties.load(cin);
		cin.close();
		File f = new File(working.getAbsolutePath() + "/config.properties");
		if (f.exists()) {
			Properties p2 = new Properties();
			FileInputStream fin = new FileInputStream(f);
			p2.load(fin);
			fin.close();
			properties.putAll(p2);
		}
		// On Windows only, writability of base is probed by creating and deleting a randomly named
		// file. An IOException shows an error and exits with -1.
		if (System.getProperty("os.name").startsWith("Windows")) {
			try {
				File t1 = new File(working.getAbsolutePath()+"/"+Math.random());
				t1.delete();
				if (!t1.exists()) {
					FileOutputStream out = new FileOutputStream(t1);
					out.write("Whoopie!".getBytes());
					out.close();
				}
				t1.delete();
			} catch (IOException e) {
				JOptionPane.showMessageDialog(
						null,
						"<html>Unable to proceed since<br /><b>"
								+ working.getAbsolutePath()
								+ "</b><br /> is not writable.</html>",
						"Error", JOptionPane.ERROR_MESSAGE);
				System.exit(-1);
			}
		}
		// The status file is optional; without it dynamicProperties stays empty and
		// launcher-version reads as null, which forces a download in main.
		File status = new File(working + "/status.properties");
		if (status.exists()) {
			FileInputStream fin = new FileInputStream(status);
			dynamicProperties.load(fin);
			fin.close();
		}
	}

	/**
	 * Overwrites base/status.properties with every entry in dynamicProperties, under an empty
	 * comment header.
	 */
	public static void saveProperties() throws FileNotFoundException,
	IOException {
		File status = new File(working + "/status.properties");
		FileOutputStream fout = new FileOutputStream(status);
		dynamicProperties.store(fout, "");
		fout.close();
	}

	/**
	 * Hands configuration to the launcher through ReleaseManager.* system properties, then loads
	 * and runs it in the calling thread. That is the worker thread after an update and the main
	 * thread otherwise.
	 */
	private static void execute(boolean forceOffline, boolean cleanAll) {
		log.info("Play");

		// url, name and directory have no default, so each must be set in the configuration;
		// setProperty rejects a null value with an exception that reaches main's catch.
		System.setProperty("ReleaseManager.url",
				properties.getProperty("url"));
		System.setProperty("ReleaseManager.name",
				properties.getProperty("name"));
		System.setProperty("ReleaseManager.directory",
				properties.getProperty("directory"));
		// bits defaults to 32, and the modulus and exponent default to empty strings.
		System.setProperty("ReleaseManager.bits",
				properties.getProperty("bits") == null ? "32"
						: properties.getProperty("bits"));
		System.setProperty("ReleaseManager.public.modulus",
				properties.getProperty("public.modulus") == null ? ""
						: properties.getProperty("public.modulus"));
		System.setProperty("ReleaseManager.public.exponent",
				properties.getProperty("public.exponent") == null ? ""
						: properties.getProperty("public.exponent"));
		System.setProperty("ReleaseManager.offline", forceOffline ? "true"
				: "false");
		System.setProperty("ReleaseManager.base", working.getAbsolutePath()
				+ "/");
		// cleanall is only ever set to true here and is otherwise left as it was.
		if (cleanAll) {
			System.setProperty("ReleaseManager.cleanall", "true");
		}
		
		File launcher = new File(working.getAbsolutePath()+"/launcher.jar");
		JarClassLoader jcl;
		try {
			List<URL> urls = new ArrayList<URL>();
			jcl = new JarClassLoader();
			jcl.add(launcher.toURI().toURL());
			JarFile jf = new JarFile(launcher);
			Enumeration<JarEntry> e = jf.entries();
			urls.add(launcher.toURI().toURL());
			// nested jars inside the launcher jar are added to the class loader as well
			while (e.hasMoreElements()) {
				JarEntry je = e.nextElement();
				if (je.getName().endsWith(".jar")) {
					// Each nested entry is read through a jar: URL of the form
					// jar:file:/abs/launcher.jar!/lib/x.jar and its bytes are added to the loader.
					URL url = new URL("jar:file:"+launcher.getAbsolutePath()+"!/"+je.getName());
					InputStream in = url.openStream();
					jcl.add(in);
					in.close();
					urls.add(url);
				}
			}
			jf.close();
			// The class is initialised in the custom loader and must implement Runnable;
			// asSubclass throws otherwise.
			Class<? extends Runnable> mClass = Class.forName("celestial.launcher.MainRunnable", true, jcl).asSubclass(Runnable.class);
			Constructor<? extends Runnable> c = mClass.getConstructor();
			Runnable m = c.newInstance();
			m.run();
		} catch (Throwable e) {
			log.log(Level.SEVERE, e.getMessage(), e);
			JOptionPane.showMessageDialog(null, ""+e.getMessage(), "Error!", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
	}

	/**
	 * Returns the whole body as one string, or null on a non-200 reply when fallback is true. With
	 * fallback false a non-200 reply shows an error and exits with -1.
	 */
	private static String loadUrl(String url, boolean fallback)
			throws IOException {
		// The current time in the query string makes each request URL unique, which avoids cached
		// replies.
		HttpURLConnection conx = (HttpURLConnection) new URL(url + "?test="
				+ System.currentTimeMillis()).openConnection();
		conx.connect();
		if (conx.getResponseCode() != 200) {
			if (fallback) {
				return null;
			}
			JOptionPane.showMessageDialog(
					null,
					"<html><h2>Server returned "
							+ conx.getResponseCode()
							+ "</h2><br />When requesting from the url<br /></i>"
							+ url
							+ "</i><br />we recieved an error code.<br /><br /><b>Please contact your vendor for support</html>",
					"Error", JOptionPane.ERROR_MESSAGE);
			System.exit(-1);
		}
		// read the response lines into a single string
		Scanner s = new Scanner(conx.getInputStream());
		// nextLine drops line terminators, so a body of 1.2 followed by a newline becomes 1.2,
		// keeping the version comparison in main exact.
		StringBuffer buf = new StringBuffer();
		while (s.hasNext()) {
			buf.append(s.nextLine());
		}
		s.close();
		return buf.toString();
	}

	/**
	 * Extracts every entry of the zip file under folder. An entry that resolves outside it aborts
	 * the whole extraction with an IOException, which the download loop in main treats as a failed
	 * round.
	 */
	public static void unZipIt(File file, String folder) throws IOException {
		log.log(Level.FINE, "Unzipping "+file);
		byte[] buffer = new byte[16 * 1024];
		File f = new File(folder);
		if (!f.exists()) {
			// mkdir creates only the last path level; the parent of folder must already exist.
			f.mkdir();
		}

		String basePath = f.getCanonicalPath();
		// The trailing separator keeps a sibling such as /a/base2/x from passing as inside
		// /a/base.
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

		ZipInputStream zis = new ZipInputStream(new FileInputStream(file));
		ZipEntry ze = zis.getNextEntry();
		while (ze != null) {
			String fileName = ze.getName();
			File newFile = new File(folder + File.separator + fileName);
			String entryPath = newFile.getCanonicalPath();
			// Canonical paths resolve .. segments, so an entry named ../x is rejected here before
			// any file is written.
			if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)) {
				zis.close();
				throw new IOException("Zip entry is outside of the target folder: " + fileName);
			}

			// create all non existing folders
			// else you will hit FileNotFoundException for compressed folder
			new File(newFile.getParent()).mkdirs();
			// Directory entries write nothing; their folders appear through the mkdirs above as
			// files inside them are extracted.
			if (!ze.isDirectory()) {
				FileOutputStream fos = new FileOutputStream(newFile);
				int len;
				while ((len = zis.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}
				fos.close();
			}
			ze = zis.getNextEntry();
		}
		zis.closeEntry();
		zis.close();
	}

	/**
	 * Errors not handled inside the steps are logged and shown, and main returns without starting
	 * the launcher.
	 */
	public static void main(String[] args) {
		try {
			for (String a : args) {
				if ("-cleanup".equalsIgnoreCase(a))
					cleanup = true;
			}
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

			loadProperties();

			JPanel panel = new JPanel(new BorderLayout());
			myProgress = new MyProgress();
			panel.add(myProgress);
			myProgressDialog = new JDialog((JFrame) null, "Updating Launcher");
			myProgressDialog.getContentPane().add(panel);
			myProgressDialog.setUndecorated(true);
			myProgressDialog.setSize(myProgress.getWidth(), myProgress.getHeight());
			myProgressDialog.setLocationRelativeTo(null);
			// The splash is shown non-modal first so it stays visible during the version check.
			myProgressDialog.setVisible(true);
			// All celestial loggers also append to base/clog.txt; a failure to open it is only
			// logged.
			try {
				FileHandler handler = new FileHandler(working.getAbsolutePath()
						+ "/clog.txt", true);
				handler.setFormatter(new SimpleFormatter());
				Logger.getLogger("celestial").setLevel(Level.ALL);
				Logger.getLogger("celestial").addHandler(handler);
			} catch (Exception e) {
				log.log(Level.SEVERE, e.getMessage(), e);
			}
			String launcherVersion = dynamicProperties
					.getProperty("launcher-version");
			String serverVersion = null;
			if (online) {
				try {
					serverVersion = loadUrl(properties.getProperty("url") + "/launcher/launcher.version", true);
					// A reply longer than 20 characters is not taken as a version string and
					// switches to offline mode, as do a non-200 reply and an exception.
					if (serverVersion == null || serverVersion.length() > 20) {
						online = false;
					}
				} catch (Exception e) {
					online = false;
				}
			}
			final String finalServerVersion = serverVersion;
			// A download is needed when no version is recorded, or when online and the recorded
			// version differs from the server's.
			if (launcherVersion == null || (online && !launcherVersion.equals(serverVersion))) {
				// Offline without any recorded version there is no launcher to run, so the program
				// exits with -1.
				if (!online && launcherVersion == null) {
					JOptionPane
					.showMessageDialog(
							null,
							"Need to be online to complete the instalation of your product.",
							"Launcher not found!",
							JOptionPane.ERROR_MESSAGE);
					System.exit(-1);
				} else {
					myProgress.setState(State.Application);
					new Thread() {
						public void run() {
							try {
								File temp = new File(working.getAbsolutePath()
										+ "/temp/launcher.zip");
								temp.getParentFile().mkdirs();
								boolean unzipped = false;
								// Up to five download and unzip rounds. Downloader.download
								// reports no failure, so a bad archive only shows up as an unzip
								// exception, which triggers the next round.
								for (int i = 0; i < 5 && !unzipped; i++) {
									Downloader.download(
											new URL(
													properties.getProperty("url") + "/launcher/launcher.zip"
													), temp, myProgress);
									try {
										unZipIt(temp, working
												.getAbsolutePath());
										unzipped = true;
									} catch (IOException ex) {
										log.log(Level.WARNING, "Can't unzip trying to download again "+ex.getMessage(), ex);
									}
								}
								// The temporary zip is removed whether or not extraction
								// succeeded.
								temp.delete();
								if (!unzipped) {
									throw new Exception("Could not download and unzip launcher.");

								}
								// The version is saved only after a successful unzip, so an update
								// that fails is attempted again on the next run.
								dynamicProperties.setProperty(
										"launcher-version", finalServerVersion);
								saveProperties();
								myProgress.setState(CheckForUpdate.State.Base);
								// offline is forced only if the version check had failed; an
								// online run reaching here passes false.
								execute(!online, cleanup);
							} catch (Exception e) {
								JOptionPane
								.showMessageDialog(
										null,
										e.getMessage(),
										"Unable to download new launcher.",
										JOptionPane.ERROR_MESSAGE);
								log
										.log(Level.SEVERE, e.getMessage(),
												e);
								System.exit(0);
							}
						}
					}.start();
					// The worker thread carries on independently while the dialog is shown again
					// as modal.
					myProgressDialog.setModal(true);
					myProgressDialog.setVisible(true);
				}
			} else {
				// No update needed: the recorded launcher runs at once, offline if the check
				// failed.
				execute(!online, cleanup);
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, e.getMessage(), e);
			JOptionPane.showMessageDialog(null, e.getMessage(), "Error!",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Splash panel that reveals a finished image over a base image from left to right as progress
	 * goes from 0 to 1. The pair of images depends on the current State.
	 */
	public static class MyProgress extends JPanel implements Downloader.ProgressListener {
		private static final long serialVersionUID = 1L;
		private State state = State.Base;
		private float position;
		private BufferedImage base;
		private BufferedImage appbase;
		private BufferedImage appdone;
		private BufferedImage imgbase;
		private BufferedImage imgdone;

		/**
		 * Per-state first and last pixel column where the base and finished images differ, so
		 * progress spans only the part that changes.
		 */
		Map<State, Integer> stateStartPos = new HashMap<State, Integer>();
		Map<State, Integer> stateEndPos = new HashMap<State, Integer>();

		/**
		 * Base uses the full splash width as its range, while Image and Application ranges come
		 * from comparing their image pairs.
		 */
		public MyProgress() {
			try {
				base = getStateImage("splash.png");
				appbase = getStateImage("applicationbase.png");
				appdone = getStateImage("applicationdone.png");

				imgbase = getStateImage("imgbase.png");
				imgdone = getStateImage("imgdone.png");
			} catch (IOException e) {
				log.log(Level.SEVERE, e.getMessage(), e);
			}
			stateStartPos.put(State.Base, 0);
			stateEndPos.put(State.Base, base.getWidth());
			calcStartEnd(State.Image, imgbase, imgdone);
			calcStartEnd(State.Application, appbase, appdone);
		}

		/**
		 * Width and height report the splash image size, which main uses to size the undecorated
		 * dialog.
		 */
		@Override
		public int getWidth() {
			return base.getWidth();
		}

		@Override
		public int getHeight() {
			return base.getHeight();
		}

		/**
		 * Prefers ./base/splash/<name> from disk. When that file is missing or unreadable, it
		 * falls back to splash/<name> on the context class loader's classpath.
		 */
		private BufferedImage getStateImage(String name) throws IOException {
			BufferedImage img = null;
			File imgFile = new File("./base/splash/" + name);
			if (imgFile.exists()) {
				try {
					img = javax.imageio.ImageIO.read(imgFile);
				} catch (IOException e) {
					log.log(Level.WARNING, e.getMessage(), e);
					img = null;
				}
			}
			if (img == null) {
				img = javax.imageio.ImageIO.read(Thread.currentThread()
						.getContextClassLoader().getResource("splash/" + name));
			}
			return img;
		}

		// finds the first and last columns where the two images differ
		private void calcStartEnd(State state, BufferedImage base,
				BufferedImage fin) {
			// Only the shared width and height are compared. When no column differs, the range
			// stays from 0 to width-1.
			int width = Math.min(base.getWidth(), fin.getWidth());
			stateStartPos.put(state, 0);
			for (int i = 0; i < width; i++) {
				boolean startFound = false;
				for (int j = 0; j < base.getHeight() && j < fin.getHeight()
				&& !startFound; j++) {
					if (base.getRGB(i, j) != fin.getRGB(i, j)) {
						startFound = true;
					}
				}
				if (startFound) {
					stateStartPos.put(state, i);
					break;
				}
			}

			stateEndPos.put(state, width - 1);
			for (int i = width - 1; i >= 0; i--) {
				boolean endFound = false;
				for (int j = 0; j < base.getHeight() && j < fin.getHeight()
				&& !endFound; j++) {
					if (base.getRGB(i, j) != fin.getRGB(i, j)) {
						endFound = true;
					}
				}
				if (endFound) {
					stateEndPos.put(state, i);
					break;
				}
			}
		}

		/**
		 * State and position are applied on the Swing event thread, so the download thread may
		 * call this. Every state change restarts the position at 0.
		 */
		public void setState(final State state) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					MyProgress.this.state = state;
					position = 0;
					MyProgress.this.repaint();
				}
			});

		}

		/**
		 * Converts a count to a fraction, for example 50 of 200 gives 0.25.
		 */
		public void setPosition(int position, int end) {
			setPosition((float) position / end);
		}

		@Override
		public void setPosition(final float position) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					MyProgress.this.position = position;
					MyProgress.this.repaint();
				}
			});
		}

		@Override
		public void paint(Graphics g) {
			switch (state) {
			case Base:
				draw((Graphics2D) g, base, base, 0);
				break;
			case Application:
				draw((Graphics2D) g, appbase, appdone, position);
				break;
			case Image:
				draw((Graphics2D) g, imgbase, imgdone, position);
			default:
				break;
			}
		}

		/**
		 * Below 1, the base image is drawn and the finished image is copied over columns 0 to tp.
		 * With start 40, end 359 and position 0.5, tp = (int)(0.5*319)+40 = 199. At exactly 1 the
		 * finished image is drawn whole.
		 */
		private void draw(Graphics2D g2, Image base, Image fin, float position) {

			int startPos = stateStartPos.get(state);
			int endPos = stateEndPos.get(state);
			if (position < 1.0f) {
				g2.drawImage(base, 0, 0, base.getWidth(null),
						base.getHeight(null), null);
				int tp = (int) (position * (endPos - startPos)) + startPos;
				if (tp > startPos) {
					g2.drawImage(fin, 0, 0, tp, base.getHeight(null), 0, 0,
							tp, base.getHeight(null), null);
				}
			} else if (position == 1.0f) {
				g2.drawImage(fin, 0, 0, base.getWidth(null),
						base.getHeight(null), null);
			}
		}

		/**
		 * Hides the splash dialog held in the outer class's static field.
		 */
		public void done() {
			myProgressDialog.setVisible(false);
		}
	}

	public enum State {
		Base, Image, Application
	}
}
