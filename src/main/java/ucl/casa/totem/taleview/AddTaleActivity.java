/*
 * Lets the user write a tale (a title, a story and comma-separated keywords), attach videos
 * uploaded to YouTube, and save the tale to the application's tale list. The add-video button
 * checks the form and the stored YouTube credentials, warns when on mobile data, then shows a
 * picker dialog. launchVideoPicker and launchVideoCapture start activities whose results come back
 * to onActivityResult, where a video that passes the size and MIME checks is handed to
 * YouTubeUploader. Each URI the uploader returns is appended as a new line of the mediaLinks view,
 * which donePressed later reads: each line becomes a YouTube Media in the new Tale, whose ID is
 * one more than the last tale's.
 */
package ucl.casa.totem.taleview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import ucl.casa.totem.Media;
import ucl.casa.totem.MediaPickerDialog;
import ucl.casa.totem.R;
import ucl.casa.totem.Tale;
import ucl.casa.totem.TotemApplication;
import ucl.casa.totem.command.MediaPickerCommand;
import ucl.casa.totem.command.VideoPickerCommand;
import ucl.casa.totem.youtube.YouTubeUploader;
import ucl.casa.totem.youtube.YouTubeVideo;

/**
 * Display a screen that allows the user to add a tale to the store
 */
public class AddTaleActivity extends Activity implements View.OnClickListener {
	/**
	 * Request codes passed to startActivityForResult so that onActivityResult can tell a camera
	 * capture (103) from a gallery pick (104); both go through the same branch.
	 */
	public static int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 103;
	public static int PICK_VIDEO_ACTIVITY_REQUEST_CODE = 104;
	/**
	 * Request code for the YouTubeUploader activity, whose OK result carries the uploaded video's
	 * URI.
	 */
	private static final int ADD_VIDEO_TO_YOUTUBE_RESULT_CODE = 105;
	private TextView taleTitleLabel, taleStoryLabel, taleKeywordsLabel,
			mediaLabel;
	private EditText taleTitle, taleStory, taleKeywords;
	/**
	 * Holds the uploaded video URIs, one per line; donePressed splits its text on newlines to
	 * build the tale's media.
	 */
	private TextView mediaLinks;
	private Button doneButton, cancelButton, addVideoButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before the findViewById calls below, or they return null.
		setContentView(R.layout.add_tale);

		taleTitleLabel = (TextView) findViewById(R.id.tale_title);
		taleStoryLabel = (TextView) findViewById(R.id.tale_story);
		taleKeywordsLabel = (TextView) findViewById(R.id.tale_keywords);
		taleTitle = (EditText) findViewById(R.id.title_text);
		taleStory = (EditText) findViewById(R.id.story_text);
		taleKeywords = (EditText) findViewById(R.id.keywords_text);
		mediaLabel = (TextView) findViewById(R.id.media_links_label);
		mediaLinks = (TextView) findViewById(R.id.media_links_text);

		// The asset font is loaded once and shared by the four labels; the edit fields keep the
		// default typeface.
		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/LobsterTwo-Regular.ttf");
		taleTitleLabel.setTypeface(font);
		taleStoryLabel.setTypeface(font);
		taleKeywordsLabel.setTypeface(font);
		mediaLabel.setTypeface(font);

		cancelButton = (Button) findViewById(R.id.cancel_button);
		doneButton = (Button) findViewById(R.id.done_button);
		addVideoButton = (Button) findViewById(R.id.add_video_button);

