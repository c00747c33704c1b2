/*
 * Checks that WebViewFlipper loads four store pages into its four WebViews on the main thread, and
 * that a horizontal swipe on a page moves its ViewFlipper forward or back. A custom WebView shadow
 * records the thread of each loadUrl call. The test waits for the wait dialog to close, then
 * compares each view's last loaded URL and loader thread, and finally dispatches synthetic swipes.
 */
package getjar.android.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import getjar.android.client.R;
import getjar.android.client.TestSupport;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The Config puts LoadThreadWebView in place of the default WebView shadow for every WebView these
 * tests create.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlipperTest.LoadThreadWebView.class)
public class FlipperTest {
	/** Notes the thread each page load comes from. */
	@Implements(WebView.class)
	public static class LoadThreadWebView extends ShadowWebView {
		/**
		 * A Vector, because loads may come from threads other than the test's; it is static and
		 * never cleared, so index i matches the i-th load of this one test.
		 */
		static final List<Thread> loaders = new Vector<Thread>();

		@Implementation
		protected void loadUrl(String url) {
			// The thread is recorded before delegating, so super still stores the URL that
			// getLastLoadedUrl returns.
			loaders.add(Thread.currentThread());
			super.loadUrl(url);
		}
	}

	/**
	 * Sends a DOWN at fromX, then an UP at toX 100 ms later, both at y 100; 300 to 100 is expected
	 * to show child 1, and 100 to 300 to return to child 0.
	 */
	private static void swipe(WebView page, float fromX, float toX) {
		long now = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void fourPagesLoadAndASwipeFlipsBetweenThem() throws Exception {
		TestSupport.queueTasks();
		WebViewFlipper activity = Robolectric.buildActivity(WebViewFlipper.class).setup().get();
		Dialog wait = ShadowDialog.getLatestDialog();
		// The dialog shown right after setup is polled until hidden, which the test takes as the
		// page loads being done.
		TestSupport.waitFor(() -> !wait.isShowing());

		int[] ids = { R.id.definition, R.id.mproof, R.id.example, R.id.additions };
		String[] urls = { "http://m.appstore.example/", "http://m.appstore.example/apps",
				"http://m.appstore.example/categories", "http://m.appstore.example/myapps" };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(urls[i], shadowOf((WebView) activity.findViewById(ids[i])).getLastLoadedUrl());
			// loaders.get(i) pairs the i-th load with ids[i], so the loads must come in the order
			// definition, mproof, example, additions.
			assertEquals(Looper.getMainLooper().getThread(), LoadThreadWebView.loaders.get(i));
		}

		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.artflipper);
		swipe((WebView) activity.findViewById(R.id.definition), 300, 100);
		assertEquals(1, flipper.getDisplayedChild());
		swipe((WebView) activity.findViewById(R.id.mproof), 100, 300);
		assertEquals(0, flipper.getDisplayedChild());
		// The swipes must not bring the wait dialog back.
		assertFalse(wait.isShowing());
	}
}
