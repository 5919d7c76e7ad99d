/*
 * Shows the empty_tales layout in the Tales tab; when there is no container to hold the view it
 * returns null instead.
 */
package ucl.casa.totem.taleview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ucl.casa.totem.R;

/**
 * The Tales tab while no totem is loaded.
 */
public class EmptyTaleFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		return inflater.inflate(R.layout.empty_tales, container, false);
	}
}
