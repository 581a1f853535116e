/*
 * Runs the app from the splash to the first screen it opens and records that screen. After
 * launching the started intent, it drains the looper, sleeps a real second for background work,
 * and drains again, so late loads appear. It then prints the screen's texts and draws the decor
 * view into a PNG. The NATIVE graphics mode makes drawing produce real pixels, and the qualifiers
 * give the window a fixed 360 by 640 dp size.
 */
package biz.welnorix.jecoguides;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import biz.welnorix.jecoguides.ui.SplashActivity;

/**
 * The start: launches the app as a phone would (Robolectric is the Android host), follows the
 * splash to the screen it opens, prints that screen's texts and writes its picture under target/.
 * Run by name: mvn -q test -Dtest=StartApp (add -Dapp.build=g380 for the stand-alone build).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		Screens.startPhone();
		Robolectric.buildActivity(SplashActivity.class).setup();
		Activity screen = Screens.launch(Screens.started());
		Screens.waitUntil(() -> true);
		Thread.sleep(1000);
		Screens.waitUntil(() -> true);

		View root = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		System.out.print(Screens.texts(root));
		// The bitmap has the laid-out size of the decor view; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The file is named by package, so builds with different package names write different
		// pictures. The path is relative to the working directory.
		File png = new File("target/start-" + screen.getPackageName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getPath());
	}
}
