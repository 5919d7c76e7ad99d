/*
 * Carries an upload's title, description, keywords, content Uri, file name and MIME type across an
 * Intent. writeToParcel and the private Parcel constructor must keep the same order, three
 * strings, the Uri, then two strings, or values land in the wrong fields. CREATOR is what Android
 * calls to rebuild the object.
 */
package ucl.casa.totem.youtube;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video to upload to YouTube, handed to YouTubeUploader under the extra key
 * "ucl.casa.totem.youtube.YouTubeVideo".
 */
public class YouTubeVideo implements Parcelable {
	public String title;
	public String description;
	public String keywords;
	public Uri uri;
	public String fileName;
	public String mimeType;

	public YouTubeVideo() {
	}

	private YouTubeVideo(Parcel in) {
		title = in.readString();
		description = in.readString();
		keywords = in.readString();
		// The Uri is read with Uri's own class loader so its Parcelable class can be found.
		uri = in.readParcelable(Uri.class.getClassLoader());
		fileName = in.readString();
		mimeType = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(keywords);
		out.writeParcelable(uri, flags);
		out.writeString(fileName);
		out.writeString(mimeType);
	}

	public static final Parcelable.Creator<YouTubeVideo> CREATOR = new Parcelable.Creator<YouTubeVideo>() {
		public YouTubeVideo createFromParcel(Parcel in) {
			return new YouTubeVideo(in);
		}

		public YouTubeVideo[] newArray(int size) {
			return new YouTubeVideo[size];
		}
	};
}
