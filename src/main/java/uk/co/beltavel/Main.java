/*
 * Runs a native activity kept in immersive full screen and lets its caller install an update APK
 * for this same package through the platform package installer. installUpdate streams the file
 * into an installer session and commits it with a broadcast PendingIntent. A lazily registered
 * receiver turns the installer's status broadcasts into short messages in a static slot. Callers
 * poll takeInstallResult, which hands each message out once.
 */
package uk.co.beltavel;

import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class Main extends NativeActivity {
	private BroadcastReceiver installer;
	private static final String DONE = "uk.co.beltavel.INSTALLED";
	/**
	 * Random for each process, so status broadcasts that carry any other tag are ignored.
	 */
	private static final String SESSION_TAG = UUID.randomUUID().toString();
	/**
	 * Holds only the latest message; a newer status overwrites one not yet taken.
	 */
	private static final AtomicReference<String> installResult = new AtomicReference<>();

	@Override protected void onResume() {
		super.onResume();
		immersive();
	}

	@Override public void onWindowFocusChanged(boolean focused) {
		super.onWindowFocusChanged(focused);
		if (focused) immersive();
	}

	@Override protected void onDestroy() {
		if (installer != null) {
			try {
				// Unregistering can throw if the receiver is no longer registered. Clearing the
				// field lets listen register again.
				unregisterReceiver(installer);
			} catch (RuntimeException ignored) {}
			installer = null;
		}
		super.onDestroy();
	}

	private void immersive() {
		getWindow().getDecorView().setSystemUiVisibility(
			View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
			View.SYSTEM_UI_FLAG_FULLSCREEN |
			View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
			View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
			View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		);
	}

	public boolean canInstallUpdates() {
		return getPackageManager().canRequestPackageInstalls();
	}

	public void askToInstallUpdates() {
		try {
			startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
				Uri.parse("package:" + getPackageName())));
		} catch (RuntimeException ignored) {
			installResult.set("the setting couldn't be opened");
		}
	}

	public String takeInstallResult() {
		// Returns each message once; null means nothing new since the last call.
		return installResult.getAndSet(null);
	}

	/**
	 * Returns an empty string once the commit is handed off, or an error message; the install
	 * outcome arrives later through takeInstallResult.
	 */
	public String installUpdate(String path) {
		try {
			// The receiver must be registered before commit or the status broadcast could be
			// missed.
			listen();
			var installer = getPackageManager().getPackageInstaller();
			var params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
			params.setAppPackageName(getPackageName());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
				params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
			var apk = new File(path);
			params.setSize(apk.length());
			int session = installer.createSession(params);
			var s = installer.openSession(session);
			try {
				try (var in = new FileInputStream(apk);
					OutputStream out = s.openWrite("beltavel.apk", 0, apk.length())) {
					var buf = new byte[65536];
					for (int l; (l = in.read(buf)) > 0;) out.write(buf, 0, l);
					// Flushes the written bytes to the session before it is committed.
					s.fsync(out);
				}
				// Using the session id as request code gives each session its own PendingIntent.
				// From Android 12 the intent must be mutable so the installer can add its status
				// extras.
				s.commit(PendingIntent.getBroadcast(this, session,
					new Intent(DONE).setPackage(getPackageName()).putExtra(DONE, SESSION_TAG),
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT)
					.getIntentSender());
			} catch (Exception e) {
				// Drops the partly written session; the outer catch turns the rethrown error into
				// a message.
				s.abandon(); throw e;
			} finally {
				s.close();
			}
			return "";
		} catch (Throwable x) {
			// Some exceptions carry no message, so the class name from toString is used instead.
			if (x.getMessage() == null) return x.toString();
			return x.getMessage();
		}
	}

	private void listen() {
		if (installer != null) return;
		installer = new BroadcastReceiver() {
			@Override public void onReceive(Context cx, Intent data) {
				if (!SESSION_TAG.equals(data.getStringExtra(DONE))) return;
				// A missing status is treated as a plain failure.
				int code = data.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
				if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) {
					// This intent opens the confirmation screen; the final status comes in a later
					// broadcast.
					var ask = (Intent)data.getParcelableExtra(Intent.EXTRA_INTENT);
					if (ask != null) {
						try {
							startActivity(ask);
						} catch (RuntimeException ignored) {
							installResult.set("Android's installer couldn't be opened");
						}
					}
				} else if (code == PackageInstaller.STATUS_SUCCESS) {
					installResult.set("installed");
				} else if (code == PackageInstaller.STATUS_FAILURE_ABORTED) {
					installResult.set("cancelled");
				} else {
					String m = data.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
					installResult.set(m == null ? "Android couldn't install it" : m);
				}
			}
		};
		var want = new IntentFilter(DONE);
		// From Android 13 an export flag is required; NOT_EXPORTED limits delivery to this app's
		// own broadcasts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(installer, want, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(installer, want);
	}
}
