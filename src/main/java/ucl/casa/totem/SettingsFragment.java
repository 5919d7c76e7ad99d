/*
 * Shows a settings screen where the user edits two pairs of account credentials and two on/off
 * options, all kept in one private SharedPreferences file. onResume fills the fields from that
 * file, and onPause writes them back. In between, click and focus handlers clear placeholder label
 * text when the user starts typing, and editor actions save a single field at once. Checkbox
 * changes are also saved at once and may show a GPS prompt or reorder tales. Both onPause and
 * onEditorAction call AuthHandler.setLoggedIn(false), so changes made here mark the user as logged
 * out.
 */
package ucl.casa.totem;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ucl.casa.totem.utils.AuthHandler;
import ucl.casa.totem.utils.LocationHandler;

/**
 * One instance serves as the listener for all six widgets, so each handler tells its source apart
 * by comparing the view reference against the fields below.
 */
public class SettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener,
        View.OnFocusChangeListener, TextView.OnEditorActionListener {
	
	/**
	 * Widget fields are assigned in onCreateView and then read by onResume, onPause and every
	 * handler.
	 */
	private EditText totemUsername;
	private EditText totemPassword;
	private EditText youtubeUsername;
	private EditText youtubePassword;
	private CheckBox location;
    private CheckBox listTalesOrder;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
		LinearLayout view = null;
		
		if (container == null) {
	        // We have different layouts, and in one of them this
	        // fragment's containing frame doesn't exist.  The fragment
	        // may still be created from its saved state, but there is
	        // no reason to try to create its view hierarchy because it
	        // won't be displayed.  Note this is not needed -- we could
	        // just run the code below, where we would create and return
	        // the view hierarchy; it would just never be used.
	        return null;
	    }
		
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		// The cast requires the settings layout's root element to be a LinearLayout.
		view = (LinearLayout)inflater.inflate(R.layout.settings, container, false);
		
		TextView userDetailsLabel = (TextView) view.findViewById(R.id.user_details_label);
		Typeface myTypeface1 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/LobsterTwo-Italic.ttf");
		userDetailsLabel.setTypeface(myTypeface1);
		
		TextView youtubeSettingsLabel = (TextView) view.findViewById(R.id.youtube_settings_label);
		Typeface myTypeface2 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/LobsterTwo-Italic.ttf");
		youtubeSettingsLabel.setTypeface(myTypeface2);
		
		TextView otherSettingsLabel = (TextView) view.findViewById(R.id.other_settings_label);
		Typeface myTypeface3 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/LobsterTwo-Italic.ttf");
        otherSettingsLabel.setTypeface(myTypeface3);
		
		
		// Username fields clear their label on click and password fields clear theirs on focus
		// gain. All four fields report editor actions so Enter saves them.
		totemUsername = (EditText)view.findViewById(R.id.settings_username);
		totemUsername.setOnEditorActionListener(this);
		totemUsername.setOnClickListener(this);
		totemPassword = (EditText)view.findViewById(R.id.settings_password);
		totemPassword.setOnFocusChangeListener(this);
		totemPassword.setOnEditorActionListener(this);
		youtubeUsername = (EditText)view.findViewById(R.id.settings_youtube_username);
		youtubeUsername.setOnEditorActionListener(this);
		youtubeUsername.setOnClickListener(this);
		youtubePassword = (EditText)view.findViewById(R.id.settings_youtube_password);
		youtubePassword.setOnFocusChangeListener(this);
		youtubePassword.setOnEditorActionListener(this);
		location = (CheckBox)view.findViewById(R.id.location_setting);
		location.setOnCheckedChangeListener(this);
        listTalesOrder = (CheckBox)view.findViewById(R.id.tales_list_order);
        listTalesOrder.setOnCheckedChangeListener(this);
		return view;
	}

	@Override
	public void onResume() {
        super.onResume();

        // The label strings serve as defaults, so a key that was never saved shows up as its
        // label.
        SharedPreferences settings = getActivity().getSharedPreferences(getString(R.string.TOTEM_SETTINGS), Context.MODE_PRIVATE);
        String totemUname = settings.getString(getString(R.string.USERNAME_SETTING), getString(R.string.USERNAME_LABEL));
        String totemPword = settings.getString(getString(R.string.PASSWORD_SETTING), getString(R.string.PASSWORD_LABEL));
        String youtubeUname = settings.getString(getString(R.string.YOUTUBE_USERNAME_SETTING), getString(R.string.YOUTUBE_USERNAME_LABEL));
        String youtubePword = settings.getString(getString(R.string.YOUTUBE_PASSWORD_SETTING), getString(R.string.YOUTUBE_PASSWORD_LABEL));

        // A stored value equal to the empty-string resource also shows the label. For example, a
        // username saved blank comes back as USERNAME_LABEL rather than an empty field.
        if (totemUname.equals(getString(R.string.EMPTY_STRING)))
            totemUsername.setText(getString(R.string.USERNAME_LABEL));
        else totemUsername.setText(totemUname);
        if (totemPword.equals(getString(R.string.EMPTY_STRING)))
            totemPassword.setText(getString(R.string.PASSWORD_LABEL));
        else totemPassword.setText(totemPword);
        if (youtubeUname.equals(getString(R.string.EMPTY_STRING)))
            youtubeUsername.setText(getString(R.string.YOUTUBE_USERNAME_LABEL));
        else youtubeUsername.setText(youtubeUname);
        if (youtubePword.equals(getString(R.string.EMPTY_STRING)))
            youtubePassword.setText(getString(R.string.YOUTUBE_PASSWORD_LABEL));
        else youtubePassword.setText(youtubePword);

        // restoring the saved state is no change by the user, so the listeners wait for it
        location.setOnCheckedChangeListener(null);
        listTalesOrder.setOnCheckedChangeListener(null);
        // Both options default to true when never saved.
        location.setChecked(settings.getBoolean(getString(R.string.LOCATION_SETTING), true));
        listTalesOrder.setChecked(settings.getBoolean(getString(R.string.TALES_LIST_ORDER),true));
        location.setOnCheckedChangeListener(this);
        listTalesOrder.setOnCheckedChangeListener(this);

    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences settings = getActivity().getSharedPreferences(getString(R.string.TOTEM_SETTINGS), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(getString(R.string.LOCATION_SETTING), location.isChecked());
        editor.putBoolean(getString(R.string.TALES_LIST_ORDER), listTalesOrder.isChecked());

        // A field that still shows its label is skipped, so the previously stored value stays as
        // it was. For example, opening and leaving the screen without touching a field leaves that
        // key unchanged.
        if (!totemUsername.getText().toString().equals(getString(R.string.USERNAME_LABEL))) {
            editor.putString(getString(R.string.USERNAME_SETTING), totemUsername.getText().toString());
        }
        if (!totemPassword.getText().toString().equals(getString(R.string.PASSWORD_LABEL))) {
            editor.putString(getString(R.string.PASSWORD_SETTING), totemPassword.getText().toString());
        }
        if (!youtubeUsername.getText().toString().equals(getString(R.string.YOUTUBE_USERNAME_LABEL))) {
            editor.putString(getString(R.string.YOUTUBE_USERNAME_SETTING), youtubeUsername.getText().toString());
        }
        if (!youtubePassword.getText().toString().equals(getString(R.string.YOUTUBE_PASSWORD_LABEL))) {
            editor.putString(getString(R.string.YOUTUBE_PASSWORD_SETTING), youtubePassword.getText().toString());
        }

        // commit writes synchronously, so the values are on disk before the login flag and
        // location handler are updated below.
        editor.commit();
        AuthHandler.setLoggedIn(false);
        // Location tracking follows the checkbox on leaving the screen, whatever was set from the
        // alert dialog meanwhile.
        LocationHandler.getInstance().setActive(location.isChecked());
    }

	/**
	 * A tap clears a username field only while it shows its label, so text the user typed is left
	 * alone.
	 */
	@Override
	public void onClick(View view) {
		
		if (view == totemUsername){
			if (totemUsername.getText().toString().equals(getString(R.string.USERNAME_LABEL)))
				totemUsername.setText(getString(R.string.EMPTY_STRING));
		}
		if (view == youtubeUsername) {
			if (youtubeUsername.getText().toString().equals(getString(R.string.YOUTUBE_USERNAME_LABEL)))
				youtubeUsername.setText(getString(R.string.EMPTY_STRING));
		}
		
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		
		// Password fields clear on gaining focus rather than on click. They also clear only while
		// still showing their label.
		if (view == totemPassword && hasFocus) {
			if (totemPassword.getText().toString().equals(getString(R.string.PASSWORD_LABEL))){
				totemPassword.setText("");
				// Clears any focus listener set on the matching username field.
				totemUsername.setOnFocusChangeListener(null);
				
			}
		}
		
		if (view == youtubePassword && hasFocus) {
			if (youtubePassword.getText().toString().equals(getString(R.string.YOUTUBE_PASSWORD_LABEL))) {
				youtubePassword.setText("");
				youtubeUsername.setOnFocusChangeListener(null);
				
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
		
		SharedPreferences settings = getActivity().getSharedPreferences(getString(R.string.TOTEM_SETTINGS), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		String key = null;
		
		// The choice is saved before the GPS check, so it persists even if the alert is shown and
		// later dismissed.
		if (checkBox == location) {
			key = getString(R.string.LOCATION_SETTING);
			editor.putBoolean(key, isChecked);
			editor.commit();
			LocationManager lManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
			// The alert appears only when the box is being checked and the GPS provider is off;
			// unchecking never prompts.
			if (isChecked && !lManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				showLocationAlert();
			}
		}

        // The new order is committed before TotemApplication.reorderTales is called.
        if (checkBox == listTalesOrder) {
            key = getString(R.string.TALES_LIST_ORDER);
            editor.putBoolean(key,isChecked);
            editor.commit();
            TotemApplication theApp = TotemApplication.getInstance();
            theApp.reorderTales();
        }
	}
	
	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		
		// IME_NULL is the action id sent for the Enter key when no specific IME action applies;
		// other action ids skip the save but still reach the logout call below.
		if (actionId == EditorInfo.IME_NULL) {
			
			SharedPreferences settings = getActivity().getSharedPreferences(getString(R.string.TOTEM_SETTINGS), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			String key = null;
			
			// A username field passes focus to its own password field. A password field instead
			// hides the soft keyboard, since it is the last field of its pair.
			if (textView == totemUsername) {
				key = getString(R.string.USERNAME_SETTING);
				totemPassword.requestFocus();
			}
			if (textView == youtubeUsername) {
				key = getString(R.string.YOUTUBE_USERNAME_SETTING);
				youtubePassword.requestFocus();
			}
			if (textView == totemPassword) {
				key = getString(R.string.PASSWORD_SETTING);
				InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// HIDE_NOT_ALWAYS hides the keyboard unless the user opened it explicitly.
				inputManager.hideSoftInputFromWindow(totemPassword.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			if (textView == youtubePassword) {
				key = getString(R.string.YOUTUBE_PASSWORD_SETTING);
				InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(youtubePassword.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			
			// The key comes from whichever of the four fields matched. onPause later writes the
			// same values again unless the field shows its label.
			editor.putString(key, textView.getText().toString());
			editor.commit();
			
		}
		// Runs for every editor action, not only the saving one.
		AuthHandler.setLoggedIn(false);
		// Returning false lets the widget's default action handling run as well.
		return false;
	}
	
	/**
	 * Shown from onCheckedChanged when location is enabled but GPS is off. Settings opens the
	 * system page, and Cancel turns the option back off.
	 */
	public void showLocationAlert() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.GPS_DISABLED));
		builder.setMessage(getString(R.string.GPS_MUST_BE_ENABLED));
		builder.setIcon(0);
		builder.setPositiveButton(getString(R.string.SETTINGS), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   dialog.dismiss();
	               Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	               // FLAG_ACTIVITY_NO_HISTORY keeps the system settings page out of the back stack
	               // once the user leaves it.
	               intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	               startActivity(intent);
	           }
	       });
	       builder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	                SharedPreferences settings = getActivity().getSharedPreferences(getString(R.string.TOTEM_SETTINGS), Context.MODE_PRIVATE);
	        		SharedPreferences.Editor editor = settings.edit();
	        		String key = getString(R.string.LOCATION_SETTING);
	                // Stores false directly so the saved value matches even before the checkbox
	                // update below.
	                editor.putBoolean(key, false);
	                editor.commit();
	                // The checked-change listener is still attached, so this fires
	                // onCheckedChanged with false, which saves false again and skips the GPS
	                // check.
	                location.setChecked(false);
	               
	           }
	        });

       AlertDialog locationAlert = builder.create();
       locationAlert.show();
	}
}
