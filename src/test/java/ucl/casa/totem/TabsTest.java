/*
 * Robolectric tests of TabsActivity: a first start without a username, the Settings tab saving on
 * pause, the Tales tab after recreation, the location checkbox with GPS off, the About page, and
 * Back. Tabs are switched with setTab(index, false) followed by idle, so fragment changes finish
 * before views are looked up. Index 1 is Tales, 2 Settings and 3 About. Storing credentials before
 * the start keeps the account-details alert from appearing.
 */
package ucl.casa.totem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ucl.casa.totem.register.RegisterActivity;
import ucl.casa.totem.utils.LocationHandler;

/** Jobs 1, 11, 12 and 13: the start, Settings, About and Back. */
public class TabsTest extends AppTestCase {

	@Test
	public void startWithoutUsernameOpensSettingsAndOffersRegistration() {
		// Without a stored username, the start opens Settings and shows the account-details alert.
		// Its negative button starts RegisterActivity.
		TabsActivity tabs = startTabs();

		TabHost host = tabs.findViewById(android.R.id.tabhost);
		assertEquals(app.getString(R.string.SETTINGS), host.getCurrentTabTag());
		assertEquals(app.getString(R.string.ENTER_TOT_ACCOUNT_DETAILS), alertTitle());
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(RegisterActivity.class.getName(),
				shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsKeepCredentialsAcrossPause() {
		storeCredentials("ann", "secret");
		ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class).setup();
		TabsActivity tabs = controller.get();
		// With credentials stored, no alert appears at the start.
		assertNull(alertTitle());
		tabs.setTab(2, false);
		idle();

		EditText username = tabs.findViewById(R.id.settings_username);
		assertEquals("ann", username.getText().toString());
		username.setText("bob");
		((EditText) tabs.findViewById(R.id.settings_youtube_username)).setText("tuber");
		// Pausing writes the edited fields to the settings, and resuming loads them back into the
		// same field.
		controller.pause();
		assertEquals("bob", settings().getString(app.getString(R.string.USERNAME_SETTING), null));
		assertEquals("tuber", settings().getString(app.getString(R.string.YOUTUBE_USERNAME_SETTING), null));
		// the untouched YouTube password still shows its label, which is not stored
		assertFalse(settings().contains(app.getString(R.string.YOUTUBE_PASSWORD_SETTING)));
		controller.resume();
		assertEquals("bob", username.getText().toString());
	}

	@Test
	public void theTalesTabShowsOneFragmentWhenTheScreenIsMadeAgain() {
		storeCredentials("ann", "secret");
		ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class).setup();
		controller.get().setTab(1, false);
		idle();
		// After the activity is recreated, the tab container must hold exactly one child, not the
		// fragment twice.
		controller.recreate();
		idle();
		assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.realtabcontent)).getChildCount());
	}

	@Test
	public void locationBoxAsksForGpsAndCancelTurnsItOff() {
		storeCredentials("ann", "secret");
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is turned off before the start. The box still starts checked and LocationHandler is
		// active.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		TabsActivity tabs = startTabs();
		tabs.setTab(2, false);
		idle();
		CheckBox location = tabs.findViewById(R.id.location_setting);
		assertTrue(location.isChecked());
		assertTrue(LocationHandler.getInstance().isActive());

		// Checking the box again while GPS is off shows the GPS_DISABLED alert. Cancel unchecks
		// the box and stores false, which the default true in the read below tells apart from an
		// unset value.
		location.setChecked(false);
		location.setChecked(true);
		assertEquals(app.getString(R.string.GPS_DISABLED), alertTitle());
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(location.isChecked());
		assertFalse(settings().getBoolean(app.getString(R.string.LOCATION_SETTING), true));
	}

	@Test
	public void aboutShowsThePageWithTheVersionAndBackAsksToLeave() throws Exception {
		storeCredentials("ann", "secret");
		TabsActivity tabs = startTabs();
		tabs.setTab(3, false);
		idle();

		WebView page = tabs.findViewById(R.id.about_view);
		assertEquals("file:///android_asset/html/about.html", shadowOf(page).getLastLoadedUrl());
		// The asset must hold an element with id "version". When the page finishes, the tab loads
		// a javascript: URL that writes the version string into it.
		try (InputStream html = app.getAssets().open("html/about.html")) {
			assertTrue(new Scanner(html).useDelimiter("\\A").next().contains("id=\"version\""));
		}
		shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/html/about.html");
		assertEquals("javascript:document.getElementById('version').innerHTML = '2.0.0'",
				shadowOf(page).getLastLoadedUrl());

		// While the page can go back, Back is consumed by the page and no leave alert appears.
		// Once it cannot, Back asks to leave, and the positive button finishes the activity.
		shadowOf(page).setCanGoBack(true);
		assertTrue(tabs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertNull(alertTitle());
		shadowOf(page).setCanGoBack(false);
		tabs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Are you sure you want to leave this application?", alertTitle());
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void backOnTheOtherTabsAsksToLeave() {
		storeCredentials("ann", "secret");
		TabsActivity tabs = startTabs();
		tabs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Are you sure you want to leave this application?", alertTitle());
		// Declining the leave alert keeps the activity open. A second Back confirmed with the
		// positive button finishes it.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(tabs.isFinishing());

		tabs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(tabs.isFinishing());
	}
}
