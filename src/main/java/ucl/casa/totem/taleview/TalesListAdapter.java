/*
 * Backs the tales list with the given list and builds one CustomTaleView per row; the 0 resource
 * id is never read by getView.
 */
package ucl.casa.totem.taleview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import ucl.casa.totem.Tale;

/**
 * Adapter of the tales list: each row is a CustomTaleView.
 */
public class TalesListAdapter extends ArrayAdapter<Tale> {

	public TalesListAdapter(Context context, List<Tale> tales) {
		super(context, 0, tales);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so every row is a new view and none is recycled.
		return new CustomTaleView(getContext(), parent, getItem(position));
	}
}
