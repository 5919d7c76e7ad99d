/*
 * Robolectric tests of the Tales tab. Before each test the portal is started from the seeded
 * things and credentials are stored. Things are then looked up by RFID tag or QR code, and the
 * ListView, the title views, the CustomTaleView rows and their MediaThumbnails are inspected.
 * showThing waits for both the totem and the list, because the lookup answers asynchronously and
 * the list exists only once the tab's fragment is built.
 */
package ucl.casa.totem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ucl.casa.totem.stubs.StoryPortalStub;
import ucl.casa.totem.taleview.CustomTaleView;
import ucl.casa.totem.taleview.EmptyTaleFragment;

/** Jobs 6 and 7: the Tales tab and opening media. */
public class TalesTabTest extends AppTestCase {
	/**
	 * Replaced in tests that build their own controller. showThing's await reads this field, so it
	 * follows the replacement.
	 */
	private TabsActivity tabs;

	@Before
	public void startWithTwoThings() throws Exception {
		StoryPortalStub.start(new File("src/test/resources/things.json"));
		storeCredentials("ann", "pw");
		tabs = startTabs();
	}

	private ListView showThing(String tagId) throws InterruptedException {
		app.getTalesForRFID(tagId);
		await(() -> app.getTotem() != null && tabs.findViewById(android.R.id.list) != null);
		return tabs.findViewById(android.R.id.list);
	}

	@Test
	public void theTabIsEmptyBeforeAScan() {
		// Before any scan, tab 1 holds the EmptyTaleFragment tagged "TALES_EMPTY", and its view is
		// shown.
		tabs.setTab(1, false);
		idle();
		assertTrue(tabs.getSupportFragmentManager().findFragmentByTag("TALES_EMPTY") instanceof EmptyTaleFragment);
		assertTrue(tabs.getSupportFragmentManager().findFragmentByTag("TALES_EMPTY").getView().isShown());
	}

	@Test
	public void aThingShowsWithItsTalesAndItsVideoOpensInThePlayer() throws Exception {
		ListView list = showThing("04a1b2c3");
		assertEquals("Grandad's clock", ((TextView) tabs.findViewById(R.id.list_title)).getText().toString());
		assertEquals("It chimes at noon", ((TextView) tabs.findViewById(R.id.list_subtitle)).getText().toString());
		// The toolbar stays invisible for a thing from an ordinary code. The clock's list has 3
		// entries, and its tale rows are at positions 1 and 2.
		assertEquals(View.INVISIBLE, tabs.findViewById(R.id.layout_kolumbus).getVisibility());
		assertEquals(3, list.getCount());
		CustomTaleView noon = (CustomTaleView) list.getAdapter().getView(1, null, list);
		CustomTaleView repair = (CustomTaleView) list.getAdapter().getView(2, null, list);
		// A row's second child holds the tale title.
		assertEquals("Repair", ((TextView) repair.getChildAt(1)).getText().toString());

		// Inside the row, the third child's second child holds the media thumbnails.
		ViewGroup thumbnails = (ViewGroup) ((ViewGroup) noon.getChildAt(2)).getChildAt(1);
		MediaThumbnail video = (MediaThumbnail) thumbnails.getChildAt(0);
		// the portal's thumbnail, not the placeholder, with the white play mark drawn on it
		assertEquals(120, video.getMediaItem().getThumbnail().getWidth());
		android.graphics.Bitmap shown = ((BitmapDrawable) video.getDrawable()).getBitmap();
		// Pixel (8, 12) lies on the white play mark. The pixel near the bottom-right corner is not
		// white, so the image underneath is not blank.
		assertEquals(Color.WHITE, shown.getPixel(8, 12));
		assertNotEquals(Color.WHITE, shown.getPixel(shown.getWidth() - 2, shown.getHeight() - 2));

		// A down followed by an up at the same point counts as a click. It starts the player named
		// by the youtube_player_package and youtube_player_class resources, passing the watch URL.
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		Intent player = shadowOf(app).getNextStartedActivity();
		assertEquals(app.getString(R.string.youtube_player_package), player.getComponent().getPackageName());
		assertEquals(app.getString(R.string.youtube_player_class), player.getComponent().getClassName());
		assertEquals("http://www.youtube.com/watch?v=abcdefghijk", player.getDataString());
		// a tale with its media can be stored or handed on whole
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(list.getItemAtPosition(1));
	}

	@Test
	public void aTabMadeAgainShowsTheNextThing() throws Exception {
		// Builds a new activity in place of the one from setup. The field is reassigned after
		// recreate so later lookups and the await read the new activity.
		ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class).setup();
		tabs = controller.get();
		showThing("04a1b2c3");
		controller.recreate();
		tabs = controller.get();
		assertEquals(1, ((ViewGroup) tabs.findViewById(R.id.realtabcontent)).getChildCount());
		// The recreated tab must show the next thing, so the await re-reads the title until it
		// says Bench.
		app.getTalesForQR(new Result("http://story.example/BENCH1", null, null, BarcodeFormat.QR_CODE));
		await(() -> tabs.findViewById(R.id.list_title) != null
				&& "Bench".equals(((TextView) tabs.findViewById(R.id.list_title)).getText().toString()));
	}

	@Test
	public void aKolumbusThingShowsTheToolbarWhoseButtonOpensItsTag() throws Exception {
		// The code's URL is upper case. The toolbar's button opens it with the scheme lowered to
		// "http" and the rest kept as scanned.
		app.getTalesForQR(new Result("HTTP://KOLUMBUS.EXAMPLE/STOP/7", null, null, BarcodeFormat.QR_CODE));
		await(() -> app.getTotem() != null && tabs.findViewById(R.id.layout_kolumbus) != null
				&& tabs.findViewById(R.id.layout_kolumbus).getVisibility() == View.VISIBLE);
		assertEquals("Tram stop", ((TextView) tabs.findViewById(R.id.list_title)).getText().toString());

		tabs.findViewById(R.id.kolumbus_button).performClick();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://KOLUMBUS.EXAMPLE/STOP/7", view.getDataString());

		// Clearing the totem makes showThing wait for the new lookup. An ordinary thing hides the
		// toolbar again.
		app.setTotem(null);
		showThing("04a1b2c3");
		assertEquals(View.INVISIBLE, tabs.findViewById(R.id.layout_kolumbus).getVisibility());
	}

	@Test
	public void changingTheOrderInSettingsResortsTheList() throws Exception {
		ListView list = showThing("04a1b2c3");
		// By default, tale 4 comes first. After the box is unchecked in Settings, the list is
		// looked up again, because the tab was rebuilt, and tale 5 now precedes tale 4.
		assertEquals(4, ((Tale) list.getItemAtPosition(1)).getID());
		tabs.setTab(2, false);
		idle();
		((CheckBox) tabs.findViewById(R.id.tales_list_order)).setChecked(false);
		tabs.setTab(1, false);
		idle();
		list = tabs.findViewById(android.R.id.list);
		assertEquals(5, ((Tale) list.getItemAtPosition(1)).getID());
		assertEquals(4, ((Tale) list.getItemAtPosition(2)).getID());
	}
}
