package ucl.casa.totem.decoder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import ucl.casa.totem.R;
import ucl.casa.totem.TotemApplication;

/**
 * This view is overlaid on top of the camera preview. It adds the viewFinder
 * rectangle and partial transparency outside it, as well as a blinking inner
 * frame and cross hair.
 * 
 */
public class ViewFinder extends View {

	private static final long ANIMATION_DELAY = 500L;
	private static int alpha = 0xFF;

	/**
	 * Four translucent quads next to viewFinderFrame
	 */
	private int maskColor;

	/**
	 * Colour of the blinking inner frame and cross hair
	 */
	private int innerFrameColor;

	private long lastInnerFramePaint = 0L;

	private Rect innerFrame;

	/**
	 * The viewFinderFrame Rect. Everything outside of this Rect is translucent.
	 * This is a square centred in this View.
	 */
	private Rect viewfinderFrame;

	float displayDensity;
	int displayWidth;
	int displayHeight;

	// This constructor is used when the class is built from an XML resource.
	public ViewFinder(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		displayWidth = this.getWidth();
		displayHeight = this.getHeight();

		if (TotemApplication.DEBUG) {
			System.out.println("Display width " + displayWidth);
			System.out.println("Display height " + displayHeight);
		}

		// we'll keep the view finder nice and square
		int viewFinderSquareSize;
		if (displayHeight > displayWidth) {
			viewFinderSquareSize = displayHeight / 2;
		} else {
			viewFinderSquareSize = displayWidth / 2;
		}

		// Top left corner of frame
		int viewFinderLeftX = (displayWidth - viewFinderSquareSize) / 2;
		int viewFinderTopY = (displayHeight - viewFinderSquareSize) / 2;

		// Bottom right corner of frame
		int viewFinderRightX = (displayWidth + viewFinderSquareSize) / 2;
		int viewFinderBottomY = (displayHeight + viewFinderSquareSize) / 2;

		viewfinderFrame = new Rect(viewFinderLeftX, viewFinderTopY, viewFinderRightX,
				viewFinderBottomY);
		
		// now we calculate an inner frame inset by 1/8 of the main frame on each side
		innerFrame = new Rect();
		innerFrame.left = viewfinderFrame.left
				+ (viewfinderFrame.right - viewfinderFrame.left) / 8;
		innerFrame.top = viewfinderFrame.top
				+ (viewfinderFrame.bottom - viewfinderFrame.top) / 8;
		innerFrame.right = viewfinderFrame.right
				- (viewfinderFrame.right - viewfinderFrame.left) / 8;
		innerFrame.bottom = viewfinderFrame.bottom
				- (viewfinderFrame.bottom - viewfinderFrame.top) / 8;

		Resources resources = getResources();
		maskColor = resources.getColor(R.color.viewfinder_mask);
		innerFrameColor = resources.getColor(R.color.red);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		int canvasWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();

		if (TotemApplication.DEBUG) {
			System.out.println("Canvas width " + canvasWidth);
			System.out.println("Canvas height " + canvasHeight);
		}

		Paint paint = new Paint();
		paint.setColor(maskColor);
		Rect areaUnderFrame = new Rect();

		// pixels above the view finder
		areaUnderFrame.set(0, 0, canvasWidth, viewfinderFrame.top);
		canvas.drawRect(areaUnderFrame, paint);

		// pixels to the left of the view finder
		areaUnderFrame.set(0, viewfinderFrame.top, viewfinderFrame.left, viewfinderFrame.bottom + 1);
		canvas.drawRect(areaUnderFrame, paint);

		// pixels to the right of the view finder
		areaUnderFrame.set(viewfinderFrame.right + 1, viewfinderFrame.top, canvasWidth,
				viewfinderFrame.bottom + 1);
		canvas.drawRect(areaUnderFrame, paint);

		// pixels to the bottom of the view finder
		areaUnderFrame.set(0, viewfinderFrame.bottom + 1, canvasWidth, canvasHeight);
		canvas.drawRect(areaUnderFrame, paint);

		// The blinking inner frame and cross hair
		if (System.currentTimeMillis() - lastInnerFramePaint >= ANIMATION_DELAY) {
			paint.setColor(innerFrameColor);
			paint.setStrokeWidth(0);// tiny little line

			alpha = alpha ^ 0xFF; // toggles between on and off
			paint.setAlpha(alpha);

			// draw a little rectangle inside of the main view finder
			// top line
			canvas.drawLine(innerFrame.left, innerFrame.top, innerFrame.right, innerFrame.top,
					paint);
			// bottom line
			canvas.drawLine(innerFrame.left, innerFrame.bottom, innerFrame.right, innerFrame.bottom,
					paint);
			// right line
			canvas.drawLine(innerFrame.right, innerFrame.top, innerFrame.right, innerFrame.bottom,
					paint);
			// left line
			canvas.drawLine(innerFrame.left, innerFrame.top, innerFrame.left, innerFrame.bottom,
					paint);

			// vertical line
			canvas.drawLine(displayWidth / 2, viewfinderFrame.top, displayWidth / 2,
					viewfinderFrame.bottom, paint);
			// horizontal line
			canvas.drawLine(viewfinderFrame.right, displayHeight / 2, viewfinderFrame.left,
					displayHeight / 2, paint);

			lastInnerFramePaint = System.currentTimeMillis();
			// only redraw the view finder area to reduce flickering
			postInvalidateDelayed(ANIMATION_DELAY, viewfinderFrame.left, viewfinderFrame.top,
					viewfinderFrame.right, viewfinderFrame.bottom);
		}
	}

	public Rect getViewFinderRect() {
		return viewfinderFrame;
	}

}
