package com.zenbetro.mp3;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the screen that the system property "screen" names, as the
 * launcher does, with the host's stand-ins running; writes a PNG of its window to the file that
 * "png" names (target/SCREEN.png when not given) and prints the texts it shows. Its name keeps it
 * out of the test run; run it with -Dtest=ScreenStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ScreenStart {

	@Test
	public void start() throws Exception {
		// The PNG name follows the screen name, so with neither property set the file is
		// target/Audio70977.png.
		String screen = System.getProperty("screen", "Audio70977");
		File png = new File(System.getProperty("png", "target/" + screen + ".png"));

		try (ScreenHost host = new ScreenHost()) {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(host.app.getPackageName());
			// Lists each launcher activity of the app by the part of its class name after the last
			// dot (a.b.Main gives Main) and by its label.
			for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
				System.out.println("launcher entry: " + entry.activityInfo.name.replaceAll(".*\\.", "")
					+ " \"" + entry.loadLabel(host.app.getPackageManager()) + "\"");
			}

			Activity activity = host.launch(screen).get();
			View window = activity.getWindow().getDecorView();
			// createBitmap throws when the width or height is zero, as it is if the window was
			// never laid out.
			Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(bitmap));
			// getAbsoluteFile gives a bare name such as "x.png" a parent to create; the relative
			// File alone has a null parent.
			png.getAbsoluteFile().getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}

			System.out.println(screen + " window " + window.getWidth() + "x" + window.getHeight()
				+ " written to " + png.getAbsolutePath());
			printTexts(window);
		}
	}

	/**
	 * Walks the tree depth first in child order. A view that is not VISIBLE is skipped with all
	 * its children, and empty texts are not printed.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
