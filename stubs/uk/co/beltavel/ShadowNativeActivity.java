// Stand-in for the app's native side, which this project doesn't hold: under Robolectric,
// NativeActivity starts as a plain Activity and loads no native code.
package uk.co.beltavel;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
	@RealObject private NativeActivity real;

	@Implementation protected void onCreate(Bundle state) {
		reflector(Base.class, real).onCreate(state);
	}

	@ForType(Activity.class) interface Base {
		@Direct void onCreate(Bundle state);
	}
}
