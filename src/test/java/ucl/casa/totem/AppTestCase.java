/*
 * Base class for Robolectric tests. Before each test it starts a StoryPortalStub, clears the
 * logged-in flag and takes the running TotemApplication as app. Helpers store credentials,
 * register a user, start TabsActivity and walk from the unassigned-tag alert into
 * CreateTotemActivity. Requests run on background threads, so tests call await, which idles the
 * main looper in a polling loop until a condition holds, letting onPostExecute callbacks run.
 */
package ucl.casa.totem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import ucl.casa.totem.stubs.HostRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ucl.casa.totem.createtotem.CreateTotemActivity;
import ucl.casa.totem.stubs.StoryPortalStub;
import ucl.casa.totem.utils.AuthHandler;

/**
 * Starts each test with an empty story-portal stand-in and a logged-out app.
 */
@RunWith(HostRunner.class)
public abstract class AppTestCase {
	protected StoryPortalStub portal;
	protected TotemApplication app;

	@Before
	public void startPortal() throws Exception {
		portal = StoryPortalStub.start(null);
		AuthHandler.setLoggedIn(false);
		// The runner has created the Application, so getInstance is already set.
		app = TotemApplication.getInstance();
	}

	protected SharedPreferences settings() {
		return app.getSharedPreferences(app.getString(R.string.TOTEM_SETTINGS), Context.MODE_PRIVATE);
	}

	protected void storeCredentials(String username, String password) {
		// commit writes synchronously, so the app reads the credentials on its next request.
		settings().edit().putString(app.getString(R.string.USERNAME_SETTING), username)
				.putString(app.getString(R.string.PASSWORD_SETTING), password).commit();
	}

	/** A registered user whose credentials are stored. */
	protected void signIn(String username, String password) throws Exception {
		portal.addUser(username, password);
		storeCredentials(username, password);
	}

	protected TabsActivity startTabs() {
		TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
		// Idling runs the work that setup posted to the main looper.
		idle();
		return tabs;
	}

	/** Accepts the unassigned-tag alert and fills the first page of CreateTotemActivity. */
	protected CreateTotemActivity acceptAndDescribe(String title, String story) throws InterruptedException {
		awaitAlert(app.getString(R.string.UNASSIGNED_TAG));
		click(AlertDialog.BUTTON_POSITIVE);
		// The positive button runs LaunchCreateTotemActivityCommand; its intent is taken from the
		// application's shadow and must name CreateTotemActivity before it is used to build that
		// activity.
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(CreateTotemActivity.class.getName(), launch.getComponent().getClassName());
		CreateTotemActivity create = Robolectric.buildActivity(CreateTotemActivity.class, launch).setup().get();
		((EditText) create.findViewById(R.id.title_text)).setText(title);
		((EditText) create.findViewById(R.id.story_text)).setText(story);
		create.findViewById(R.id.next_button).performClick();
		return create;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while the app's requests are under way. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds with 20 ms sleeps allow about 10 seconds before the test fails.
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	protected static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String alertTitle() {
		AlertDialog alert = alert();
		// Null when no dialog exists or the latest one is no longer showing, so awaitAlert waits
		// for a dialog that is visible.
		return alert == null || !alert.isShowing() ? null : String.valueOf(shadowOf(alert).getTitle());
	}

	protected static void awaitAlert(String title) throws InterruptedException {
		await(() -> title.equals(alertTitle()));
	}

	protected static void click(int button) {
		// Acts on the latest dialog; idling afterwards runs whatever the click posted.
		alert().getButton(button).performClick();
		idle();
	}
}
