/*
 * Robolectric tests that drive registration, tag and QR lookups, thing creation, tale adding and
 * login retries through the app's activities against a StoryPortalStub. They then check the stored
 * settings, the alerts shown and the app's current Totem. Helpers inherited from AppTestCase
 * (signIn, storeCredentials, startTabs, awaitAlert, settings, portal) supply the app and the
 * portal. Local helpers fill the registration form, seed the clock thing, wait for the login
 * dialog and open the add-tale screen. Portal answers arrive asynchronously, so each test waits
 * with await or awaitAlert before asserting.
 */
package ucl.casa.totem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ucl.casa.totem.createtotem.CreateTotemActivity;
import ucl.casa.totem.register.RegisterActivity;
import ucl.casa.totem.stubs.StoryPortalStub;
import ucl.casa.totem.taleview.AddTaleActivity;
import ucl.casa.totem.utils.HTTPResponse;

/** Jobs 2, 3, 4/5 (the lookup), 8 (the request) and 10 (the creation) against the portal stand-in. */
public class PortalTest extends AppTestCase {

	/**
	 * Builds and sets up a fresh RegisterActivity on every call, types the three fields and
	 * presses OK. The activity is returned so the caller can check whether it is finishing or feed
	 * it responses directly. Nothing carries over between calls except what is kept in settings
	 * and at the portal.
	 */
	private RegisterActivity fillRegistration(String username, String password, String email) {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) register.findViewById(R.id.username_text)).setText(username);
		((EditText) register.findViewById(R.id.password_text)).setText(password);
		((EditText) register.findViewById(R.id.email_text)).setText(email);
		register.findViewById(R.id.register_ok).performClick();
		return register;
	}

	@Test
	public void registerStoresTheCredentialsAndRefusesATakenName() throws Exception {
		// The portal answers asynchronously, so the success alert is awaited before the stored
		// username and password are read back.
		RegisterActivity register = fillRegistration("ann", "pw", "ann@example.org");
		awaitAlert(app.getString(R.string.YOU_ARE_NOW_REGISTERED));
		assertEquals("ann", settings().getString(app.getString(R.string.USERNAME_SETTING), null));
		assertEquals("pw", settings().getString(app.getString(R.string.PASSWORD_SETTING), null));
		// The activity finishes only once the success alert is confirmed.
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(register.isFinishing());

		// Registering the same name again with another password is refused. The stored password
		// stays "pw", so a refused registration leaves the settings untouched.
		fillRegistration("ann", "other", "x@example.org");
		awaitAlert(app.getString(R.string.USERNAME_ALREADY_TAKEN));
		assertEquals("pw", settings().getString(app.getString(R.string.PASSWORD_SETTING), null));
	}

	@Test
	public void registrationRefusesEmptyFieldsAndReportsTheOtherAnswers() {
		// A missing password is reported by a toast and no request is made.
		fillRegistration("ann", "", "ann@example.org");
		assertEquals(app.getString(R.string.ENTER_PASSWORD), ShadowToast.getTextOfLatestToast());

		// With every field empty, the username is checked first, so the toast names the username
		// even though the password is empty too.
		RegisterActivity register = fillRegistration("", "", "");
		assertEquals(app.getString(R.string.ENTER_USERNAME), ShadowToast.getTextOfLatestToast());
		// Responses are fed straight to the handler without any network. A 403 carrying a
		// developer-key error maps to the not-authorized title, and status -1009 maps to the
		// no-network title.
		register.handleRegisterUserResponse(new HTTPResponse(403, "{\"error\":\"The key K is not a valid developer key.\"}"));
		assertEquals(app.getString(R.string.APPLICATION_NOT_AUTHORIZED), alertTitle());
		register.handleRegisterUserResponse(new HTTPResponse(-1009, "refused"));
		assertEquals(app.getString(R.string.NO_NETWORK), alertTitle());
	}

	@Test
	public void unknownTagCreatesAThingWithItsPhotoThatTheTagThenFinds() throws Exception {
		signIn("ann", "pw");
		startTabs();
		// The tag is unknown to the portal, so the inherited acceptAndDescribe helper ends on a
		// CreateTotemActivity with the title and story entered.
		app.getTalesForRFID("0badcafe");
		CreateTotemActivity create = acceptAndDescribe("Kettle", "It whistles.");
		create.pickFromGallery();
		// Builds a 40 by 30 PNG, registers its bytes with GalleryProvider and returns the
		// resulting URI as the gallery's answer. The answer is delivered against the intent the
		// pick started, so the activity can match it to its request.
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFF2266AA);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 0, png);
		shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(GalleryProvider.add("kettle.png", "image/png", png.toByteArray())));
		create.findViewById(R.id.done_button).performClick();
		assertTrue(create.isFinishing());
		awaitAlert(app.getString(R.string.CONGRATULATIONS));
		// With a photo, the congratulation message tells the user to tap. The photo-less case
		// below gets YOUR_OBJECT_ADDED instead.
		assertEquals(app.getString(R.string.YOUR_OBJECT_ADDED_NOW_TAP), shadowOf(alert()).getMessage().toString());
		int id = app.getTotem().getTotemID();
		assertTrue(id > 0);

		// Clearing the totem means the await below passes only once the repeated lookup has filled
		// it again. The same tag then finds the created thing, with its id, title, tag and photo,
		// and with the description as its first tale.
		app.setTotem(null);
		app.getTalesForRFID("0badcafe");
		await(() -> app.getTotem() != null);
		Totem found = app.getTotem();
		assertEquals(id, found.getTotemID());
		assertEquals("Kettle", found.getTitle());
		assertEquals("0badcafe", found.getTagID());
		assertNotNull(found.getPhoto());
		assertEquals("It whistles.", found.getTales().get(0).getText());
	}

	@Test
	public void aThingWithoutPhotoIsCreatedToo() throws Exception {
		signIn("ann", "pw");
		startTabs();
		// The last path segment of a portal QR URL becomes the tag ID, here "LABEL9".
		app.getTalesForQR(new Result("http://story.example/LABEL9", null, null, BarcodeFormat.QR_CODE));
		CreateTotemActivity create = acceptAndDescribe("Poster", "Printed in 1968.");
		assertEquals("LABEL9", app.getTotem().getTagID());
		create.findViewById(R.id.done_button).performClick();
		awaitAlert(app.getString(R.string.CONGRATULATIONS));
		assertEquals(app.getString(R.string.YOUR_OBJECT_ADDED), shadowOf(alert()).getMessage().toString());
		// A thing created from a QR code gets NOT_APPICABLE as its NFC state. No photo was picked,
		// so the photo is null.
		assertEquals(Totem.NOT_APPICABLE, app.getTotem().getNFCState());
		assertNull(app.getTotem().getPhoto());
	}

	/** The seeded clock, looked up by its tag, with ann registered as password pw. */
	private TabsActivity showClock() throws Exception {
		// Restarts the portal from the seeded file and registers the user with password pw, then
		// looks up the clock's tag and waits until the totem is set.
		StoryPortalStub.start(new File("src/test/resources/things.json")).addUser("ann", "pw");
		TabsActivity tabs = startTabs();
		app.getTalesForRFID("04a1b2c3");
		await(() -> app.getTotem() != null);
		return tabs;
	}

	private static Dialog awaitLoginDialog() throws InterruptedException {
		// Both conditions are checked because the latest dialog may be of another type or may not
		// be showing yet.
		await(() -> ShadowDialog.getLatestDialog() instanceof UserCredentialsDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void refusedLoginAsksAgainAndRetriesTheTale() throws Exception {
		// The stored password is wrong, so the portal refuses the login. The portal's password is
		// then changed to one containing &, =, + and %. Typed into the login dialog, it must reach
		// the portal intact for the retried tale to be accepted.
		storeCredentials("ann", "wrong");
		showClock();
		portal.addUser("ann", "p&w=1+%");
		app.addTale(new Tale(6, "Chime", "Twelve times.", new Media[0], new String[] { "clock" }));
		Dialog login = awaitLoginDialog();
		assertEquals(app.getString(R.string.LOGIN_REQUIRED), shadowOf(login).getTitle().toString());
		((EditText) login.findViewById(R.id.user_credentials_password)).setText("p&w=1+%");
		login.findViewById(R.id.user_credentials_ok).performClick();
		awaitAlert(app.getString(R.string.CONGRATULATIONS));
		assertEquals("p&w=1+%", settings().getString(app.getString(R.string.PASSWORD_SETTING), null));
		// The retried tale follows the two seeded tales, at index 2, and the accepted password is
		// stored.
		assertEquals("Chime", app.getTotem().getTales().get(2).getTitle());
	}

	@Test
	public void aFailedSecureLoginIsNotSentAgainUnencrypted() throws Exception {
		storeCredentials("ann", "pw");
		showClock();
		// After interceptTls the add fails with the no-network alert, and the thing keeps its two
		// seeded tales.
		StoryPortalStub.interceptTls();
		app.addTale(new Tale(6, "Chime", "Twelve times.", new Media[0]));
		awaitAlert(app.getString(R.string.NO_NETWORK));
		assertEquals(2, app.getTotem().getTales().size());
	}

	@Test
	public void refusedSignatureAsksForTheLoginAndCancelReloads() throws Exception {
		storeCredentials("ann", "pw");
		showClock();
		app.addTale(new Tale(6, "One", "First.", new Media[0]));
		awaitAlert(app.getString(R.string.CONGRATULATIONS));

		// the portal restarts and no longer knows the token the app signs with
		StoryPortalStub.start(new File("src/test/resources/things.json")).addUser("ann", "pw");
		app.addTale(new Tale(7, "Two", "Second.", new Media[0]));
		// Cancelling the login leaves three tales: the two seeded ones and the first one added.
		// The second tale is not added.
		awaitLoginDialog().findViewById(R.id.user_credentials_cancel).performClick();
		assertEquals(3, app.getTotem().getTales().size());
	}

	/**
	 * Pressing the add button must start AddTaleActivity. The launch intent is passed to the new
	 * activity so it gets the same extras.
	 */
	private AddTaleActivity openAddTale(TabsActivity tabs) {
		tabs.findViewById(R.id.add_tale_button).performClick();
		Intent launch = shadowOf(tabs).getNextStartedActivity();
		assertEquals(AddTaleActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(AddTaleActivity.class, launch).setup().get();
	}

	private void tell(AddTaleActivity addTale, String title, String story) {
		((EditText) addTale.findViewById(R.id.title_text)).setText(title);
		((EditText) addTale.findViewById(R.id.story_text)).setText(story);
		addTale.findViewById(R.id.done_button).performClick();
	}

	@Test
	public void addTaleAsksForTheLoginThenAddsTalesInTheChosenOrder() throws Exception {
		// With the order setting false, the newest tale is listed first. After the two additions,
		// positions 1 to 3 hold Stop, Chime and the seeded Repair.
		settings().edit().putBoolean(app.getString(R.string.TALES_LIST_ORDER), false).commit();
		TabsActivity tabs = showClock();
		// showClock stores no credentials, so the add button first shows
		// UserCredentialsRegisterDialog. Its OK starts AddTaleActivity.
		tabs.findViewById(R.id.add_tale_button).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login instanceof UserCredentialsRegisterDialog);
		((EditText) login.findViewById(R.id.user_credentials_username)).setText("ann");
		((EditText) login.findViewById(R.id.user_credentials_password)).setText("pw");
		login.findViewById(R.id.user_credentials_ok).performClick();
		AddTaleActivity addTale = Robolectric.buildActivity(AddTaleActivity.class,
				shadowOf(tabs).getNextStartedActivity()).setup().get();
		// An empty story is refused by a toast and nothing is sent, so the same activity is used
		// again for the real tale.
		tell(addTale, "Chime", "");
		assertEquals(app.getString(R.string.ENTER_TALE_STORY), ShadowToast.getTextOfLatestToast());
		tell(addTale, "Chime", "Twelve times.");
		awaitAlert(app.getString(R.string.CONGRATULATIONS));
		tell(openAddTale(tabs), "Stop", "It stopped.");
		await(() -> app.getTotem().getTales().size() == 4);

		ListView list = tabs.findViewById(android.R.id.list);
		assertEquals("Stop", ((Tale) list.getItemAtPosition(1)).getTitle());
		assertEquals("Chime", ((Tale) list.getItemAtPosition(2)).getTitle());
		assertEquals("Repair", ((Tale) list.getItemAtPosition(3)).getTitle());
		// The tale's title becomes its first keyword.
		assertEquals("Chime", ((Tale) list.getItemAtPosition(2)).getKeywords()[0]);
	}

	@Test
	public void anotherPartysUnknownCodeIsShownAndOpened() throws Exception {
		startTabs();
		// A URL on a host other than the portal's is treated as a foreign code. Its contents are
		// shown, and no totem is set.
		app.getTalesForQR(new Result("http://elsewhere.example/x", null, null, BarcodeFormat.QR_CODE));
		awaitAlert(app.getString(R.string.NOT_TOTEM_QRCODE));
		assertEquals(app.getString(R.string.CONTENTS_ARE) + " http://elsewhere.example/x", shadowOf(alert()).getMessage().toString());
		assertNull(app.getTotem());
		// The positive button starts, from the application, an ACTION_VIEW intent with no
		// component, so any viewer for the URL can take it.
		click(AlertDialog.BUTTON_POSITIVE);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://elsewhere.example/x", view.getDataString());
		assertNull(view.getComponent());
	}

	@Test
	public void noNetworkIsReported() {
		startTabs();
		// The handler is called directly with status -1009, as the network layer would report a
		// refused connection.
		app.handleCreateTotemResponse(new HTTPResponse(-1009, "Connection refused"));
		assertEquals(app.getString(R.string.NO_NETWORK), alertTitle());
	}
}
