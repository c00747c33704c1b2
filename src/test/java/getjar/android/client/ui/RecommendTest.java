/*
 * Checks ReadRecommandActivity. With the store's recommendations it lists apps with titles,
 * descriptions and downloaded icons, and a tap finishes the screen with the app's page URL as its
 * result. With an empty list it shows a toast instead. Each test opens the screen through open(),
 * which expects a progress dialog, then waits on a side effect of the request: the icon file
 * appearing on external storage, or a toast.
 */
package getjar.android.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import getjar.android.client.R;
import getjar.android.client.TestSupport;
import getjar.android.client.global.Session;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecommendTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// The same call is used below as the directory holding the served files, such as
		// apps/recs/php/getRecs.php.
		TestSupport.store();
	}

	/** Opens the list; its request answers in waitFor, after the screen is resumed, as on a device. */
	private ReadRecommandActivity open() throws InterruptedException {
		// Session gets the application as its context before the activity is built.
		Session.setContext(RuntimeEnvironment.getApplication());
		ReadRecommandActivity activity = Robolectric.buildActivity(ReadRecommandActivity.class).setup().get();
		// A dialog still showing right after setup shows the request has not yet answered.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return activity;
	}

	@Test
	public void recommendedAppsAreListedWithIconsAndATapReturnsTheirPage() throws Exception {
		// The second app's icon is written to this file; its existence is what the test waits on
		// before reading the list.
		File icon = new File(Environment.getExternalStorageDirectory(), "getjar/picons/httpclientexampleiconsapp2png.png");
		ReadRecommandActivity activity = open();
		TestSupport.waitFor(icon::exists);

		ListView list = (ListView) activity.findViewById(R.id.recommandList);
		// Two recommendations are expected; position 1 is the second, "Notes".
		assertEquals(2, list.getAdapter().getCount());
		// A null convertView makes the adapter build a fresh row.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Notes", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("Quick notes.", ((TextView) row.findViewById(R.id.description)).getText().toString());
		assertTrue(((ImageView) row.findViewById(R.id.AppIcon)).getDrawable() != null);

		// Tapping the second row must set RESULT_OK with that app's page in the url extra and
		// finish the screen.
		shadowOf(list).performItemClick(1);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("http://m.appstore.example/apps/notes", shadowOf(activity).getResultIntent().getStringExtra("url"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noRecommendationsShowsAToast() throws Exception {
		File recs = new File(TestSupport.store(), "apps/recs/php/getRecs.php");
		File saved = new File(recs.getPath() + ".saved");
		// The real recommendations file is set aside before being overwritten with an empty gjrecs
		// array; the finally block puts it back even when an assertion fails, so later tests read
		// the original data.
		Files.copy(recs.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.write(recs.toPath(), "{\"gjrecs\":[]}".getBytes());
		try {
			open();
			// Polls until the screen has shown at least one toast.
			TestSupport.waitFor(() -> ShadowToast.shownToastCount() > 0);
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.noRecommandations), ShadowToast.getTextOfLatestToast());
		} finally {
			Files.move(saved.toPath(), recs.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
