package ucl.casa.totem.taleview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The parent layout of the tales list. Once its children have their real heights, it lets
 * TalesListFragment place the bottom toolbar.
 */
public class TalesListLayout extends RelativeLayout {

	public TalesListLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		TalesListFragment fragment = TalesListFragment.getInstance();
		if (fragment != null) {
			fragment.layoutToolbar();
		}
	}
}
