/*
 * Checks, through a SplashActivity that is built but not started, how bundled archive names split
 * into a language code and a version number, and how a list of server versions divides into
 * updates for installed languages and downloads of new ones. The second test depends on the
 * installed versions JecoApp holds. It checks the split with nothing installed, then adds an
 * Italian and an English version through JecoApp.addVersion and checks the same server list again.
 */
package biz.welnorix.jecoguides.ui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.models.Version;

/**
 * The rules the stand-alone start rests on: bundled archive names read as language and version,
 * and which server versions update an installed language or add a new one.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashRulesTest {

	/**
	 * Built with get() alone, so no lifecycle callback runs; the tests call its rule methods
	 * directly.
	 */
	private final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();

	/**
	 * Renders each version as its language followed by its id, e.g. it and 3802 give it3802, so a
	 * whole result list compares as one ordered string.
	 */
	private static String ids(List<Version> versions) {
		List<String> out = new ArrayList<String>();
		for (Version v : versions)
			out.add(v.getLanguage() + v.getId());
		return out.toString();
	}

	@Test
	public void archiveNamesReadAsLanguageAndVersion() {
		assertEquals("it", splash.getFileDestinationLanguage("it3801.zip"));
		assertEquals("3801", splash.getFileDestinationVersion("it3801.zip"));
		assertEquals("en", splash.getFileDestinationLanguage("en12.zip"));
		assertEquals("12", splash.getFileDestinationVersion("en12.zip"));
	}

	@Test
	public void newerVersionsUpdateAndNewLanguagesDownload() {
		List<Version> server = Arrays.asList(new Version(3800, 380, "it"), new Version(3802, 380, "it"),
				new Version(3803, 380, "en"), new Version(3900, 380, "de"));
		// nothing installed: nothing to update, every version to download
		assertEquals("[]", ids(splash.checkVersionToUpdate(server)));
		// The download list keeps the server's order.
		assertEquals("[it3800, it3802, en3803, de3900]", ids(splash.checkVersionToDownload(server)));

		// Installed it3801 sits between server it3800 (lower) and it3802 (higher), so only it3802
		// updates; en3803 equals the installed id and does not.
		JecoApp.addVersion(new Version(3801, 380, "it"));
		JecoApp.addVersion(new Version(3803, 380, "en"));
		// only a higher id in the same language updates; an installed language is not downloaded again
		assertEquals("[it3802]", ids(splash.checkVersionToUpdate(server)));
		assertEquals("[de3900]", ids(splash.checkVersionToDownload(server)));
	}
}
