/*
 * Starts the manifest's MAIN/LAUNCHER activity under Robolectric and reports what it shows: the
 * visible texts go to standard output and a picture of the window goes to a PNG file. The launcher
 * class is resolved from the package's launch intent and built through its full lifecycle. The
 * window is then drawn twice with animations cleared in between, and printTexts walks the view
 * tree, skipping hidden and off-window branches. StandIns.start runs before anything else.
 */
package com.tallemex.nextaxi.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallemex.nextaxi.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app in Robolectric, its host here. Starts the activity that the manifest
 * marks MAIN/LAUNCHER, prints the texts its screen shows and saves a picture of the window to
 * target/launch.png. Not part of the default test run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		StandIns.start();
		// The package manager resolves the launcher entry from the manifest. If there is none, the
		// result is null and the next line fails.
		Intent main = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.tallemex.nextaxi");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(main.getComponent().getClassName());
		// setup takes the activity through create, start, resume and visible, so the decor view
		// has a size before it is drawn.
		Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's measured size. A zero width or height makes
		// createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// The first drawing starts the list's layout animation, which Robolectric never moves on;
		// the second, with the animations cleared, shows the screen as it ends up.
		root.draw(new Canvas(picture));
		clearAnimations(root);
		root.draw(new Canvas(picture));
		System.out.println("== " + launcher.getName());
		printTexts(root);
		// The path is relative to the working directory, so the target directory must already
		// exist.
		FileOutputStream out = new FileOutputStream("target/launch.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== picture: target/launch.png");
	}

	private static void clearAnimations(View view) {
		// Clearing runs depth-first over the whole tree, because the list's animation sits on a
		// child and not on the root.
		view.clearAnimation();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				clearAnimations(((ViewGroup) view).getChildAt(i));
	}

	private static void printTexts(View view) {
		// Views hidden or outside the window, such as the pager's neighbouring pages, are not shown.
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect()))
			return;
		// Empty texts are skipped, so only labels and entries that show something are printed.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
