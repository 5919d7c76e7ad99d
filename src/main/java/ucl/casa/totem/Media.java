/*
 * Serializable media item holding a URL, a type string and a thumbnail. With no type given, the
 * constructor infers it from URL prefixes kept in string resources, and each item starts with the
 * default thumbnail. The thumbnail is wrapped in SerializableBitmap, while the transient Resources
 * is not serialized.
 */
package ucl.casa.totem;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;

public class Media implements Serializable {
	private static final long serialVersionUID = -2551602687506691446L;
	
	private String url;
	private String type;
	private SerializableBitmap thumbnail;
	private transient Resources res;

	public Media(String mediaURL, String mediaType) {
		url = mediaURL;
		res = TotemApplication.getInstance().getResources();
		
		if (mediaType == null) {
			// url must be non-null here; a match on any of the three prefixes gives the YouTube
			// type, anything else gives the other type.
			if (url.startsWith(res.getString(R.string.YOUTUBE_PREFIX)) ||
					url.startsWith(res.getString(R.string.M_YOUTUBE_PREFIX)) ||
					url.startsWith(res.getString(R.string.SHORT_YOUTUBE_PREFIX))) {
				type = res.getString(R.string.TYPE_YOUTUBE);				
			} else {
				type = res.getString(R.string.TYPE_OTHER);
			}	
		} else {
			type = mediaType;
		}
		Bitmap thumbnail = BitmapFactory.decodeResource(res, R.drawable.default_thumbnail);		
		setThumbnail(thumbnail);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
	
	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = new SerializableBitmap(thumbnail);
	}
	
	public Bitmap getThumbnail() {
		return thumbnail.bitmap;
	}
}
