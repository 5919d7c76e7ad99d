/*
 * Robolectric tests of adding a video to a tale. AddTaleActivity asks for a YouTube account, warns
 * about mobile data, opens the media picker and the gallery, then starts YouTubeUploader for the
 * picked file. The uploader's result is handed back to AddTaleActivity, and Done adds the tale.
 * Before each test the portal is started, the user signed in, the clock looked up and
 * AddTaleActivity opened with a title and story typed. Gallery files come from
 * GalleryProvider.add, and the portal keeps the uploaded bytes so they can be compared.
 */
package ucl.casa.totem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ucl.casa.totem.stubs.StoryPortalStub;
import ucl.casa.totem.taleview.AddTaleActivity;
import ucl.casa.totem.taleview.CustomTaleView;
import ucl.casa.totem.youtube.YouTubeUploader;

/** Jobs 8 and 9: a tale with a video uploaded to YouTube. */
public class YouTubeTest extends AppTestCase {
	private TabsActivity tabs;
	private AddTaleActivity addTale;

	@Before
	public void openAddTaleOnAThing() throws Exception {
		// Kept in the inherited field so tests can register YouTube accounts and fetch uploaded
		// videos.
		portal = StoryPortalStub.start(new File("src/test/resources/things.json"));
		signIn("ann", "pw");
		tabs = startTabs();
		app.getTalesForRFID("04a1b2c3");
		await(() -> app.getTotem() != null);
		addTale = Robolectric.buildActivity(AddTaleActivity.class).setup().get();
		((EditText) addTale.findViewById(R.id.title_text)).setText("Chime");
		((EditText) addTale.findViewById(R.id.story_text)).setText("Twelve times at noon.");
	}

	/**
	 * Writes both YouTube settings directly, so the account dialog is skipped.
	 */
	private void storeYouTubeAccount(String username, String password) {
		settings().edit().putString(app.getString(R.string.YOUTUBE_USERNAME_SETTING), username)
				.putString(app.getString(R.string.YOUTUBE_PASSWORD_SETTING), password).commit();
	}

	/** Picks a file from the gallery; returns the upload AddTaleActivity starts, if any. */
	private ShadowActivity.IntentForResult pick(Uri file) {
		// Opens the video picker directly and answers the gallery request with the file. The next
		// for-result start is returned, which is null when the file is refused and no upload
		// starts.
		addTale.launchVideoPicker();
		shadowOf(addTale).receiveResult(shadowOf(addTale).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().setData(file));
		return shadowOf(addTale).getNextStartedActivityForResult();
	}

