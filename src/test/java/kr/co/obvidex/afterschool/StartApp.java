package kr.co.obvidex.afterschool;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start (its name matches no surefire pattern): SplashActivity against the running update stub,
 * then, given -Dimage=ADDRESS, ImageActivity showing and saving that image. Prints what shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** Idles the main looper until done holds or about 5 s pass: answers come from background threads. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// 250 rounds of 20 ms make about 5 s. On timeout it returns quietly, so the caller's next
		// assertion is what fails.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			// Messages posted from background threads only run when the paused main looper is
			// idled.
			shadowOf(getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Starts SplashActivity and waits for its answer: a dialog or the delayed MainActivity. */
	static SplashActivity launchSplash() throws InterruptedException {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Done once a dialog is showing or the handler holds a pending message 0, which the tests
		// read as the delayed MainActivity start.
		await(() -> (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) || splash.handler.hasMessages(0));
		return splash;
	}

	@Test
	public void start() throws Exception {
		SplashActivity splash = launchSplash();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// No dialog means no update was offered.
		if (dialog != null) {
			System.out.println(shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() + " [OK"
					+ (dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown() ? "] [Cancel]" : "]"));
		}
		// Lets the one-second delayed start happen before it is read.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.println("started: " + shadowOf(splash).getNextStartedActivity());

		String image = System.getProperty("image");
		if (image == null) return;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ImageActivity screen = Robolectric.buildActivity(ImageActivity.class, new Intent(null, Uri.parse(image))).setup().get();
		await(() -> screen.image.getDrawable() instanceof BitmapDrawable);
		Bitmap bitmap = ((BitmapDrawable) screen.image.getDrawable()).getBitmap();
		System.out.println("image: " + (bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight()));
		screen.findViewById(R.id.save).performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		// File.length gives 0 when the save left no file.
		File saved = new File(Environment.getExternalStorageDirectory(), "Fan_Space/" + Uri.parse(image).getLastPathSegment());
		System.out.println(ShadowToast.getTextOfLatestToast() + " (" + saved.length() + " bytes)");
	}
}
