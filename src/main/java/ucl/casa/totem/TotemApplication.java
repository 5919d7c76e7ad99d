/*
 * Keeps the app-wide current and previous Totem, passes changes to registered TotemListeners,
 * builds alert dialogs and runs every story-portal request. Each job (tag lookup, totem creation,
 * tale upload, user registration) starts an AsyncTask. Its doInBackground builds the request
 * through the APIAdapter methods and post, signedPost or execute. Its onPostExecute turns the
 * HTTPResponse into totem changes, a tab switch or an alert. The totem, previousTotem and
 * pendingTale fields are changed in the job starters and in onPostExecute callbacks, never in
 * doInBackground. addTale must set pendingTale before handleAddTaleResponse reads it, and
 * createTotemFromBlank expects the blank totem from lookUpTag to still be current.
 */
package ucl.casa.totem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.zxing.Result;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ucl.casa.totem.command.AddTaleCommand;
import ucl.casa.totem.command.CheckUserCredentialsCommand;
import ucl.casa.totem.command.Command;
import ucl.casa.totem.command.CreateTotemCommand;
import ucl.casa.totem.command.LaunchCreateTotemActivityCommand;
import ucl.casa.totem.register.RegisterActivity;
import ucl.casa.totem.register.TotemUser;
import ucl.casa.totem.utils.AuthHandler;
import ucl.casa.totem.utils.HTTPResponse;
import ucl.casa.totem.utils.LocationHandler;
import ucl.casa.totem.utils.Utilities;

/**
 * The application: holds the current totem, tells its listeners when it changes, shows alerts,
 * and is the app's client of the story-portal server. Requests run off the main thread; their
 * answers are handled on it.
 */
public class TotemApplication extends Application implements APIAdapter {
	/**
	 * Mirrors the build's debug flag from BuildConfig.
	 */
	public static final boolean DEBUG = BuildConfig.DEBUG;

	/**
	 * Assigned in onCreate, so getInstance returns null until the Application has been created.
	 */
	private static TotemApplication instance;

	/**
	 * The totem the tabs show: one parsed from the server, a blank one with id -1 for an
	 * unassigned tag, or one being created. Assigning it, directly or through setTotem, tells no
	 * listener; callers call notifyTotemListeners themselves.
	 */
	public Totem totem;
	/**
	 * Saved by lookUpTag just before a blank totem replaces the current one, and cleared by
	 * handleCreateTotemResponse once the new totem exists on the server.
	 */
	private Totem previousTotem;
	/**
	 * The "tap the tag now" alert, closed by TabsActivity once the tag is written.
	 */
	public AlertDialog dismissableDialog;
	/**
	 * Notified in the order added; addTotemListener skips a listener already present (by equals),
	 * so each is told once per change.
	 */
	private List<TotemListener> listeners = new ArrayList<TotemListener>();
	/**
	 * The tale being sent to the server, added to the totem when the server accepts it.
	 */
	private Tale pendingTale;

