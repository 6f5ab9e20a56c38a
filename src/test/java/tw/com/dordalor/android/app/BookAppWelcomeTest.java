/*
 * Tests the welcome screen's two entry points. Searching a typed keyword hides the keyboard and
 * opens the search URL with the keyword percent-encoded. The scanner tap starts ScannerActivity
 * for a result and switches the scanner image, and a cancelled scan switches it back without
 * starting anything. launch is shared with ScannerActivityTest.
 */
package tw.com.dordalor.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zalvaza.barcodescanner.client.android.ScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BookAppWelcomeTest {

	/** Starts the app as the launcher does, from the package's launch intent. */
	@SuppressWarnings("unchecked")
	public static BookAppWelcome launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class comes from the manifest's launch intent, and the cast to BookAppWelcome fails
		// if the package launches another activity.
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return (BookAppWelcome) Robolectric.buildActivity(launcher, intent).setup().get();
	}

	@Test
	public void typedKeywordHidesKeyboardAndOpensEncodedSearch() throws Exception {
		BookAppWelcome welcome = launch();
		EditText field = (EditText) welcome.findViewById(R.id.search_field);
		// The spaces and the ampersand check the encoding: the URL carries them as %20 and %26.
		field.setText("android & java");
		InputMethodManager keyboard = (InputMethodManager) welcome.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Shown first so that the click can be seen to hide it.
		keyboard.showSoftInput(field, 0);

		welcome.findViewById(R.id.search_action).performClick();

		assertFalse(shadowOf(keyboard).isSoftInputVisible());
		Intent browser = shadowOf(welcome).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://m.shop.example/search?g=android&key=android%20%26%20java", browser.getDataString());
	}

	@Test
	public void scannerTapStartsScannerAndCancelRestoresBackground() throws Exception {
		BookAppWelcome welcome = launch();

		welcome.findViewById(R.id.scanner_touch).performClick();

		assertEquals(R.drawable.scanner_active, shadowOf(welcome.img_screen.getBackground()).getCreatedFromResId());
		ShadowActivity.IntentForResult scan = shadowOf(welcome).getNextStartedActivityForResult();
		assertEquals(ScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
		assertEquals(0, scan.requestCode);
		// Cleared so the final assertNull sees only activities started after the cancel.
		shadowOf(welcome).clearNextStartedActivities();

		// A cancelled scan returns no data intent.
		shadowOf(welcome).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);

		assertEquals(R.drawable.scanner_normal, shadowOf(welcome.img_screen.getBackground()).getCreatedFromResId());
		assertNull(shadowOf(welcome).getNextStartedActivity());
	}
}