	@Test
	public void aVideoIsUploadedAndItsTaleShowsItsThumbnail() throws Exception {
		portal.addYouTubeAccount("tuber", "tube-pw");
		addTale.findViewById(R.id.add_video_button).performClick();
		Dialog credentials = ShadowDialog.getLatestDialog();
		// With no YouTube account stored, the credentials dialog comes first. Its OK stores the
		// username.
		assertEquals(app.getString(R.string.YOUTUBE_ACCOUNT_REQUIRED), shadowOf(credentials).getTitle().toString());
		((EditText) credentials.findViewById(R.id.youtube_credentials_username)).setText("tuber");
		((EditText) credentials.findViewById(R.id.youtube_credentials_password)).setText("tube-pw");
		credentials.findViewById(R.id.youtube_credentials_ok).performClick();
		assertEquals("tuber", settings().getString(app.getString(R.string.YOUTUBE_USERNAME_SETTING), null));
		// Robolectric's device is on mobile data
		assertEquals(app.getString(R.string.MOBILE_DATA_CHARGES), alertTitle());
		click(AlertDialog.BUTTON_POSITIVE);
		Dialog picker = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.CHOOSE_OPTION), shadowOf(picker).getTitle().toString());
		picker.findViewById(R.id.media_picker_pick).performClick();
		Intent gallery = shadowOf(addTale).getNextStartedActivityForResult().intent;
		assertEquals("video/*", gallery.getType());

		byte[] clip = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' };
		shadowOf(addTale).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(GalleryProvider.add("clip.mp4", "video/mp4", clip)));
		// The upload intent is run in a real YouTubeUploader. Its result data is the watch URL,
		// whose last 11 characters are the video id under which the portal stored the bytes.
		Intent upload = shadowOf(addTale).getNextStartedActivityForResult().intent;
		YouTubeUploader uploader = Robolectric.buildActivity(YouTubeUploader.class, upload).setup().get();
		await(uploader::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(uploader).getResultCode());
		String watch = shadowOf(uploader).getResultIntent().getDataString();
		assertTrue(watch.startsWith(app.getString(R.string.YOUTUBE_PREFIX)));
		assertArrayEquals(clip, portal.video(watch.substring(watch.length() - 11)));

		// The uploader's result is delivered as the answer to the upload request, and the screen
		// then shows the watch URL.
		shadowOf(addTale).receiveResult(upload, Activity.RESULT_OK, shadowOf(uploader).getResultIntent());
		assertEquals(watch, ((TextView) addTale.findViewById(R.id.media_links_text)).getText().toString());
		addTale.findViewById(R.id.done_button).performClick();
		// The two seeded tales become three, with the new one at index 2. Its media carries the
		// portal's 120-pixel-wide thumbnail, and its title is the first keyword.
		await(() -> app.getTotem().getTales().size() == 3);
		Tale added = app.getTotem().getTales().get(2);
		assertEquals(watch, added.getMedia()[0].getUrl());
		assertEquals(120, added.getMedia()[0].getThumbnail().getWidth());
		assertEquals("Chime", added.getKeywords()[0]);

		assertTrue(addTale.isFinishing());

		ListView list = tabs.findViewById(android.R.id.list);
		// The new tale is the row at list position 3, and its thumbnail has the white play mark at
		// (8, 12).
		CustomTaleView row = (CustomTaleView) list.getAdapter().getView(3, null, list);
		MediaThumbnail thumbnail = (MediaThumbnail) ((ViewGroup) ((ViewGroup) row.getChildAt(2)).getChildAt(1)).getChildAt(0);
		assertEquals(watch, thumbnail.getMediaItem().getUrl());
		assertEquals(Color.WHITE, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(8, 12));
	}

	@Test
	public void withoutAMobileRadioThePickerOpensAtOnce() {
		storeYouTubeAccount("tuber", "tube-pw");
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without mobile network info there is no data-charge warning, so the picker opens at
		// once.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		addTale.findViewById(R.id.add_video_button).performClick();
		assertEquals(app.getString(R.string.CHOOSE_OPTION), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void aLargeFileOrOneThatIsNoVideoIsRefused() throws Exception {
		// 3000001 bytes are refused as too big, and a PNG is refused as not a video. In both cases
		// pick returns null because no upload was started.
		assertNull(pick(GalleryProvider.add("big.mp4", "video/mp4", new byte[3000001])));
		assertEquals("File Too Big!", ShadowToast.getTextOfLatestToast());
		assertNull(pick(GalleryProvider.add("photo.png", "image/png", new byte[10])));
		assertEquals("This file is NOT a Video! Try again", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRefusedYouTubeLoginCancelsTheUpload() throws Exception {
		// A wrong stored password makes the uploader show the auth-error alert. Confirming it
		// finishes the uploader with RESULT_CANCELED.
		storeYouTubeAccount("tuber", "wrong");
		Intent upload = pick(GalleryProvider.add("clip.mp4", "video/mp4", new byte[] { 1, 2, 3 })).intent;
		YouTubeUploader uploader = Robolectric.buildActivity(YouTubeUploader.class, upload).setup().get();
		awaitAlert(app.getString(R.string.YOUTUBE_AUTH_ERROR));
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(uploader.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(uploader).getResultCode());
	}
}
