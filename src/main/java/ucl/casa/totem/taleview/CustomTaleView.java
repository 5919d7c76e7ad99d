package ucl.casa.totem.taleview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.method.HideReturnsTransformationMethod;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import ucl.casa.totem.Media;
import ucl.casa.totem.MediaThumbnail;
import ucl.casa.totem.R;
import ucl.casa.totem.Tale;
import ucl.casa.totem.TotemApplication;

/**
 * One tale row, stacked as top spacer, title, a horizontal row, then bottom spacer. The row holds
 * story and creation date on the left and media thumbnails on the right. Touching a thumbnail
 * opens its URL.
 */
public class CustomTaleView extends LinearLayout implements View.OnTouchListener {

	private int thumbWidth, thumbHeight;

	private TextView title, story;
	private LinearLayout subContainer, leftColumn, rightColumn;

	public CustomTaleView(Context context, ViewGroup parent, Tale tale) {
		super(context);

		this.setOrientation(LinearLayout.VERTICAL);

		// Get the scale of the screen, needed to compute appropriate
		// 'density independent pixels' when adding any Views/Widgets
		float scale = getResources().getDisplayMetrics().density;
		// Set the dimensions for the media thumbnail
		thumbWidth = (int) (80 * scale + 0.5f);
		thumbHeight = (int) (60 * scale + 0.5f);

		// (left, top, right, bottom)
		this.setPadding(10, 0, 10, 0);

		Media[] media = tale.getMedia();

		// Tale's title =============================================
		title = new TextView(context);
		title.setText(tale.getTitle());
		title.setTextColor(getResources().getColor(R.color.white));
		title.setMaxLines(1);
		Typeface font = Typeface.createFromAsset(context.getAssets(),
				"fonts/BebasNeue.ttf");
		title.setTypeface(font);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

		// Tale's body content (text) =========================
		story = new TextView(context);
		story.setTextColor(getResources().getColor(R.color.white));
		if (TotemApplication.DEBUG)
			System.out.println("!!!!!!!! PARENT WIDTH="
					+ parent.getWidth());
		int viewWidth = parent.getWidth();

		if (viewWidth == 0) {
			// the parent's width can be 0, so fall back to the display width
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			viewWidth = display.getWidth();
		}

		// allow for padding and the thumbnail width
		if (media.length > 0) {
			story.setWidth(viewWidth - (thumbWidth + 30));
		} else {
			story.setWidth(viewWidth - 20); // allow for padding
		}

		// Carriage returns in the story are not rendered.
		story.setTransformationMethod(HideReturnsTransformationMethod
				.getInstance());
		story.setText(tale.getText());

		// "Created" fields and Date of Creation ==================
		TextView created = new TextView(context);
		created.setTextColor(getResources().getColor(R.color.orange));
		Date createdDate = new Date(tale.getTimestamp());
		StringBuffer dateText = new StringBuffer(
				context.getString(R.string.CREATED))
				.append(" ")
				.append(SimpleDateFormat.getDateInstance().format(
						createdDate));
		created.setText(dateText);

		// create empty space above ====================
		View spacer_top = new View(context);
		spacer_top.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				10));

		// create subContainer for media thb and tale story
		subContainer = new LinearLayout(context);
		subContainer.setOrientation(LinearLayout.HORIZONTAL);
		subContainer.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		// create layout for left column, having the tale's story
		leftColumn = new LinearLayout(context);
		leftColumn.setOrientation(LinearLayout.VERTICAL);
		leftColumn.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		// add tale story
		leftColumn.addView(story);

		// add "Created" fields and Date of Creation
		leftColumn.addView(created);

		// create layout for right column, having media thumbnails
		rightColumn = new LinearLayout(context);
		rightColumn.setOrientation(LinearLayout.VERTICAL);
		rightColumn.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		// add padding at the left of the media thumbnail
		rightColumn.setPadding(10, 0, 0, 0);

		// Add media to the view
		for (int i = 0; i < media.length; i++) {
			Media mediaItem = media[i];
			ImageView image = new MediaThumbnail(context, mediaItem);
			LayoutParams layoutParams = new LayoutParams(thumbWidth, thumbHeight);

			image.setLayoutParams(layoutParams);
			image.setPadding(1, 1, 1, 1);
			image.setBackgroundResource(R.color.white);
			image.setOnTouchListener(this);
			Bitmap bmp = mediaItem.getThumbnail();
			// The thumbnail is scaled with filtering to the exact thumbnail size. The play button
			// is then drawn unscaled onto that copy, anchored at its top-left corner.
			Bitmap resizedbitmap = Bitmap.createScaledBitmap(bmp, thumbWidth,
					thumbHeight, true);

			// Check if it's a YouTube video - overlay a Play Button if it is
			if (mediaItem.getUrl()
					.startsWith(context.getString(R.string.YOUTUBE_PREFIX))
					|| mediaItem.getUrl().startsWith(
							context.getString(R.string.M_YOUTUBE_PREFIX))
					|| mediaItem.getUrl().startsWith(
							context.getString(R.string.SHORT_YOUTUBE_PREFIX))) {
				Bitmap bmOverlay = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.play_button);
				Canvas canvas = new Canvas(resizedbitmap);
				Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
				canvas.drawBitmap(bmOverlay, 0, 0, paint);
			}
			BitmapDrawable resizedbitmapDrawable = new BitmapDrawable(
					context.getResources(), resizedbitmap);
			image.setImageDrawable(resizedbitmapDrawable);
			rightColumn.addView(image);

			// add spacing / vertical padding between each thumbnail, when there
			// are more than 1
			if (i != media.length - 1) // if not the last item
			{
				View spacer = new View(context);
				spacer.setLayoutParams(new LayoutParams(thumbWidth, 10));
				rightColumn.addView(spacer);
			}
		}

		// create empty space below
		View spacer_bottom = new View(context);
		spacer_bottom.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				10));

		addView(spacer_top);
		addView(title);
		addView(subContainer);
		addView(spacer_bottom);

		subContainer.addView(leftColumn);
		subContainer.addView(rightColumn);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Set the background to orange when it's pressed
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			v.setBackgroundResource(R.color.orange);

		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			v.setBackgroundResource(R.color.white);

			// Set the background back and
			// go to URL (play video, launch WB, etc)
			MediaThumbnail mediaThumb = (MediaThumbnail) v;
			String url = mediaThumb.getMediaItem().getUrl();
			TotemApplication.getInstance().handleURL(url);
		}
		if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			v.setBackgroundResource(R.color.white);
		}
		return true;
	}
}
