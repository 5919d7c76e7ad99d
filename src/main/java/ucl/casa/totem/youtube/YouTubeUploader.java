/*
 * Runs one upload per launch. onCreate marks the result cancelled, reads the YouTubeVideo extra
 * and starts a background task. upload reads the whole file into memory and posts it with Basic
 * authorization through TotemApplication.execute. handleUploadResponse runs on the main thread: a
 * 201 finishes with the watch URL, anything else shows an alert whose button finishes the
 * activity.
 */
package ucl.casa.totem.youtube;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

import ucl.casa.totem.R;
import ucl.casa.totem.TotemApplication;
import ucl.casa.totem.command.Command;
import ucl.casa.totem.utils.Base64;
import ucl.casa.totem.utils.HTTPResponse;

/**
 * Uploads the YouTubeVideo it is started with to YouTube, with the stored YouTube username and
 * password, and returns RESULT_OK with the video's watch URL as data, or RESULT_CANCELED.
 */
public class YouTubeUploader extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.youtube_uploader);
		// Set first, so any exit before a 201, including the back key, reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		final YouTubeVideo video = getIntent().getParcelableExtra("ucl.casa.totem.youtube.YouTubeVideo");

		new AsyncTask<Void, Void, HTTPResponse>() {
			@Override
			protected HTTPResponse doInBackground(Void... params) {
				return upload(video);
			}

			@Override
			protected void onPostExecute(HTTPResponse response) {
				handleUploadResponse(response);
			}
		}.execute();
	}

	private HTTPResponse upload(YouTubeVideo video) {
		SharedPreferences settings = getSharedPreferences(getString(R.string.TOTEM_SETTINGS), 0);
		String username = settings.getString(getString(R.string.YOUTUBE_USERNAME_SETTING), "");
		String password = settings.getString(getString(R.string.YOUTUBE_PASSWORD_SETTING), "");
		try {
			InputStream in = getContentResolver().openInputStream(video.uri);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies 8192-byte chunks until read returns -1; the whole video is held in memory
			// before sending.
			for (int n; (n = in.read(buffer)) != -1;) {
				data.write(buffer, 0, n);
			}
			in.close();

			// Title, description and keywords travel as UTF-8 URL-encoded query parameters.
			String url = new StringBuilder(getString(R.string.YOUTUBE_UPLOAD_URL))
					.append("?title=").append(URLEncoder.encode(video.title, "UTF-8"))
					.append("&description=").append(URLEncoder.encode(video.description, "UTF-8"))
					.append("&keywords=").append(URLEncoder.encode(video.keywords, "UTF-8")).toString();
			HttpPost request = new HttpPost(url);
			request.setHeader("Authorization",
					"Basic " + new Base64().encode((username + ":" + password).getBytes("UTF-8")));
			ByteArrayEntity entity = new ByteArrayEntity(data.toByteArray());
			entity.setContentType(video.mimeType);
			request.setEntity(entity);

			return TotemApplication.getInstance().execute(request);
		} catch (IOException e) {
			e.printStackTrace();
			// A failure reading the file maps to -1009, like a network failure, and ends in the
			// unknown-error alert.
			return new HTTPResponse(-1009, e.getMessage());
		}
	}

	private void handleUploadResponse(HTTPResponse response) {
		int status = response.getStatusCode();
		if (status == 201) {
			Intent data = new Intent();
			// The trimmed body is appended to YOUTUBE_PREFIX to form the URL returned as the
			// result's data.
			data.setData(Uri.parse(getString(R.string.YOUTUBE_PREFIX) + response.getResponseBody().trim()));
			setResult(RESULT_OK, data);
			finish();
			return;
		}
		Command finish = new Command() {
			public void execute() {
				finish();
			}

			public void cancel() {
				finish();
			}
		};
		TotemApplication app = TotemApplication.getInstance();
		// 401 or 403 asks the user to check the stored YouTube credentials; any other status,
		// including -1009, gives the generic alert.
		if (status == 401 || status == 403) {
			app.showAlert(this, getString(R.string.YOUTUBE_AUTH_ERROR), getString(R.string.CHECK_YOUTUBE_CREDENTIALS), finish);
		} else {
			app.showAlert(this, getString(R.string.UNKNOWN_YOUTUBE_ERROR), getString(R.string.CONTACT_SUPPORT), finish);
		}
	}
}