	public static TotemApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// The location setting defaults to true, so tracking starts on first launch; when the
		// setting is false nothing here switches the handler off.
		SharedPreferences settings = getSharedPreferences(getString(R.string.TOTEM_SETTINGS), Context.MODE_PRIVATE);
		if (settings.getBoolean(getString(R.string.LOCATION_SETTING), true)) {
			LocationHandler.getInstance().setActive(true);
		}
	}

	public Totem getTotem() {
		return totem;
	}

	public void setTotem(Totem totem) {
		this.totem = totem;
	}

	public Totem getPreviousTotem() {
		return previousTotem;
	}

	public void setPreviousTotem(Totem previousTotem) {
		this.previousTotem = previousTotem;
	}

	public void addTotemListener(TotemListener listener) {
		// A second add of an equal listener is ignored, so a single removeTotemListener fully
		// unregisters it.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeTotemListener(TotemListener listener) {
		listeners.remove(listener);
	}

	public void notifyTotemListeners(Totem totem) {
		// Listeners must not add or remove listeners from inside totemUpdated: this for-each runs
		// over the live list and would throw ConcurrentModificationException.
		for (TotemListener listener : listeners) {
			listener.totemUpdated(totem);
		}
	}

	/**
	 * Re-sorts the current totem's tales by the order setting (see Tale.compareTo).
	 */
	public void reorderTales() {
		// With no totem or a null tale list nothing is sorted and no listener is told.
		if (totem != null && totem.getTales() != null) {
			Collections.sort(totem.getTales());
			notifyTotemListeners(totem);
		}
	}

	// ---------------------------------------------------------------- alerts and views

	public AlertDialog showAlert(Context context, String title, String message) {
		// The OK button has no listener, so it only dismisses; the shown dialog is returned so a
		// caller can close it later, as handleCreateTotemResponse does through dismissableDialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.OK), null);
		return builder.show();
	}

	/**
	 * The command runs only when OK is pressed; closing the dialog any other way runs nothing.
	 */
	public void showAlert(Activity activity, String title, String message, final Command command) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				command.execute();
			}
		});
		builder.show();
	}

	/**
	 * The positive button runs command.execute and the negative one command.cancel; a back-key
	 * dismissal calls neither.
	 */
	public void showAlert(Activity activity, String title, String message, final Command command,
			String positive, String negative) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				command.execute();
			}
		});
		builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				command.cancel();
			}
		});
		builder.show();
	}

	public void showRegistrationView() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(this, RegisterActivity.class);
		// NEW_TASK is required because the activity is started from the Application context, not
		// from an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Opens a media URL: YouTube videos in the YouTube player, anything else with a view intent.
	 */
	public void handleURL(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The media type is worked out from the URL alone; on a YouTube match the intent is pinned
		// to the player component named in resources, otherwise the system picks a handler.
		if (new Media(url, null).getType().equals(getString(R.string.TYPE_YOUTUBE))) {
			intent.setClassName(getString(R.string.youtube_player_package), getString(R.string.youtube_player_class));
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	// ---------------------------------------------------------------- jobs

	public void getTalesForRFID(String id) {
		// RFID lookups always count as portal tags, so an unknown RFID id (404) offers to create a
		// new thing instead of showing its contents.
		lookUpTag(id, getString(R.string.RFID), true);
	}

	/**
	 * A portal QR code is looked up by the tag id it holds, any other code by its whole text.
	 */
	public void getTalesForQR(Result result) {
		String text = result.getText();
		// extractTagId returns the INVALID_QRCODE string when the text holds no portal tag id;
		// such a code is then looked up by its full text and, on 404, its contents are shown
		// instead of a create offer.
		String tagId = Utilities.extractTagId(text);
		boolean portalCode = !tagId.equals(getString(R.string.INVALID_QRCODE));
		lookUpTag(portalCode ? tagId : text, getString(R.string.QRCODE), portalCode);
	}

	/**
	 * On the main thread afterwards: a parsed totem becomes current, listeners are told and tab 1
	 * is shown; a 404 for a portal tag installs a blank totem and offers creation; a 404 otherwise
	 * shows the code's contents; any other result goes to showRequestError.
	 */
	private void lookUpTag(final String id, final String type, final boolean portalTag) {
		new AsyncTask<Void, Void, Totem>() {
			// Written in doInBackground and read in onPostExecute; AsyncTask makes the background
			// write visible to the callback.
			HTTPResponse response;

			@Override
			protected Totem doInBackground(Void... params) {
				response = getTalesFromServer(id, type);
				// Only a 200 body is parsed; bad JSON yields null, and with status 200
				// onPostExecute falls through to showRequestError, which reports an unknown error.
				if (response.getStatusCode() == 200) {
					try {
						return handleGetTalesResponse(response.getResponseBody());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Totem found) {
				TabsActivity tabs = TabsActivity.getInstance();
				if (found != null) {
					setTotem(found);
					notifyTotemListeners(found);
					tabs.setTab(1, false);
				} else if (response.getStatusCode() == 404 && portalTag) {
					// Id -1 marks a totem not yet on the server; tag id and type come from the
					// lookup so createTotemFromBlank can copy them.
					Totem blank = new Totem();
					blank.setTotemID(-1);
					blank.setTagID(id);
					blank.setTagType(type);
					// Only RFID blanks get PENDING_DATA_WRITE; that state is copied to the created
					// totem, and handleCreateTotemResponse then keeps the tap-the-tag alert in
					// dismissableDialog.
					if (type.equals(getString(R.string.RFID))) {
						blank.setNFCState(Totem.PENDING_DATA_WRITE);
					}
					// The blank replaces the current totem without notifying listeners, so the
					// tabs keep showing the previous one.
					setPreviousTotem(totem);
					setTotem(blank);
					showAlert(tabs, getString(R.string.UNASSIGNED_TAG), getString(R.string.ASSIGN_NEW_THING),
							new LaunchCreateTotemActivityCommand(TotemApplication.this),
							getString(R.string.OK), getString(R.string.CANCEL));
				} else if (response.getStatusCode() == 404) {
					String message = getString(R.string.CONTENTS_ARE) + " " + id;
					// Contents beginning with HTTP_PREFIX get a button that opens them through
					// handleURL; the cancel branch does nothing.
					if (id.toLowerCase().startsWith(getString(R.string.HTTP_PREFIX))) {
						showAlert(tabs, getString(R.string.NOT_TOTEM_QRCODE), message, new Command() {
							public void execute() {
								handleURL(id);
							}

							public void cancel() {
							}
						}, getString(R.string.LAUNCH_BROWSER), getString(R.string.CANCEL));
					} else {
						showAlert(tabs, getString(R.string.NOT_TOTEM_QRCODE), message);
					}
				} else {
					// No retry command is passed, so a 400 or 401 here leads to the unknown-error
					// alert rather than a new login.
					showRequestError(response, null);
				}
			}
		}.execute();
	}

	/**
	 * Creates the totem filled in by CreateTotemActivity for the tag of the blank totem that is
	 * current.
	 */
	public void createTotemFromBlank(final Totem newTotem) {
		Totem blank = getTotem();
		// Skipped when no totem is current or newTotem is already current, so a second call for
		// the same totem keeps its fields.
		if (blank != null && blank != newTotem) {
			newTotem.setTagID(blank.getTagID());
			newTotem.setTagType(blank.getTagType());
			newTotem.setNFCState(blank.getNFCState());
		}
		// Made current before the request because handleCreateTotemResponse works on getTotem(),
		// not on newTotem.
		setTotem(newTotem);
		new AsyncTask<Void, Void, HTTPResponse>() {
			@Override
			protected HTTPResponse doInBackground(Void... params) {
				return createTotemOnServer(newTotem);
			}

			@Override
			protected void onPostExecute(HTTPResponse response) {
				handleCreateTotemResponse(response);
			}
		}.execute();
	}

	public void addTale(Tale tale) {
		// handleAddTaleResponse works on this field, not on the task's argument; it stays set
		// after a failure so AddTaleCommand can resend it.
		pendingTale = tale;
		// A totem must be current; its id is read now, so the tale goes to the totem current at
		// submission even if another becomes current meanwhile.
		final int totemID = getTotem().getTotemID();
		new AsyncTask<Tale, Void, HTTPResponse>() {
			@Override
			protected HTTPResponse doInBackground(Tale... tales) {
				HTTPResponse response = addTaleToServer(totemID, tales[0]);
				// Thumbnails are fetched only once the server has accepted the tale, still on the
				// background thread.
				if (response.getStatusCode() == 201) {
					loadThumbnails(tales[0].getMedia());
				}
				return response;
			}

			@Override
			protected void onPostExecute(HTTPResponse response) {
				handleAddTaleResponse(response);
			}
		}.execute(tale);
	}

	public void registerNewUser(final TotemUser user) {
		new AsyncTask<Void, Void, HTTPResponse>() {
			@Override
			protected HTTPResponse doInBackground(Void... params) {
				// Registration is sent unsigned, with no login step.
				return post(getString(R.string.ADD_USER_URL), jsonEntity(Utilities.buildJSONCreateUser(user)));
			}

			@Override
			protected void onPostExecute(HTTPResponse response) {
				// The status is not checked here; RegisterActivity handles every outcome.
				RegisterActivity.getInstance().handleRegisterUserResponse(response);
			}
		}.execute();
	}

	// ---------------------------------------------------------------- APIAdapter

	public HTTPResponse getTalesFromServer(String barcode, String keyType) {
		LocationHandler location = LocationHandler.getInstance();
		// An unsigned request carrying the key type, the tag id or code text, and the current
		// location.
		String body = Utilities.buildJSONGetTales(keyType, barcode, location.getLatitude(), location.getLongitude());
		return post(getString(R.string.GET_TALES_URL), jsonEntity(body));
	}

	/**
	 * Runs inside doInBackground. Missing required keys throw JSONException; description and
	 * issuer become null when absent, and the tales come back sorted by Tale.compareTo.
	 */
	public Totem handleGetTalesResponse(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		Totem found = new Totem();
		found.setTotemID(json.getInt(getString(R.string.TOTEM_ID)));
		found.setTitle(json.getString(getString(R.string.TOTEM_NAME)));
		found.setDescription(json.optString(getString(R.string.TOTEM_DESCRIPTION), null));
		found.setTagID(json.getString(getString(R.string.TAG_ID)));
		found.setTagType(json.getString(getString(R.string.TAG_TYPE)));
		found.setTagIssuer(json.optString(getString(R.string.QRCODE_ISSUER), null));
		String photoURL = json.optString(getString(R.string.TOTEM_PHOTO));
		// optString without a default gives "" for a missing key, so no load is tried; a failed
		// load leaves the photo unset.
		if (photoURL.length() > 0) {
			Bitmap photo = Utilities.loadImage(photoURL);
			if (photo != null) {
				found.setPhoto(photo);
			}
		}
		JSONArray jsonTales = json.getJSONArray(getString(R.string.TOTEM_TALES));
		List<Tale> tales = new ArrayList<Tale>();
		for (int i = 0; i < jsonTales.length(); i++) {
			JSONObject jsonTale = jsonTales.getJSONObject(i);
			JSONArray jsonMedia = jsonTale.optJSONArray(getString(R.string.TALE_MEDIA));
			// A tale without a media array gets zero media and the loop below never touches
			// jsonMedia.
			Media[] media = new Media[jsonMedia == null ? 0 : jsonMedia.length()];
			for (int j = 0; j < media.length; j++) {
				JSONObject item = jsonMedia.getJSONObject(j);
				media[j] = new Media(item.getString(getString(R.string.MEDIA_URL)),
						item.optString(getString(R.string.MEDIA_TYPE), null));
			}
			loadThumbnails(media);
			// Keywords are split on single spaces after trimming, e.g. " tea  cup " gives "tea",
			// "", "cup"; an empty string gives no keywords rather than one empty one.
			String keywords = jsonTale.optString(getString(R.string.TALE_KEYWORDS)).trim();
			tales.add(new Tale(jsonTale.getInt(getString(R.string.TALE_ID)),
					jsonTale.getString(getString(R.string.TALE_TITLE)),
					jsonTale.getString(getString(R.string.TALE_STORY)), media,
					keywords.length() == 0 ? new String[0] : keywords.split(" "),
					jsonTale.optLong(getString(R.string.TALE_CREATED))));
		}
		Collections.sort(tales);
		found.setTales(tales);
		return found;
	}

	public HTTPResponse createTotemOnServer(Totem newTotem) {
		LocationHandler location = LocationHandler.getInstance();
		String json = Utilities.buildJSONCreateTotem(newTotem, location.getLatitude(), location.getLongitude());
		// Built from "totem" and the current time in milliseconds; the same string must go into
		// both the body and the content type.
		String boundary = "totem" + System.currentTimeMillis();
		byte[] body;
		if (newTotem.getPhoto() != null) {
			body = Utilities.buildCreateTotemBodyWithJSON(json, newTotem.getPhoto(), boundary,
					getString(R.string.CONTENT_TYPE_JPEG));
		} else {
			// Without a photo the multipart body still has a part, with empty data typed as
			// octet-stream.
			body = Utilities.buildMultiPartPayload(json, new byte[0], boundary,
					getString(R.string.CONTENT_TYPE_OCTET_STREAM));
		}
		ByteArrayEntity entity = new ByteArrayEntity(body);
		entity.setContentType(getString(R.string.CONTENT_TYPE_MULTIPART) + boundary);
		try {
			String url = String.format(getString(R.string.CREATE_TOTEM_URL),
					URLEncoder.encode(newTotem.getTagID(), "UTF-8"), URLEncoder.encode(newTotem.getTagType(), "UTF-8"));
			return signedPost(url, entity);
		} catch (IOException e) {
			// Status -1 marks a failure before sending; showRequestError reports it as an unknown
			// error.
			return new HTTPResponse(-1, e.getMessage());
		}
	}

	/**
	 * addTale passes the totem's server id here, which fills the ADD_TALE_URL pattern.
	 */
	public HTTPResponse addTaleToServer(int currentTotemIndex, Tale tale) {
		LocationHandler location = LocationHandler.getInstance();
		String json = Utilities.buildJSONAddTale(tale, location.getLatitude(), location.getLongitude());
		return signedPost(String.format(getString(R.string.ADD_TALE_URL), currentTotemIndex), jsonEntity(json));
	}

	/**
	 * Works on whatever totem is current when the answer arrives. A non-201 is reported with a
	 * CreateTotemCommand so a refused login can be retried.
	 */
	public void handleCreateTotemResponse(HTTPResponse response) {
		Totem created = getTotem();
		if (response.getStatusCode() != 201) {
			showRequestError(response, new CreateTotemCommand(created));
			return;
		}
		try {
			JSONObject json = new JSONObject(response.getResponseBody());
			created.setTotemID(json.getInt(getString(R.string.TOTEM_ID)));
			// The new totem must hold at least one tale, whose server id comes back with the totem
			// id; bad JSON leaves the ids unchanged but the success path still runs.
			created.getTales().get(0).setID(json.getInt(getString(R.string.TALE_ID)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setPreviousTotem(null);
		notifyTotemListeners(created);
		TabsActivity tabs = TabsActivity.getInstance();
		tabs.setTab(1, false);
		// For an RFID tag still to be written, the alert is kept in dismissableDialog so
		// TabsActivity can close it after the write.
		if (created.getNFCState() == Totem.PENDING_DATA_WRITE) {
			dismissableDialog = showAlert(tabs, getString(R.string.CONGRATULATIONS), getString(R.string.YOUR_OBJECT_ADDED_NOW_TAP));
		} else {
			showAlert(tabs, getString(R.string.CONGRATULATIONS), getString(R.string.YOUR_OBJECT_ADDED));
		}
	}

	/**
	 * On success the tale's server id is set, the tale is appended to the totem current at that
	 * moment, and reorderTales sorts and notifies the listeners.
	 */
	public void handleAddTaleResponse(HTTPResponse response) {
		if (response.getStatusCode() != 201) {
			showRequestError(response, new AddTaleCommand(pendingTale));
			return;
		}
		try {
			pendingTale.setID(new JSONObject(response.getResponseBody()).getInt(getString(R.string.TALE_ID)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getTotem().getTales().add(pendingTale);
		pendingTale = null;
		reorderTales();
		showAlert(TabsActivity.getInstance(), getString(R.string.CONGRATULATIONS), getString(R.string.YOUR_TALE_ADDED));
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * A refused login or signature asks for the credentials again and retries the command;
	 * anything else is reported.
	 */
	private void showRequestError(HTTPResponse response, Command command) {
		// For example, a lookup passes no command, so its 401 gives the unknown-error alert, while
		// a tale upload's 401 asks for credentials and retries AddTaleCommand.
		Activity activity = TabsActivity.getInstance();
		int status = response.getStatusCode();
		if (command != null && (status == 400 || status == 401)) {
			// Clearing the flag makes the next signedPost log in again before signing.
			AuthHandler.setLoggedIn(false);
			new CheckUserCredentialsCommand(activity, command).execute();
		} else if (status == -1009) {
			showAlert(activity, getString(R.string.NO_NETWORK), getString(R.string.REQUIRES_NETWORK_ACCESS));
		} else {
			showAlert(activity, getString(R.string.UNKNOWN_ERROR), getString(R.string.CONTACT_SUPPORT));
		}
	}

	/**
	 * Called from background work only (addTale's doInBackground and handleGetTalesResponse); only
	 * YouTube items get a thumbnail, and a failed load leaves the old one.
	 */
	private void loadThumbnails(Media[] media) {
		for (Media item : media) {
			if (item.getType().equals(getString(R.string.TYPE_YOUTUBE))) {
				Bitmap thumbnail = Utilities.loadYouTubeThumbnail(item.getUrl(), 0, 0);
				if (thumbnail != null) {
					item.setThumbnail(thumbnail);
				}
			}
		}
	}

	private AbstractHttpEntity jsonEntity(String json) {
		// The JSON is sent as UTF-8 bytes under the MIME type from resources.
		StringEntity entity = new StringEntity(json, "UTF-8");
		entity.setContentType(getString(R.string.MIME_TYPE_JSON));
		return entity;
	}

	/**
	 * Posts a request signed with the token of the stored user, logging in first when needed.
	 */
	private HTTPResponse signedPost(String url, HttpEntity entity) {
		// A failed login is returned as this request's response, so callers see the login's
		// status; a 401 from it reaches showRequestError like a refused request.
		if (!AuthHandler.loggedIn()) {
			HTTPResponse login = AuthHandler.loginSecure();
			if (login.getStatusCode() != 200) {
				return login;
			}
		}
		SharedPreferences settings = getSharedPreferences(getString(R.string.TOTEM_SETTINGS), Context.MODE_PRIVATE);
		// An empty username is used when none is stored.
		String username = settings.getString(getString(R.string.USERNAME_SETTING), "");
		String timestamp = Utilities.timestamp();
		HttpPost request = new HttpPost(url);
		request.setHeader(getString(R.string.HEADER_USERNAME), username);
		request.setHeader(getString(R.string.HEADER_TIMESTAMP), timestamp);
		// The signature covers username, token, URL and timestamp; the body is not an input to it.
		request.setHeader(getString(R.string.HEADER_SIGNATURE),
				Utilities.signature(username, AuthHandler.getToken(), url, timestamp));
		request.setEntity(entity);
		return execute(request);
	}

	/**
	 * Unsigned: no login check and no signature headers.
	 */
	private HTTPResponse post(String url, HttpEntity entity) {
		HttpPost request = new HttpPost(url);
		request.setEntity(entity);
		return execute(request);
	}

	/**
	 * Sends the request; a network failure gives the status code -1009.
	 */
	public HTTPResponse execute(HttpPost request) {
		try {
			HttpResponse response = new DefaultHttpClient().execute(request);
			HttpEntity entity = response.getEntity();
			String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
			return new HTTPResponse(response.getStatusLine().getStatusCode(), body);
		} catch (IOException e) {
			e.printStackTrace();
			return new HTTPResponse(-1009, e.getMessage());
		}
	}
}
