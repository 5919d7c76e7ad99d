/*
 * Two-page form that builds a new Totem. A ViewSwitcher holds a first page for title, story and
 * keywords and a second page for photo, years and privacy. Next checks the first page before
 * switching. Done checks both years, builds the Totem in createTotem, passes it to
 * createTotemFromBlank and finishes. Add-photo opens a MediaPickerDialog whose command calls back
 * into takePicture or pickFromGallery. onActivityResult then loads and recompresses the image and
 * sets photoAdded, which createTotem reads. Cancel, and back on the first page, restore the
 * previous totem.
 */
package ucl.casa.totem.createtotem;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

import ucl.casa.totem.Media;
import ucl.casa.totem.MediaPickerDialog;
import ucl.casa.totem.R;
import ucl.casa.totem.Tale;
import ucl.casa.totem.Totem;
import ucl.casa.totem.TotemApplication;
import ucl.casa.totem.command.ImagePickerCommand;
import ucl.casa.totem.command.MediaPickerCommand;

/*
 * Activity which lets user add all fields for a new totem
 */

public class CreateTotemActivity extends Activity implements
		android.view.View.OnClickListener {

	/**
	 * Set at the end of each onCreate, so getInstance returns the most recently created activity,
	 * or null before any exists.
	 */
	private static CreateTotemActivity instance;
	private ViewSwitcher viewSwitcher;
	private TextView objectTitleLabel;
	private TextView objectStoryLabel;
	private TextView objectKeywordLabel;
	private TextView creationYearLabel;
	private TextView ownershipYearLabel;
	private TextView privacyLabel;
	private EditText objectTitle;
	private EditText objectStory;
	private EditText keywords;
	EditText creationYear;
	EditText ownershipYear;
	CheckBox privacySetting;
	private Button cancelButton;
	private Button nextButton;
	private Button backButton;
	private Button doneButton;
	ImageView totemPhoto;
	Button addPhotoButton;
	/**
	 * True only after an image has been loaded into totemPhoto; createTotem takes the photo from
	 * the view only when this is set, so the layout's default image is never saved.
	 */
	private boolean photoAdded;
	/**
	 * onActivityResult uses these request codes to tell a camera result from a gallery result.
	 */
	private static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 101;
	public static int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 102;

	/**
	 * MediaStore entry created in takePicture and given to the camera as its output target;
	 * onActivityResult reads the captured image from here, not from the result intent.
	 */
	private Uri photoUri;

	public static CreateTotemActivity getInstance() {
		return instance;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// create a ViewSwitcher
		viewSwitcher = new ViewSwitcher(this);

		// Loaded once and applied only to the label text views, not to the input fields.
		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/LobsterTwo-Regular.ttf");

		// ///////////////////////////////////////////////////////// //
		// ///////// Create the first of the two views ///////////// //
		// ///////////////////////////////////////////////////////// //

		View viewOne = View.inflate(this, R.layout.create_totem_one, null);

		// label text views

		objectTitleLabel = (TextView) viewOne
				.findViewById(R.id.object_title_label);
		objectStoryLabel = (TextView) viewOne
				.findViewById(R.id.object_story_label);
		objectKeywordLabel = (TextView) viewOne
				.findViewById(R.id.object_keywords_label);

		objectTitleLabel.setTypeface(font);
		objectStoryLabel.setTypeface(font);
		objectKeywordLabel.setTypeface(font);

		objectTitle = (EditText) viewOne.findViewById(R.id.title_text);
		objectStory = (EditText) viewOne.findViewById(R.id.story_text);
		keywords = (EditText) viewOne.findViewById(R.id.keywords_text);

		cancelButton = (Button) viewOne.findViewById(R.id.cancel_button);
		nextButton = (Button) viewOne.findViewById(R.id.next_button);

		cancelButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);

		// /////////////////////////////////////////////////////// //
		// ///////// Create the second of the two views ///////////// //
		// /////////////////////////////////////////////////////// //

		View viewTwo = View.inflate(this, R.layout.create_totem_two, null);

		totemPhoto = (ImageView) viewTwo.findViewById(R.id.totem_photo);

		// add photo button
		addPhotoButton = (Button) viewTwo.findViewById(R.id.add_photo);
		addPhotoButton.setOnClickListener(this);

		// text views holding labels
		creationYearLabel = (TextView) viewTwo
				.findViewById(R.id.creation_year_label);
		ownershipYearLabel = (TextView) viewTwo
				.findViewById(R.id.ownership_year_label);
		privacyLabel = (TextView) viewTwo.findViewById(R.id.privacy_setting);
		creationYearLabel.setTypeface(font);
		ownershipYearLabel.setTypeface(font);
		privacyLabel.setTypeface(font);

		// edit texts holding actual fields
		creationYear = (EditText) viewTwo.findViewById(R.id.creation_year_text);
		ownershipYear = (EditText) viewTwo
				.findViewById(R.id.ownership_year_text);
		// Both year fields start at the current calendar year, which already passes the
		// four-character check on Done.
		int calendarYear = Calendar.getInstance().get(Calendar.YEAR);
		String year = Integer.toString(calendarYear);
		creationYear.setText(year);
		ownershipYear.setText(year);
		// privacy check box
		privacySetting = (CheckBox) viewTwo.findViewById(R.id.privacy_setting);

		// buttons
		backButton = (Button) viewTwo.findViewById(R.id.back_button);
		doneButton = (Button) viewTwo.findViewById(R.id.done_button);

		backButton.setOnClickListener(this);
		doneButton.setOnClickListener(this);

		// link views to view switcher

		viewSwitcher.addView(viewOne);
		viewSwitcher.addView(viewTwo);

		// add ViewSwitcher to activity

		setContentView(viewSwitcher);

		instance = this;

	}

	public void onClick(View v) {

		if (v.equals(addPhotoButton)) {

			// The command wraps this activity so that the dialog's camera and gallery choices come
			// back as takePicture and pickFromGallery.
			MediaPickerCommand command = new ImagePickerCommand(this);
			MediaPickerDialog mediaDialog = new MediaPickerDialog(
					CreateTotemActivity.this, command);

			mediaDialog.show();

		} else if (v.equals(cancelButton)) {
			cancelPressed();
		} else if (v.equals(nextButton)) {

			// validate the input

			if (objectTitle.getText().toString().equals("")) {
				// Title is checked before story and only the first failure is shown; the second
				// page appears only when both are non-empty, and text made only of spaces counts
				// as non-empty.
				showToast(getString(R.string.PLEASE_ENTER_OBJECT_TITLE));
			} else if (objectStory.getText().toString().equals("")) {
				showToast(getString(R.string.PLEASE_ENTER_OBJECT_STORY));
			} else
				viewSwitcher.showNext();

		} else if (v.equals(backButton)) {
			viewSwitcher.showPrevious();
		} else if (v.equals(doneButton)) {

			// validate the input

			if (creationYear.getText().length() != 4
					|| ownershipYear.getText().length() != 4) {
				String text = null;
				if (creationYear.getText().length() != 4) {
					text = getString(R.string.INVALID_CREATION_YEAR);
				}
				if (ownershipYear.getText().length() != 4) {
					text = getString(R.string.INVALID_OWNERSHIP_YEAR);
				}
				showToast(text);
			} else {
				donePressed();
			}
		}
	}

	/**
	 * Runs only after the year check in onClick; it builds the totem, hands it to the application
	 * and closes the activity.
	 */
	private void donePressed() {

		TotemApplication app = TotemApplication.getInstance();

		Totem newTotem = createTotem();
		app.createTotemFromBlank(newTotem);

		finish();

	}

	/**
	 * Makes the previous totem current again, possibly null, and clears it; unlike
	 * LaunchCreateTotemActivityCommand.cancel, it neither checks the ID nor notifies totem
	 * listeners.
	 */
	private void cancelPressed() {
		TotemApplication app = TotemApplication.getInstance();
		app.setTotem(app.getPreviousTotem());
		app.setPreviousTotem(null);

		finish();

	}

	/**
	 * An empty MediaStore image entry is created first so the camera has a URI to write into.
	 */
	public void takePicture() {

		Toast toast = Toast.makeText(this,
				getString(R.string.USE_LANDSCAPE), Toast.LENGTH_LONG);
		toast.show();

		// create a path for the file and pass it into the intent
		ContentValues contentValues = new ContentValues();
		contentValues.put(MediaStore.Images.Media.TITLE, "totem-photo-name.jpg");
		contentValues.put(MediaStore.Images.Media.DESCRIPTION,
				"Image capture by camera");

		photoUri = getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

		// create Intent to take a picture and return control to the calling
		// application

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("android.intent.extra.screenOrientation", 0);
		intent.putExtra("android.intent.extra.videoQuality", 0);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

		// start the image capture Intent
		startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);

	}

	public void pickFromGallery() {

		Intent mediaPicker = new Intent(Intent.ACTION_GET_CONTENT);
		mediaPicker.setType("image/*");

		startActivityForResult(mediaPicker, PICK_IMAGE_ACTIVITY_REQUEST_CODE);

	}

	/**
	 * Results for other request codes are ignored. On RESULT_OK it reads the image's byte length,
	 * rejects it above 2,000,000 bytes, then decodes it, recompresses it and shows it; any other
	 * result code shows PHOTO_NOT_TAKEN.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// check the request code

		boolean imageCaptured = requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE;

		boolean imagePicked = requestCode == PICK_IMAGE_ACTIVITY_REQUEST_CODE;

		if ((imageCaptured | imagePicked) == true) {

			if (resultCode == Activity.RESULT_OK) {

				Uri pathURI = null;

				if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE)
					pathURI = photoUri;

				if (requestCode == PICK_IMAGE_ACTIVITY_REQUEST_CODE)
					pathURI = data.getData();

				try {

					ContentResolver contentResolver = this
							.getContentResolver();

					// The descriptor is opened only to read the length and is closed at once; the
					// bitmap is decoded separately below.
					AssetFileDescriptor assetFileDescriptor = contentResolver
							.openAssetFileDescriptor(pathURI, "r");

					// A 2,500,000-byte file is rejected and a 1,500,000-byte one is decoded; a
					// length of -1 is not above the limit, so it is decoded too.
					int originalImageSize = (int) assetFileDescriptor.getLength();
					assetFileDescriptor.close();

					// reject images above the size limit

					if (originalImageSize > 2000000)
						showToast(getString(R.string.IMAGE_TOO_LARGE));

					else {

						// compress image

						Bitmap originalBitMap = MediaStore.Images.Media
								.getBitmap(this.getContentResolver(), pathURI);
						// a provider may not know the size (-1)
						ByteArrayOutputStream stream = new ByteArrayOutputStream(
								Math.max(originalImageSize, 32));

						// Compresses at JPEG quality 75 and decodes the bytes back, so totemPhoto
						// shows, and createTotem later saves, the recompressed image.
						originalBitMap.compress(Bitmap.CompressFormat.JPEG,
								75, stream);
						byte[] compressedByteImage = stream.toByteArray();

						Bitmap compressedBitMap = BitmapFactory
								.decodeByteArray(compressedByteImage, 0,
										compressedByteImage.length);

						if (TotemApplication.DEBUG) {
							System.out
									.println(">>>>>>>>>>>>>>>>>>Orig Bitmap size:"
											+ originalImageSize
											+ " Compressed size:"
											+ compressedByteImage.length);
						}

						// set the image view

						totemPhoto.setImageBitmap(compressedBitMap);
						photoAdded = true;

					}

				} catch (FileNotFoundException fnfe) {
					// On any of these failures only a toast is shown; photoAdded and any photo
					// already in the view stay as they were.
					fnfe.printStackTrace();
					showToast("File Not Found!");
				} catch (IOException ioe) {
					ioe.printStackTrace();
					showToast("Unknown Error");
				} catch (OutOfMemoryError oome) {

					// An image under the byte limit can still decode to a bitmap too large for
					// memory; that error is caught here and reported.
					showToast("Memory Warning - image too large! Try setting your camera to a lower resolution");
				}

			} else if (resultCode == Activity.RESULT_CANCELED) {
				showToast(getString(R.string.PHOTO_NOT_TAKEN));

			} else {
				showToast(getString(R.string.PHOTO_NOT_TAKEN));

			}

		}

	}

	/**
	 * Reads every form field into a new Totem whose tale list holds one initial tale with the same
	 * title, story and keywords, no media, and the current time in milliseconds.
	 */
	private Totem createTotem() {

		Totem totem = new Totem();
		// -1 is the ID that LaunchCreateTotemActivityCommand.cancel refuses to restore.
		totem.setTotemID(-1);
		totem.setTitle(objectTitle.getText().toString());
		totem.setDescription(objectStory.getText().toString());

		String keywordsText = keywords.getText().toString();

		/*
		 * if keywords field is empty set the keywords to be the title
		 */
		if (keywordsText.equals(getString(R.string.EMPTY_STRING))) {
			keywordsText = objectTitle.getText().toString();
		}

		keywordsText = keywordsText.trim();

		// Splits on commas and trims each piece: " red, wooden ,toy " gives red, wooden and toy.
		// StringTokenizer skips the empty piece between adjacent commas, so "a,,b" gives a and b.
		StringTokenizer tokenizer = new StringTokenizer(keywordsText, ",");
		ArrayList<String> kw = new ArrayList<String>();

		while (tokenizer.hasMoreTokens()) {
			kw.add(tokenizer.nextToken().trim());
		}

		// the array handed to the totem is filled in place by kw.toArray below
		String[] keywords = new String[kw.size()];
		totem.setKeywords(keywords);

		// Create initial tale for totem

		Tale tale = new Tale(-1, objectTitle.getText().toString(), objectStory
				.getText().toString(), new Media[0], kw.toArray(keywords),
				System.currentTimeMillis());

		List<Tale> talesList = new ArrayList<Tale>(1);

		talesList.add(tale);
		totem.setTales(talesList);

		if (TotemApplication.DEBUG) {
			for (String keyw : kw.toArray(keywords)) {
				System.out.println(">>>>>>>>>>>>>>>>>>>keyword:" + keyw);
			}
		}

		// The drawable is used only when photoAdded is true; otherwise the totem gets a null
		// photo, whatever the view shows.
		BitmapDrawable drawable = (BitmapDrawable) totemPhoto.getDrawable();

		if (photoAdded) {

			totem.setPhoto(drawable.getBitmap());

		} else {
			totem.setPhoto(null);
		}

		// Integer.parseInt reads the year fields that passed the four-character check on Done.
		totem.setCreationYear(Integer.parseInt(creationYear.getText()
				.toString()));
		totem.setOwnershipYear(Integer.parseInt(ownershipYear.getText()
				.toString()));
		totem.setPrivate(privacySetting.isChecked());

		return totem;

	}

	/**
	 * Keys other than back go to the default Activity handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		if (TotemApplication.DEBUG) {
			System.out.println("onKeyDown pressed - keyCode:" + keyCode);
		}

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// back goes to the first view, or cancels from the first view
			if (viewSwitcher.getDisplayedChild() == 1) {
				viewSwitcher.showPrevious();
			} else {
				cancelPressed();
			}
			handled = true;
			break;
		}

		}
		if (!handled)
			handled = super.onKeyDown(keyCode, event);

		return handled;
	}

	private void showToast(String toastText) {

		Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();

	}

}
