/*
 * ImageView that keeps the Media item it was built for, returned by getMediaItem.
 */
package ucl.casa.totem;

import android.content.Context;
import android.widget.ImageView;

public class MediaThumbnail extends ImageView {
	
	private Media mediaItem;

	public Media getMediaItem() {
		return mediaItem;
	}

	public MediaThumbnail(Context context, Media media) {
		super(context);
		mediaItem = media;
	}
}
