/*
 * Stand-in for the launched launcher (base/launcher.jar), which is outside this program.
 * It prints the ReleaseManager.* settings that CheckForUpdate.execute hands on, hides the
 * splash and ends the program, as the real launcher does when it is done.
 */
package celestial.launcher;

import celestial.updatelauncher.CheckForUpdate;

public class MainRunnable implements Runnable {
	private static final String[] KEYS = { "url", "name", "directory", "bits", "public.modulus",
			"public.exponent", "offline", "base", "cleanall" };

	@Override
	public void run() {
		for (String key : KEYS) {
			System.out.println("ReleaseManager." + key + "=" + System.getProperty("ReleaseManager." + key));
		}
		CheckForUpdate.myProgress.done();
		System.exit(0);
	}
}
