package getjar.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationUIMsgTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private NotificationUIMsg open(Intent intent) {
		return Robolectric.buildActivity(NotificationUIMsg.class, intent.putExtra(NotificationUIMsg.INPUT_KEY_MSG, "Sample 1.3 is ready.")).setup().get();
	}

	private Intent withUrl() {
		return new Intent(app, NotificationUIMsg.class)
				.putExtra(NotificationUIMsg.INPUT_KEY_URL, "getjar://download.appstore.example/apps/sample.apk?softid=11&verid=12")
				.putExtra(NotificationUIMsg.INPUT_KEY_IS_UPGRADE, true);
	}

	@Test
	public void upgradeMessageInstallsItsApk() {
		NotificationUIMsg window = open(withUrl());
		assertEquals("Sample 1.3 is ready.", ((TextView) window.findViewById(R.id.notificationMsg)).getText().toString());
		Button ok = (Button) window.findViewById(R.id.btnOK);
		assertEquals(app.getString(R.string.install), ok.getText().toString());
		ok.performClick();

		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(APKInstallActivity.class.getName(), install.getComponent().getClassName());
		assertEquals("http://download.appstore.example/apps/sample.apk", install.getStringExtra("apkUri"));
		assertEquals("softid=11&verid=12&gjclnt=1", install.getStringExtra("downloadArgs"));
		assertTrue(window.isFinishing());
	}

	@Test
	public void cancelAndPlainMessagesClose() {
		NotificationUIMsg window = open(withUrl().putExtra(NotificationUIMsg.INPUT_KEY_IS_UPGRADE, false));
		assertEquals(app.getString(R.string.ok), ((Button) window.findViewById(R.id.btnOK)).getText().toString());
		window.findViewById(R.id.btnCancel).performClick();
		assertTrue(window.isFinishing());
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		NotificationUIMsg plain = open(new Intent(app, NotificationUIMsg.class));
		assertEquals(View.GONE, plain.findViewById(R.id.btnCancel).getVisibility());
		plain.findViewById(R.id.btnOK).performClick();
		assertTrue(plain.isFinishing());
	}
}
