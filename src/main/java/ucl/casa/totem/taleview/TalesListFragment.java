/*
 * Shows the tales of the current totem as a list, under a header with its title, description and
 * photo, plus an add-tale button and a bottom toolbar that appears only for tags whose issuer
 * matches the KOLUMBUS string. onCreateView builds the views, registers the fragment as a totem
 * listener and records it as the static instance; onDestroyView undoes both. onResume and every
 * totemUpdated callback go through reload, which fills the header and sets a fresh
 * TalesListAdapter, or shows a scan prompt and an empty list when the totem is null. layoutToolbar
 * only has an effect once layout has given the views real heights, because addBottomToolbar skips
 * while they are still zero.
 */
package ucl.casa.totem.taleview;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextPaint;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ucl.casa.totem.R;
import ucl.casa.totem.Tale;
import ucl.casa.totem.Totem;
import ucl.casa.totem.TotemApplication;
import ucl.casa.totem.TotemListener;
import ucl.casa.totem.UserCredentialsDialog;
import ucl.casa.totem.UserCredentialsRegisterDialog;
import ucl.casa.totem.command.Command;
import ucl.casa.totem.command.LaunchAddTaleCommand;

public class TalesListFragment extends ListFragment implements View.OnClickListener, TotemListener {

	private TalesListLayout parentLayout;
	private TextView title;
	private TextView subtitle;
	private ImageView photo;
	private ListView list;
	private Button taleButton;

	private LinearLayout totemLayout;
	private LinearLayout bottomToolbar;
	private Button kolumbusButton;

	/**
	 * Set by onCreateView and cleared by onDestroyView only if it still points at this fragment,
	 * so an older fragment being destroyed cannot clear a newer one.
	 */
	private static TalesListFragment instance = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container nothing is inflated, the view fields stay unset and the fragment is
		// not registered as a listener.
		if (container == null) {
			return null;
		}

		RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.list_tales, container, false);
		parentLayout = (TalesListLayout)view.findViewById(R.id.parent_layout);

		title = (TextView) view.findViewById(R.id.list_title);
		Typeface titleFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/BebasNeue.ttf");
		title.setTypeface(titleFont);

		subtitle = (TextView) view.findViewById(R.id.list_subtitle);
		Typeface subtitleFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/LobsterTwo-BoldItalic.ttf");
		subtitle.setTypeface(subtitleFont);
		// Hides carriage-return characters in the description so they do not show in the subtitle.
		subtitle.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

		photo = (ImageView) view.findViewById(R.id.totem_photo);
		// One pixel of padding over a white background draws a thin white frame around the photo.
		photo.setPadding(1, 1, 1, 1);
		photo.setBackgroundResource(R.color.white);

		list = (ListView)view.findViewById(android.R.id.list);

		ViewGroup header = (ViewGroup)inflater.inflate(R.layout.list_header, list, false);
		// The header is not selectable, and it is added before the first setListAdapter call in
		// reload, the order older list views require.
		list.addHeaderView(header, null, false);

		taleButton = (Button) view.findViewById(R.id.add_tale_button);
		taleButton.setOnClickListener(this);
		// Stays disabled until reload receives a non-null totem.
		taleButton.setEnabled(false);
		
		totemLayout = (LinearLayout) view.findViewById(R.id.layout_totem_tales);
		bottomToolbar = (LinearLayout) view.findViewById(R.id.layout_kolumbus);
		
		kolumbusButton = (Button) view.findViewById(R.id.kolumbus_button);
		kolumbusButton.setOnClickListener(this);

		// From here on every totem change reaches totemUpdated and so reload.
		TotemApplication.getInstance().addTotemListener(this);
		instance = this;
		
		return view;
	}
	
	public static TalesListFragment getInstance() {
		return instance;
	}

	/** The view is gone, so this fragment stops listening until onCreateView makes a new one. */
	public void onDestroyView() {
		super.onDestroyView();
		TotemApplication.getInstance().removeTotemListener(this);
		if (instance == this) {
			instance = null;
		}
	}

	public void onResume() {
		super.onResume();
		Totem totem = TotemApplication.getInstance().getTotem();
		// show the AddTale button when a totem is present
		if (totem != null) {
			taleButton.setVisibility(View.VISIBLE);
		}
		// Refreshes the view from the current totem, which may be null.
		totemUpdated(totem);
	}

	/**
	 * Reload the fragment view, displaying totem information about the new set of tales. This method is called when a new 
	 * corresponding totem is found, or with null when no totem is found.
	 */
	public void reload(Totem totem) {

		List<Tale> tales = null;
		if (totem != null) {
			tales = totem.getTales();

			// set title and description
			title.setText(totem.getTitle());

			if (totem.getDescription() != null) {
				subtitle.setText(totem.getDescription());
				subtitle.setVisibility(View.VISIBLE);

				try { 
					TextPaint paint = subtitle.getPaint();
					float textWidth = paint.measureText(totem.getDescription());
					Display display = getActivity().getWindowManager().getDefaultDisplay(); 
					int subtitleWidth = display.getWidth()-10;

					// Counts how many full display widths the text fills, and the extra line
					// covers the partial remainder; e.g. a 490 px display gives a width of 480, a
					// 1500 px text gives 3 and so 4 lines without scrolling, while 2000 px gives
					// 4, so 4 lines with scrolling.
					int numLines = (int)(textWidth/subtitleWidth);
					if (numLines > 3) { // show 4 lines of text, with a scroll option to view the remaining text.
						subtitle.setLines(4);
						subtitle.setMovementMethod(ScrollingMovementMethod.getInstance());
					} else {
						subtitle.setLines(numLines+1);
						subtitle.setMovementMethod(null);
					}
				} 
				catch (Throwable t) {
					// Any error while measuring, such as no attached activity, falls back to a
					// fixed two lines without scrolling.
					subtitle.setLines(2);  // default to 2 lines... 
					subtitle.setMovementMethod(null);
				}	
			} else {
				// clear any previous display layout...
				subtitle.setText(null);
				// The same views are reused across reloads, so line count and scrolling left by an
				// earlier totem are cleared.
				subtitle.setLines(0);
				subtitle.setMovementMethod(null);
				subtitle.setVisibility(View.INVISIBLE);
			}

			Bitmap totemPhoto = totem.getPhoto();
			if (totemPhoto != null) {
				photo.setImageBitmap(totemPhoto);
			} else {
				Resources resource = this.getResources();
				// Falls back to the add-image icon when the totem has no photo.
				photo.setImageBitmap(BitmapFactory.decodeResource(resource, R.drawable.add_image_icon));
			}
			taleButton.setEnabled(true);
		} else {
			tales = new ArrayList<Tale>(0);
			title.setText("Nothing to display");
			subtitle.setText("Please scan a tag");
			subtitle.setLines(1);
			subtitle.setVisibility(View.VISIBLE);
			taleButton.setEnabled(false);
			// Hides the toolbar and restores the totem layout's wrapped height.
			removeBottomToolbar();
		}
		// A new adapter is built on every reload instead of updating the old one.
		TalesListAdapter adapter = new TalesListAdapter(getActivity(), tales);
		setListAdapter(adapter);
		list.invalidate();
	}
	
	/*
	 * This method may be used to display or change any toolbar icons that appear at the bottom of the parent view.
	 */
	public void layoutToolbar() {
		Totem totem = TotemApplication.getInstance().getTotem();
		if (totem != null) {
			// add the toolbar for Kolumbus tags
			if ((totem.getTagIssuer() != null) && (totem.getTagIssuer().equals(getString(R.string.KOLUMBUS)))) {
				addBottomToolbar();
				// for any other tags, remove the bottom toolbar.
			} else if (bottomToolbar.getVisibility() == View.VISIBLE) {
				removeBottomToolbar();
			}
		}
	}
	
	private void addBottomToolbar() {
		// All heights read zero before the first layout pass, which the check below relies on.
		int parentLayoutHeight = parentLayout.getHeight();
		int toolbarHeight = bottomToolbar.getHeight();
		int totemLayoutHeight = totemLayout.getHeight();
		// avoid adding toolbar when screen is still loading...
		if ((totemLayoutHeight != 0) && (toolbarHeight != 0)) {
			bottomToolbar.setVisibility(View.VISIBLE);
			// update the totem's layout if the toolbar overlaps with the totem's layout
			if (totemLayout.getBottom() > parentLayoutHeight - toolbarHeight) {
				ViewGroup.LayoutParams params = totemLayout.getLayoutParams();
				params.height = totemLayoutHeight - toolbarHeight;
				totemLayout.setLayoutParams(params);
				parentLayout.invalidate();
			}
		}		
	}
	
	private void removeBottomToolbar() {
		// Repeated calls do nothing once the toolbar is invisible; otherwise the shrink made by
		// addBottomToolbar is undone with WRAP_CONTENT.
		if (bottomToolbar.getVisibility() != View.INVISIBLE) {
			bottomToolbar.setVisibility(View.INVISIBLE);
			// reset totem layout
			ViewGroup.LayoutParams params = totemLayout.getLayoutParams();
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			totemLayout.setLayoutParams(params);
			parentLayout.invalidate();
		}		
	}

	public void launchAddTaleActivity() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(getActivity(), AddTaleActivity.class);
		// SINGLE_TOP reuses the add-tale activity if it is already on top instead of stacking a
		// second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	@Override
	public void onClick(View view) {
		if (view == taleButton) {
			// check TOTEM online credentials before launching AddTalesActivity: request them if they are not set or empty
			SharedPreferences settings = getActivity().getSharedPreferences(getString(R.string.TOTEM_SETTINGS), 0);
			String username = settings.getString(getString(R.string.USERNAME_SETTING), getString(R.string.EMPTY_STRING));
			String password = settings.getString(getString(R.string.PASSWORD_SETTING), getString(R.string.EMPTY_STRING));
			// Missing or empty credentials open the register dialog carrying a
			// LaunchAddTaleCommand instead of launching the activity here.
			if ((username.equals(getString(R.string.EMPTY_STRING))) || (password.equals(getString(R.string.EMPTY_STRING)))) {	
				Command command = new LaunchAddTaleCommand();
				UserCredentialsDialog uDialog = new UserCredentialsRegisterDialog(getActivity(), command);
				uDialog.show();					
			} else {
				launchAddTaleActivity();
			}
		}
		if (view == kolumbusButton) {
			TotemApplication app = TotemApplication.getInstance();
			Totem totem = app.getTotem();
			if (totem.getTagIssuer().equals(getString(R.string.KOLUMBUS))) {
				String url = totem.getTagID();
				if (url.startsWith("HTTP")) {
					url = url.replace("HTTP", "http");
				}
				app.handleURL(url);
			} // not used for any other cases
		}        
	}

	@Override
	public void totemUpdated(Totem totem) {
		// Listener callback; all refresh work is in reload.
		reload(totem);
	}


}
