/*
 * Asks for a YouTube username and password in a dialog that belongs to AddTaleActivity. The fields
 * may start with their label text as a placeholder, which is cleared on the first tap of the
 * username or when the password gains focus. OK rejects a field that is empty or still shows its
 * label, and keeps the dialog open with a prompt; valid input is saved to the TOTEM settings, the
 * dialog closes and the activity's addVideoPressed runs. Pressing enter in the username moves
 * focus to the password, and in the password hides the soft keyboard.
 */
package ucl.casa.totem.taleview;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ucl.casa.totem.R;

public class YouTubeUserDialog extends Dialog implements View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {
		
	/**
	 * Held as AddTaleActivity rather than a plain Context so OK can call addVideoPressed.
	 */
	private AddTaleActivity context;
	private Button okayButton;
	private Button cancelButton;
	private EditText username;
	private EditText password;

	public YouTubeUserDialog(AddTaleActivity context) {
		super(context);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.youtube_credentials, null);
		setContentView(layout);

		this.setTitle(context.getString(R.string.YOUTUBE_ACCOUNT_REQUIRED));
		
		TextView description = (TextView) layout.findViewById(R.id.youtube_credentials_title);
		description.setText(context.getString(R.string.ENTER_YOUTUBE_USER_DETAILS));
		
		username = (EditText) layout.findViewById(R.id.youtube_credentials_username);
		username.setOnEditorActionListener(this);
		username.setOnClickListener(this);
				
		password = (EditText) layout.findViewById(R.id.youtube_credentials_password);
		password.setOnFocusChangeListener(this);
		password.setOnEditorActionListener(this);

		okayButton = (Button) layout.findViewById(R.id.youtube_credentials_ok);	
		okayButton.setOnClickListener(this);

		cancelButton = (Button)	layout.findViewById(R.id.youtube_credentials_cancel);
		cancelButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		// Clears the username only while it still holds the label text, so typed input survives
		// later taps.
		if ((view == username) && (username.getText().toString().equals(context.getString(R.string.USERNAME_LABEL)))) {
			username.setText(context.getString(R.string.EMPTY_STRING));
		} else 
		if (view == cancelButton) {
			dismiss();
		} else 
		if (view == okayButton) {
			String uname = username.getText().toString();
			String pword = password.getText().toString();
			// The dialog stays open; both the title and a centred toast name the missing field.
			if ((uname.equals(context.getString(R.string.USERNAME_LABEL))) || (uname.equals(context.getString(R.string.EMPTY_STRING)))) {
				setTitle(context.getString(R.string.ENTER_USERNAME));
				Toast toast = Toast.makeText(context, context.getString(R.string.ENTER_USERNAME), 2);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			} else
			if ((pword.equals(context.getString(R.string.PASSWORD_LABEL))) || (pword.equals(context.getString(R.string.EMPTY_STRING)))) {
				setTitle(context.getString(R.string.ENTER_PASSWORD));
				Toast toast = Toast.makeText(context, context.getString(R.string.ENTER_PASSWORD), 2);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();				
			} else {
				// store credentials as global variables in settings
				SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.TOTEM_SETTINGS), 0);
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putString(context.getString(R.string.YOUTUBE_USERNAME_SETTING), username.getText().toString());
		        editor.putString(context.getString(R.string.YOUTUBE_PASSWORD_SETTING), password.getText().toString());

		        // Commit the edits!
		        editor.commit();
				// dismiss this view and go back to the Add Video call
				dismiss();
				context.addVideoPressed();
			}
		}		
	}

	@Override
	public void onFocusChange(View view, boolean focus) {
		if (view == password) {
			// Clears the label only when focus arrives and the field still shows it.
			if ((focus) && (password.getText().toString().equals(context.getString(R.string.PASSWORD_LABEL)))) {
				password.setText("");
				username.setOnFocusChangeListener(null);				
			}
		}		
	}
	
    public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
        // IME_NULL is what the enter key sends when no editor action is set; returning false
        // leaves the default handling in place.
        if (actionId == EditorInfo.IME_NULL) {
        	if (exampleView == username) {
        		password.requestFocus();
        	}
        	if (exampleView == password) {
        		// hides the soft keyboard when the user is done editing
                InputMethodManager imm =	(InputMethodManager)	context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(password.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);	
        	}
        }
        return false;
    }
}
