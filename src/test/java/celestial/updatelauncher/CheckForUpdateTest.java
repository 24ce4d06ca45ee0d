/*
 * Tests two parts of CheckForUpdate: zip extraction and the progress bar's painting. unZipIt gets
 * small archives built on the spot by zip. They cover nested paths, a folder entry, and an entry
 * that climbs out of the target, which must throw IOException. MyProgress is painted into an
 * image, and two of its pixels are compared with the splash images.
 */
package celestial.updatelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheckForUpdateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// entries named "x/" are folders, the others files holding their own name
	private File zip(String... names) throws IOException {
		// Each call gets a fresh temporary file, so every archive stands alone; closing the stream
		// writes the zip's central directory, without which it could not be read back.
		File zip = tmp.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : names) {
				out.putNextEntry(new ZipEntry(name));
				// Giving each file its own name as content lets read tell which entry was written
				// to which path.
				if (!name.endsWith("/")) {
					out.write(name.getBytes("UTF-8"));
				}
			}
		}
		return zip;
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void unZipItWritesUnderTheFolderAndRefusesEntriesOutsideIt() throws Exception {
		File folder = tmp.newFolder("base");
		// No folder entries come before "a/b/c.txt", so unZipIt has to create base/a/b itself.
		CheckForUpdate.unZipIt(zip("a/b/c.txt"), folder.getPath());
		assertEquals("a/b/c.txt", read(new File(folder, "a/b/c.txt")));

		// ZipOutputStream gives sizes after the data, so ZipInputStream reports -1 for folders too
		CheckForUpdate.unZipIt(zip("lib/", "lib/a.txt", "top.txt"), folder.getPath());
		assertEquals("lib/a.txt", read(new File(folder, "lib/a.txt")));
		assertEquals("top.txt", read(new File(folder, "top.txt")));

		try {
			// "../x" points one level above base, at tmp's root.
			CheckForUpdate.unZipIt(zip("../x"), folder.getPath());
			fail("an entry outside the folder was accepted");
		} catch (IOException expected) {
			// Even though the call failed, nothing may have been written at the path the entry
			// pointed to.
			assertFalse(new File(tmp.getRoot(), "x").exists());
		}
	}

	@Test
	public void myProgressPaintsTheDonePartLeftOfThePosition() throws Exception {
		CheckForUpdate.MyProgress progress = new CheckForUpdate.MyProgress();
		progress.setState(CheckForUpdate.State.Application);
		progress.setPosition(0.5f);
		// An empty task run with invokeAndWait returns only after the event thread has handled
		// everything queued before it, so painting sees the new state and position.
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
			}
		});
		BufferedImage shown = new BufferedImage(progress.getWidth(), progress.getHeight(), BufferedImage.TYPE_INT_RGB);
		progress.paint(shown.getGraphics());
		int done = ImageIO.read(getClass().getResource("/splash/applicationdone.png")).getRGB(0, 0);
		int base = ImageIO.read(getClass().getResource("/splash/applicationbase.png")).getRGB(0, 0);
		int y = shown.getHeight() / 2;
		// At position 0.5, a quarter of the width lies left of the split and must show the done
		// colour; three quarters lies right of it and must show the base colour.
		assertEquals(done, shown.getRGB(shown.getWidth() / 4, y));
		assertEquals(base, shown.getRGB(shown.getWidth() * 3 / 4, y));
	}
}
