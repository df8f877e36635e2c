/*
 * Robolectric tests that run ImageActivity against a local HTTP server on a free port. The server
 * serves a 30x20 PNG whole at one path and cut off after 10 bytes at another. open starts the
 * server and the activity, then polls until the view holds a BitmapDrawable; save clicks the save
 * button and polls for a toast. Every test must call open first, because stopServer stops the
 * server that open creates.
 */
package kr.co.obvidex.afterschool;

import static kr.co.obvidex.afterschool.StartApp.await;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {
	HttpServer server;
	/**
	 * Filled once by open, then shared by both server handlers and by the byte comparisons in the
	 * tests.
	 */
	ByteArrayOutputStream png = new ByteArrayOutputStream();
	ImageActivity screen;

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Serves a 30x20 PNG at /fan/star.png (cut off after 10 bytes at /fan/cut.png), opens ImageActivity on path and returns the bitmap it shows. */
	Bitmap open(String path) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Port 0 lets the system pick a free port, which is read back when the address is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/fan/star.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			png.writeTo(exchange.getResponseBody());
			exchange.close();
		});
		server.createContext("/fan/cut.png", exchange -> {
			// Length 0 makes the body chunked, and the exception then aborts the exchange, so the
			// client gets a body that ends early without a terminating chunk.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(png.toByteArray(), 0, 10);
			exchange.getResponseBody().flush();
			throw new RuntimeException("connection lost");
		});
		server.start();
		Uri uri = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + path);
		screen = Robolectric.buildActivity(ImageActivity.class, new Intent(null, uri)).setup().get();
		// setImageBitmap wraps even a null bitmap in a BitmapDrawable, so a failed load still ends
		// the wait, and open returns null.
		await(() -> screen.image.getDrawable() instanceof BitmapDrawable);
		return ((BitmapDrawable) screen.image.getDrawable()).getBitmap();
	}

	String save() throws Exception {
		// Clears earlier toasts so that a toast from a previous save cannot end the wait.
		ShadowToast.reset();
		screen.findViewById(R.id.save).performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void showsServedImage() throws Exception {
		Bitmap bitmap = open("/fan/star.png");
		assertEquals(30, bitmap.getWidth());
		assertEquals(20, bitmap.getHeight());
	}

	@Test
	public void savesUnderFanSpaceAndKeepsExistingFile() throws Exception {
		open("/fan/star.png");
		File file = new File(Environment.getExternalStorageDirectory(), "Fan_Space/star.png");
		assertEquals("저장되었습니다: " + file.getAbsolutePath(), save());
		assertArrayEquals(png.toByteArray(), Files.readAllBytes(file.toPath()));

		// The one-byte overwrite checks that a second save still reports success but leaves the
		// existing file untouched.
		Files.write(file.toPath(), new byte[] {1});
		assertEquals("저장되었습니다: " + file.getAbsolutePath(), save());
		assertArrayEquals(new byte[] {1}, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void cutDownloadShowsNothingAndSaveReportsFalseLeavingNoFile() throws Exception {
		assertNull(open("/fan/cut.png"));
		File file = new File(Environment.getExternalStorageDirectory(), "Fan_Space/cut.png");
		// The expected path still uses the last URL segment, even though nothing was fully
		// downloaded.
		assertEquals("저장하지 못했습니다: " + file.getAbsolutePath(), save());
		assertFalse(file.exists());
	}
}
