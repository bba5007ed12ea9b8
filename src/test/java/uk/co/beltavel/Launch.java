package uk.co.beltavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start: `mvn -q test -Dtest=Launch -Dapk=PATH` does what the native side does with the APK. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	/** Starts the app as Android's launcher does, from the intent that the manifest declares. */
	static ActivityController<? extends Activity> start() throws Exception {
		var cx = RuntimeEnvironment.getApplication();
		var go = cx.getPackageManager().getLaunchIntentForPackage(cx.getPackageName());
		return Robolectric.buildActivity(Class.forName(go.getComponent().getClassName()).asSubclass(Activity.class), go).setup();
	}

	@Test public void run() throws Exception {
		var main = (Main)start().get();
		System.out.println("canInstallUpdates: " + main.canInstallUpdates());
		System.out.println("installUpdate: \"" + main.installUpdate(System.getProperty("apk")) + "\"");
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("takeInstallResult: " + main.takeInstallResult());
	}
}