		// The activity itself listens to all three buttons, and onClick tells them apart by
		// comparing the clicked view.
		cancelButton.setOnClickListener(this);
		doneButton.setOnClickListener(this);
		addVideoButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(cancelButton)) {
			finish();
		} else if (v.equals(doneButton)) {
			donePressed();
		} else if (v.equals(addVideoButton)) {
			addVideoPressed();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of the YouTube upload: on success the returned URI is added to the media list,
		// and the media label and list are made visible.
		if (requestCode == ADD_VIDEO_TO_YOUTUBE_RESULT_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				// The first URI replaces the empty text and later ones are appended after a
				// newline, so the text reads "uri1\nuri2" and donePressed yields two Media items.
				if (mediaLinks.getText().toString()
						.equals(getString(R.string.EMPTY_STRING))) {
					mediaLinks.setText(uri.toString());
				} else {
					mediaLinks.append("\n" + uri.toString());
				}
				mediaLabel.setVisibility(View.VISIBLE);
				mediaLinks.setVisibility(View.VISIBLE);
				showAlert(AddTaleActivity.this,
						getString(R.string.SUCCESSFULLY_UPLOADED_TO_YOUTUBE),
						getString(R.string.NOW_ADD_TALE_TO_SERVER));

			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(AddTaleActivity.this,
						getString(R.string.YOUTUBE_UPLOAD_CANCELLED),
						Toast.LENGTH_LONG).show();

			}
		}
		// Gallery picks and camera captures share one path: resolve the file, check it, then start
		// the upload.
		if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE
				|| requestCode == PICK_VIDEO_ACTIVITY_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				if (TotemApplication.DEBUG)
					System.out
							.println(">>>>>>>>>>>>>>>>>> VIDEO CAPTURE RESULT_OK");
				Uri uri = data.getData();
				String mimeType = getContentResolver().getType(uri);
				String[] projection = new String[] { MediaStore.MediaColumns.DATA };
				// Queries the DATA column to get the file's path on disk, which is needed for its
				// name and length; if the cursor is null or empty, nothing further happens and no
				// message is shown.
				Cursor cursor = managedQuery(uri, projection, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					// extract the pathname from the cursor
					String videoPath = cursor
							.getString(cursor
									.getColumnIndex(MediaStore.MediaColumns.DATA));
					File recordedVideoFile = new File(videoPath);

					String fileName = recordedVideoFile.getName();
					// The length is read as a byte count for the checks below: anything over
					// 3,000,000 bytes (for example 3,500,000) is rejected with a toast, and a null
					// or non-video MIME type is rejected next.
					int fileSize = (int) recordedVideoFile.length();

					if (TotemApplication.DEBUG) {
						Log.d("Video mime type:", mimeType);
						Log.d("Video URI path:", uri.getPath());
						Log.d("Video file Name:", fileName);
						Log.d("Video File Size:", Integer.toString(fileSize));
					}

					// if the video size is greater than 3 MB don't save!
					if (fileSize > 3000000) {
						Toast.makeText(AddTaleActivity.this, "File Too Big!",
								Toast.LENGTH_LONG).show();
					} else if (mimeType == null || !mimeType.startsWith("video")) { // if it's not
																// a video, don't
																// save!
						Toast.makeText(AddTaleActivity.this,
								"This file is NOT a Video! Try again",
								Toast.LENGTH_LONG).show();
					} else {
						// The form's current title, story and keywords become the video's YouTube
						// metadata, which is why addVideoPressed requires title and story before
						// picking.
						YouTubeVideo video = new YouTubeVideo();
						video.title = taleTitle.getText().toString();
						video.description = taleStory.getText().toString();
						video.keywords = taleKeywords.getText().toString();
						video.uri = uri;
						video.fileName = fileName;
						video.mimeType = mimeType;

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setClass(AddTaleActivity.this,
								YouTubeUploader.class);
						// With SINGLE_TOP, an uploader already at the top of the stack receives
						// the intent instead of a new instance being started.
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						Bundle bundle = new Bundle();
						// The video travels as a Parcelable keyed by its class name; the
						// uploader's result returns to the ADD_VIDEO_TO_YOUTUBE_RESULT_CODE branch
						// above.
						bundle.putParcelable("ucl.casa.totem.youtube.YouTubeVideo",
								video);
						intent.putExtras(bundle);
						startActivityForResult(intent,
								ADD_VIDEO_TO_YOUTUBE_RESULT_CODE);
					}

				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// Cancel and any other result code show the same message.
				Toast.makeText(this, getString(R.string.VIDEO_NOT_TAKEN),
						Toast.LENGTH_SHORT).show();
			} else {
				// failed to record video
				Toast.makeText(this, getString(R.string.VIDEO_NOT_TAKEN),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Checks the form, turns the fields and media lines into a Tale, adds it through
	 * TotemApplication and closes the screen; nothing is saved when the title or story is empty.
	 */
	private void donePressed() {
		String title = taleTitle.getText().toString();
		String story = taleStory.getText().toString();
		String keywords = taleKeywords.getText().toString();

		if (!title.equals(getString(R.string.EMPTY_STRING))
				&& !story.equals(getString(R.string.EMPTY_STRING))) {
			// With no keywords, the title becomes the keyword text, so a title "Old Mill" gives
			// the single keyword "Old Mill"; a title containing commas is split like any other
			// keyword text.
			if (keywords.equals(getString(R.string.EMPTY_STRING))) {
				keywords = title;
			}
		} else {
			String text = null;
			// The title is checked first, so when both fields are empty only the title prompt is
			// shown.
			if (title.equals(getString(R.string.EMPTY_STRING))) {
				text = getString(R.string.ENTER_TALE_TITLE);
			} else if (story.equals(getString(R.string.EMPTY_STRING))) {
				text = getString(R.string.ENTER_TALE_STORY);
			}
			Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
			return;
		}

		// Prepare all fields
		String taleKeywords = keywords.trim();
		// Splits on commas and trims each piece, so " cats, dogs ,birds" gives "cats", "dogs" and
		// "birds"; StringTokenizer skips the empty token between consecutive commas.
		StringTokenizer st2 = new StringTokenizer(taleKeywords, ","); // comma
																		// separated
		ArrayList<String> kw = new ArrayList<String>();

		String keywordToken;
		while (st2.hasMoreTokens()) {
			keywordToken = st2.nextToken();
			keywordToken = keywordToken.trim();
			kw.add(keywordToken);
		}
		// Sized to the list so toArray fills this array and returns it.
		String[] keywordArray = new String[kw.size()];
		String mediaURLs = mediaLinks.getText().toString();
		StringTokenizer st = new StringTokenizer(mediaURLs, "\n");
		ArrayList<Media> al = new ArrayList<Media>();

		String mediaURL;
		// Each line of mediaLinks becomes one Media tagged with the YouTube type string; no lines
		// gives a tale with no media.
		while (st.hasMoreTokens()) {
			mediaURL = st.nextToken();
			Media media = new Media(mediaURL,
					getString(R.string.TYPE_YOUTUBE));
			al.add(media);
		}

		Media[] media = new Media[al.size()];
		// Get an ID for the new tale
		SharedPreferences settings = getSharedPreferences(
				getString(R.string.TOTEM_SETTINGS), 0);
		// The stored list order decides which end holds the newest tale; when unset it defaults to
		// ascending.
		boolean listTalesAscending = settings.getBoolean(
				getString(R.string.TALES_LIST_ORDER), true);

		TotemApplication app = TotemApplication.getInstance();
		List<Tale> tales = app.getTotem().getTales();
		int lastID = 0;
		// The ID is one past the end tale's: ascending IDs [1, 2, 5] take the last element, 5,
		// giving 6; descending [5, 2, 1] take the first, also giving 6; an empty list gives 1.
		if (tales.size() > 0) { // if there are already some in the list
			Tale lastTale;
			if (listTalesAscending) {
				lastTale = tales.get(tales.size() - 1);
			} else {
				lastTale = tales.get(0);
			}
			lastID = lastTale.getID();
		}

		// The creation time is stored as the current epoch milliseconds.
		Tale newTale = new Tale(lastID + 1, title, story, al.toArray(media),
				kw.toArray(keywordArray), System.currentTimeMillis());
		app.addTale(newTale);
		// Reset the form
		taleTitle.setText(getString(R.string.EMPTY_STRING));
		taleStory.setText(getString(R.string.EMPTY_STRING));
		this.taleKeywords.setText(getString(R.string.EMPTY_STRING));
		finish();
	}

	/**
	 * Requires a title and story, then opens the picker when both YouTube credentials are stored
	 * or YouTubeUserDialog when either is missing; with an incomplete form it only shows the
	 * prompt toast.
	 */
	public void addVideoPressed() {
		String title = taleTitle.getText().toString();
		String story = taleStory.getText().toString();
		boolean proceedToVideoUpload = false;

		// Check totem settings to find out if YouTube username and password are
		// specified
		SharedPreferences settings = getSharedPreferences(
				getString(R.string.TOTEM_SETTINGS), 0);
		// Both credentials default to the empty string, so an unset preference counts as missing.
		String youtubeUsername = settings.getString(
				getString(R.string.YOUTUBE_USERNAME_SETTING),
				getString(R.string.EMPTY_STRING));
		String youtubePassword = settings.getString(
				getString(R.string.YOUTUBE_PASSWORD_SETTING),
				getString(R.string.EMPTY_STRING));

		// Detect whether we're on mobile data as we may have to warn the user
		// that the upload will cost them money!
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// a device without a mobile radio, such as a Wi-Fi-only tablet, has no mobile network info
		NetworkInfo.State mobileState = mobileInfo == null ? null : mobileInfo.getState();

		// Check if user has entered a tale title and story
		if (!title.equals(getString(R.string.EMPTY_STRING))
				&& !story.equals(getString(R.string.EMPTY_STRING))) {
			proceedToVideoUpload = true;
		} else {
			String text = null;
			if (title.equals(getString(R.string.EMPTY_STRING))) {
				text = getString(R.string.ENTER_TALE_TITLE);
			} else if (story.equals(getString(R.string.EMPTY_STRING))) {
				text = getString(R.string.ENTER_TALE_STORY);
			}
			Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
			proceedToVideoUpload = false;
		}

		if (!youtubeUsername.equals(getString(R.string.EMPTY_STRING))
				&& !youtubePassword.equals(getString(R.string.EMPTY_STRING))) {
			if (proceedToVideoUpload == true) {
				// When mobile data is connected or connecting, a confirmation is shown first; its
				// OK opens the same picker dialog as the else branch.
				if (mobileState == NetworkInfo.State.CONNECTED
						|| mobileState == NetworkInfo.State.CONNECTING) {
					showCancellableAlert(this,
							getString(R.string.MOBILE_DATA_CHARGES),
							getString(R.string.USING_MOBILE_INTERNET));
				} else {
					// The dialog gets a VideoPickerCommand bound to this activity and a capture
					// button titled for video.
					MediaPickerCommand cmd = new VideoPickerCommand(
							this);
					MediaPickerDialog mediaDialog = new MediaPickerDialog(this,
							cmd);
					mediaDialog
							.setCaptureButtonTitle(getString(R.string.TAKE_VIDEO));
					mediaDialog.show();
				}
			}

		} else if (proceedToVideoUpload) {
			// Reached only when the form is filled and either credential is empty.
			YouTubeUserDialog dialog = new YouTubeUserDialog(this);
			dialog.show();
		}
	}

	public void launchVideoPicker() {
		// launch an intent to pick a video from the gallery
		Intent mediapickIntent = new Intent(Intent.ACTION_GET_CONTENT);
		mediapickIntent.setType("video/*");
		startActivityForResult(mediapickIntent,
				PICK_VIDEO_ACTIVITY_REQUEST_CODE);
	}

	public void launchVideoCapture() {
		// launch an intent to capture a video using the camera
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, 0);
		int videoQuality = 0; // lowest video quality
		// Quality 0 asks the camera for low quality, which keeps recordings small against the
		// 3,000,000-byte limit in onActivityResult.
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, videoQuality);
		// The landscape hint is shown before the camera starts.
		Toast.makeText(this, getString(R.string.USE_LANDSCAPE),
				Toast.LENGTH_LONG)
				.show();
		startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
	}

	/**
	 * Informational dialog whose single OK button only dismisses it.
	 */
	public void showAlert(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.show();

	}

	/**
	 * OK dismisses the alert and opens the video picker, while Cancel only dismisses it, so on
	 * mobile data the picker is reached only after the user confirms.
	 */
	public void showCancellableAlert(Context context, String title,
			String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						MediaPickerCommand cmd = new VideoPickerCommand(
								AddTaleActivity.this);
						MediaPickerDialog mediaDialog = new MediaPickerDialog(
								AddTaleActivity.this, cmd);
						mediaDialog
								.setCaptureButtonTitle(getString(R.string.TAKE_VIDEO));
						mediaDialog.show();
					}
				});
		builder.setNegativeButton(getString(R.string.CANCEL),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.show();

	}

}
