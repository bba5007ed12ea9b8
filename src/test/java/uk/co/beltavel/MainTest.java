/*
 * Robolectric tests of Main, each starting the app through Launch.start as the launcher would,
 * then checking full-screen flags, the unknown-sources setting and update installs through what
 * takeInstallResult reports. An install outcome is faked by committing a temp APK, then sending a
 * status intent into the PendingIntent of the newest session. The main looper must be idled after
 * each commit or send before a result can be read.
 */
package uk.co.beltavel;

import static android.content.pm.PackageInstaller.*;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import java.io.File;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * Must match the action Main's PendingIntent uses, or the FLAG_NO_CREATE lookup in answer
	 * finds nothing.
	 */
	private static final String DONE = "uk.co.beltavel.INSTALLED";
	private ActivityController<? extends Activity> app;
	private Main main;

	@Before public void start() throws Exception {
		app = Launch.start();
		main = (Main)app.get();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Commits an APK and answers into its session's PendingIntent as Android's installer does. */
	private String answer(Intent status) throws Exception {
		assertEquals("", main.installUpdate(File.createTempFile("update", ".apk").getPath()));
		idle();
		// Robolectric's installer answers at commit with no status, which counts as a failure.
		assertEquals("Android couldn't install it", main.takeInstallResult());
		// The newest session has the highest id, which matters when one test calls answer several
		// times, as outcomes does three times.
		int id = sessions().stream().mapToInt(SessionInfo::getSessionId).max().getAsInt();
		// FLAG_NO_CREATE only returns the PendingIntent Main already made; if none exists,
		// getBroadcast returns null and send fails the test. The status intent is filled into it,
		// adding its extras.
		PendingIntent.getBroadcast(main, id, new Intent(DONE).setPackage("uk.co.beltavel"), PendingIntent.FLAG_NO_CREATE)
			.send(main, 0, status);
		idle();
		return main.takeInstallResult();
	}

	private List<SessionInfo> sessions() {
		return main.getPackageManager().getPackageInstaller().getMySessions();
	}

	private Intent status(int code) {
		return new Intent().putExtra(EXTRA_STATUS, code);
	}

	@Test public void runsFullScreen() {
		int full = SYSTEM_UI_FLAG_IMMERSIVE_STICKY | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
		var decor = main.getWindow().getDecorView();
		// Clearing the flags first proves that resuming, and later regaining focus, sets all six
		// again.
		decor.setSystemUiVisibility(0);
		app.pause().resume();
		assertEquals(full, decor.getSystemUiVisibility());
		decor.setSystemUiVisibility(0);
		main.onWindowFocusChanged(true);
		assertEquals(full, decor.getSystemUiVisibility());
	}

	@Test public void canInstallUpdates() {
		assertFalse(main.canInstallUpdates());
		shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
		assertTrue(main.canInstallUpdates());
	}

	@Test public void asksForTheSetting() {
		main.askToInstallUpdates();
		var asked = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.getAction());
		assertEquals("package:uk.co.beltavel", asked.getDataString());
		assertNull(main.takeInstallResult());
		// With checkActivities on, startActivity throws when nothing resolves the intent, so the
		// second ask must report the failure instead.
		shadowOf(main.getApplication()).checkActivities(true);
		main.askToInstallUpdates();
		assertEquals("the setting couldn't be opened", main.takeInstallResult());
	}

	@Test public void installsUpdate() throws Exception {
		assertEquals("installed", answer(status(STATUS_SUCCESS)));
		assertNull(main.takeInstallResult());
		assertEquals("uk.co.beltavel", sessions().get(0).getAppPackageName());
	}

	@Test public void missingApk() {
		// The file-open error text comes back at once and no session is created.
		assertEquals("/nowhere.apk (No such file or directory)", main.installUpdate("/nowhere.apk"));
		assertTrue(sessions().isEmpty());
	}

	@Test public void outcomes() throws Exception {
		assertEquals("cancelled", answer(status(STATUS_FAILURE_ABORTED)));
		assertEquals("Android couldn't install it", answer(status(STATUS_FAILURE_STORAGE)));
		assertEquals("full", answer(status(STATUS_FAILURE).putExtra(EXTRA_STATUS_MESSAGE, "full")));
	}

	@Test public void pendingUserActionOpensConfirmScreen() throws Exception {
		// A pending user action queues no result yet and starts the confirm intent carried in
		// EXTRA_INTENT.
		assertNull(answer(status(STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, new Intent("confirm"))));
		assertEquals("confirm", shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test public void dropsAnotherStartsResult() {
		main.installUpdate("/nowhere.apk");
		// The DONE extra names another start, so Main drops the broadcast and queues nothing.
		main.sendBroadcast(status(STATUS_SUCCESS).setAction(DONE).setPackage("uk.co.beltavel").putExtra(DONE, "another"));
		idle();
		assertNull(main.takeInstallResult());
	}

	@Test public void destroyRemovesReceiver() {
		// Calling installUpdate first lets Main register its receiver, so the check covers destroy
		// removing it.
		main.installUpdate("/nowhere.apk");
		app.pause().stop().destroy();
		assertTrue(shadowOf(main.getApplication()).getRegisteredReceivers().isEmpty());
	}
}
