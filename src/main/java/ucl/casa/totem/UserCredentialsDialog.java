/*
 * Login dialog that guards a Command. It fills the username and password fields from the app's
 * shared preferences. On OK it requires each field to differ from both its label text and the
 * EMPTY_STRING resource, then saves both values back, dismisses itself and calls execute. Cancel
 * dismisses and calls cancel instead, and the back key is swallowed. initView supplies the layout
 * and can be overridden, as the register variant does, as long as the new layout keeps the same
 * view ids.
 */
package ucl.casa.totem;

import android.app.Activity;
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

import ucl.casa.totem.command.Command;
import ucl.casa.totem.utils.AuthHandler;

/*
 * 
 * User Credentials Dialog (login)
 * 
 */

public class UserCredentialsDialog extends Dialog implements
		android.view.View.OnClickListener,
		android.view.View.OnFocusChangeListener, TextView.OnEditorActionListener {

	protected View view;
	/**
	 * The host activity, which supplies strings, preferences and system services; it is assigned
	 * before initView because an overriding initView reads it during construction.
	 */
	protected Activity context;
	private EditText username;
	private EditText password;
	private Button okayButton;
	private Button cancelButton;
	/**
	 * Executed when OK passes validation, cancelled when Cancel is pressed.
	 */
	protected Command command;

	public UserCredentialsDialog(Activity a, Command c) {
		super(a);
		context = a;
		command = c;
		// initView must run before setContentView and every findViewById below, since it is what
		// assigns view.
		initView();
		setContentView(view);
		setTitle(a.getString(R.string.LOGIN_REQUIRED));

		username = (EditText) view.findViewById(R.id.user_credentials_username);
		username.setOnEditorActionListener(this);
		username.setOnClickListener(this);

		password = (EditText) view.findViewById(R.id.user_credentials_password);
		password.setOnFocusChangeListener(this);
		password.setOnEditorActionListener(this);

		okayButton = (Button) view.findViewById(R.id.user_credentials_ok);
		okayButton.setOnClickListener(this);
		cancelButton = (Button) view.findViewById(R.id.user_credentials_cancel);
		cancelButton.setOnClickListener(this);

		// Pre-fill the stored credentials from preferences
		SharedPreferences settings = context
				.getSharedPreferences(context.getString(
						R.string.TOTEM_SETTINGS), 0);

		// Missing keys default to the EMPTY_STRING resource, and a field is filled only when its
		// stored value differs from it; otherwise the layout's own text stays.
		String uname = settings.getString(context.getString(
				R.string.USERNAME_SETTING), context.getString(
				R.string.EMPTY_STRING));
		String pword = settings.getString(context.getString(
				R.string.PASSWORD_SETTING), context.getString(
				R.string.EMPTY_STRING));

		if (!uname.equals(context.getString(R.string.EMPTY_STRING))) {
			username.setText(uname);

		}

		if (!pword.equals(context.getString(R.string.EMPTY_STRING))) {
			password.setText(pword);

		}

	}

	protected void initView() {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.user_credentials, null);

	}

	public void onClick(View v) {

		// A click on the username field clears it only while it still shows the USERNAME_LABEL
		// text.
		if (v == username
				&& username.getText().toString()
						.equals(context.getString(R.string.USERNAME_LABEL))) {
			username.setText(context.getString(R.string.EMPTY_STRING));
		} else if (v == cancelButton) {

			dismiss();
			command.cancel();

		} else if (v == okayButton) {

			String uname = username.getText().toString();
			String pword = password.getText().toString();
			// Username is checked before password; a failure sets the dialog title and shows a
			// centred long toast, and the dialog stays open.
			if (uname.equals(context.getString(R.string.USERNAME_LABEL))
					|| uname.equals(context.getString(
							R.string.EMPTY_STRING))) {
				setTitle(context.getString(R.string.ENTER_USERNAME));

				Toast toast = Toast.makeText(context, context
						.getString(R.string.ENTER_USERNAME), Toast.LENGTH_LONG);

				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			} else if (pword.equals(context.getString(
					R.string.PASSWORD_LABEL))
					|| pword.equals(context.getString(
							R.string.EMPTY_STRING))) {
				setTitle(context.getString(R.string.ENTER_PASSWORD));

				Toast toast = Toast.makeText(context, context
						.getString(R.string.ENTER_PASSWORD), Toast.LENGTH_LONG);

				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			} else {
				// Reached only with both fields filled; AuthHandler.setLoggedIn(false) runs before
				// the new credentials are stored and the command executes.
				AuthHandler.setLoggedIn(false);

				SharedPreferences settings = context
						.getSharedPreferences(context.getString(
								R.string.TOTEM_SETTINGS), 0);
				SharedPreferences.Editor editor = settings.edit();

				editor.putString(context.getString(
						R.string.USERNAME_SETTING), username.getText()
						.toString());
				editor.putString(context.getString(
						R.string.PASSWORD_SETTING), password.getText()
						.toString());
				// commit writes synchronously, so the stored credentials are in place before
				// command.execute runs.
				editor.commit();

				dismiss();
				command.execute();
			}
		}
	}

	public void onFocusChange(View v, boolean hasFocus) {

		// Clears the password field on focus only while it still shows PASSWORD_LABEL, and also
		// detaches any focus listener on the username field.
		if (v == password
				&& hasFocus
				&& password
						.getText()
						.toString()
						.equals(context.getString(R.string.PASSWORD_LABEL))) {
			password.setText("");
			username.setOnFocusChangeListener(null);
		}
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		boolean handled = false;

		// Only IME_NULL, as sent for the Enter key, is consumed; other action ids return false and
		// keep their default handling.
		if (actionId == EditorInfo.IME_NULL) {

			if (v == username) {
				password.requestFocus();
			}

			if (v == password) {
				InputMethodManager inputManager = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);

				inputManager.hideSoftInputFromWindow(
						password.getApplicationWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}

			handled = true;
		}
		return handled;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// The back key is swallowed so the dialog cannot be dismissed
			return true;
		}
		}
		if (!handled)
			handled = super.onKeyDown(keyCode, event);

		return handled;
	}

}
