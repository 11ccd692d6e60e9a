/*
 * Tests UpdateHelper against a local HttpServer. The server returns versionAnswer for every path
 * except /app.apk, which returns APK, and counts version answers in checks. check() builds a
 * helper with isAutoInstall false, and awaitDialog polls for the dialogs it shows. The final test
 * drives NetWorkUtils through the shadow ConnectivityManager.
 */
package com.bradero.update;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.*;
import java.nio.file.Files;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class UpdateHelperTest {
	/**
	 * The installer's file is compared with this byte for byte.
	 */
	private static final byte[] APK = {'P', 'K', 3, 4};
	private HttpServer server;
	/**
	 * volatile, because the test thread writes these fields and the server thread reads them, or
	 * the other way round.
	 */
	private volatile String versionAnswer;
	private volatile int checks;
	private Activity activity;
	private ConnectivityManager manager;

	@Before
	public void serve() throws Exception {
		// Port 0 asks the system for a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			boolean apk = exchange.getRequestURI().getPath().equals("/app.apk");
			byte[] body = apk ? APK : versionAnswer.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			// Incremented only after the answer is sent and closed, so a change tells check() that
			// a response went out.
			checks += apk ? 0 : 1;
		});
		server.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		manager = activity.getSystemService(ConnectivityManager.class);
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		check(2);
		((AlertDialog) awaitDialog(null)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		// The ProgressDialog created by onStartDownload is the second dialog shown, after the
		// offer.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(1);
		AlertDialog install = (AlertDialog) awaitDialog(progress);
		assertEquals(100, progress.getProgress());
		// With isAutoInstall false, the installer starts only after the confirmation tap.
		assertNull(shadowOf(activity).getNextStartedActivity());
		install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The installer Uri points at the downloaded file, which must hold exactly the served
		// bytes.
		assertArrayEquals(APK, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
	}

	@Test
	public void noNetworkSameVersionOrBadAnswerShowNothing() throws Exception {
		// Version 1 is not newer, and -1 serves "<html>", which fails to parse. Both reach the
		// server but show nothing.
		check(1);
		check(-1);
		shadowOf(manager).setActiveNetworkInfo(null);
		// With no active network, check() returns before any request, so checks stays at 2.
		check(2);
		assertEquals(2, checks);
		assertNull(awaitDialog(null));
	}

	@Test
	public void netWorkUtilsTellsConnectionAndType() {
		for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
			shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					type, 0, true, NetworkInfo.State.CONNECTED));
			// Expects 1 for Wi-Fi, 2 for mobile and, below, 0 with no network.
			assertEquals(type == ConnectivityManager.TYPE_WIFI ? 1 : 2, new NetWorkUtils(activity).getNetType());
		}
		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(new NetWorkUtils(activity).isConnected());
		assertEquals(0, new NetWorkUtils(activity).getNetType());
	}

	/** Serves that version (-1: not JSON), checks, waits for the answer if there is a network. */
	private void check(int versionCode) throws InterruptedException {
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		versionAnswer = versionCode < 0 ? "<html>" : "{\"versionCode\":" + versionCode + ",\"versionName\":\"new\",\"apkUrl\":\""
				+ url + "/app.apk\",\"changeLog\":\"新功能\"}";
		int served = checks;
		new UpdateHelper.Builder(activity).checkUrl(url + "/version").isAutoInstall(false).build().check();
		// Waits up to 2 s for the server's count to change. It does not wait without a network,
		// since no request will come.
		for (int i = 0; i < 40 && checks == served && manager.getActiveNetworkInfo() != null; i++) {
			Thread.sleep(50);
		}
	}

	/** The newest dialog but previous and the progress, once shown within two seconds; else null. */
	private Dialog awaitDialog(Dialog previous) throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// ProgressDialog is a subclass of AlertDialog, so it has to be excluded explicitly.
			if (dialog != null && dialog != previous && !(dialog instanceof ProgressDialog)) {
				return dialog;
			}
		}
		return null;
	}
}
