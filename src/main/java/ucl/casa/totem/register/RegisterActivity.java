/*
 * Collects a username, password and email, checks that each is filled in, and hands them as a
 * TotemUser to the application object's registerNewUser. handleRegisterUserResponse picks an alert
 * title and message by HTTP status code and, on a successful registration, stores the credentials
 * in shared preferences. The static instance set in onCreate is what DismissRegistrationCommand
 * finishes, so onCreate must have run before that command executes.
 */
package ucl.casa.totem.register;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import ucl.casa.totem.R;
import ucl.casa.totem.TotemApplication;
import ucl.casa.totem.utils.HTTPResponse;

public class RegisterActivity extends Activity implements OnClickListener {
	
	/**
	 * Most recently created instance, read by DismissRegistrationCommand to close this screen.
	 */
	private static RegisterActivity instance;
	
	private TextView titleText;
	private EditText username, password, email;
	private Button cancelButton;
	private Button registerButton;

	public static RegisterActivity getInstance() {
		return instance;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register);
		instance = this;
		titleText = (TextView)findViewById(R.id.title_text);
		// The font file must exist at this asset path for the title typeface to be created.
		Typeface font = Typeface.createFromAsset( getAssets(), "fonts/LobsterTwo-Regular.ttf" );
		titleText.setTypeface(font);
		
		username = (EditText)findViewById(R.id.username_text);
		password = (EditText)findViewById(R.id.password_text);
		email = (EditText)findViewById(R.id.email_text);
		
	    cancelButton = (Button) this.findViewById(R.id.register_cancel);
		registerButton = (Button) this.findViewById(R.id.register_ok);

		// set event listener on buttons
		cancelButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);

	}

	public void onClick(View v) {
		if (v.equals(cancelButton)) {
			finish();
		} else if (v.equals(registerButton)) {
			registerPressed();
		}
	}
	
		
	public void registerPressed() {
		// If any field equals the EMPTY_STRING resource, one toast names the first missing field
		// in the order username, password, email; for example, an empty password and an empty
		// email give only the password prompt.
		if (username.getText().toString().equals(getString(R.string.EMPTY_STRING)) ||
				password.getText().toString().equals(getString(R.string.EMPTY_STRING)) ||
				email.getText().toString().equals(getString(R.string.EMPTY_STRING))) {
			String toastMessage;
			if (username.getText().toString().equals(getString(R.string.EMPTY_STRING)))
				toastMessage = getString(R.string.ENTER_USERNAME);
			else if (password.getText().toString().equals(getString(R.string.EMPTY_STRING)))
				toastMessage = getString(R.string.ENTER_PASSWORD);
			else 
				toastMessage = getString(R.string.ENTER_EMAIL);

			Toast toast = Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT);
			toast.show();
		}
		else {
			registerNewUser();
		}
		return;
	}
	
	
	/**
	 * Builds the user from the current field text and delegates the request to the application
	 * object; nothing is returned to the caller.
	 */
	public void registerNewUser() {
		TotemUser user = new TotemUser(username.getText().toString(), password.getText().toString(), email.getText().toString());
		TotemApplication theApp = TotemApplication.getInstance();
		theApp.registerNewUser(user);
		return;
	}
	
	public void handleRegisterUserResponse(HTTPResponse response) {

		int responseCode = response.getStatusCode();
		String responseBody = response.getResponseBody();
		String alertTitle;
		String alertMessage;
		
		TotemApplication theApp = TotemApplication.getInstance();
		
		if (TotemApplication.DEBUG) {
			System.out.println(">>>>>>>>>> responseCode:"+responseCode+"<<<<<<<<<<<<<<<<<<<<<<<");
			System.out.println(">>>>>>>>>> Response Body:"+responseBody+"<<<<<<<<<<<<<<<<<<<<<<<");
		}
		
		// These defaults stay whenever a branch cannot recognise the reply, including a body that
		// is not valid JSON or lacks the expected key, because JSONException is only printed.
		alertTitle = getString(R.string.UNKNOWN_ERROR);
		alertMessage = getString(R.string.CONTACT_SUPPORT);

		// For 201, credentials are saved only if the body parses and holds the SUCCESS key, and
		// the alert is given a DismissRegistrationCommand, which finishes this screen when
		// executed.
		if (responseCode==201) {
			if (TotemApplication.DEBUG) {
				System.out.println("handleRegisterUserResponse: SUCCESS");
			}
			
			String successMessage = null;
			try {
				JSONObject jsonTales = new JSONObject(responseBody);
				successMessage = jsonTales.getString(getString(R.string.SUCCESS));
				
				if (successMessage!=null ){
					alertTitle = getString(R.string.YOU_ARE_NOW_REGISTERED);
					alertMessage = getString(R.string.USERNAME_PASSWORD_SAVED);
					// we have a successful registration, so remember these values for the future, but first we have to open the prefs file
					SharedPreferences settings = this.getSharedPreferences(getString(R.string.TOTEM_SETTINGS), 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(getString(R.string.USERNAME_SETTING), username.getText().toString());
					editor.putString(getString(R.string.PASSWORD_SETTING), password.getText().toString());
					editor.commit();
			    }
		
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
			theApp.showAlert(this, alertTitle, alertMessage, new DismissRegistrationCommand());
			
		} else if (responseCode == 200) {
			if (TotemApplication.DEBUG) {
				System.out.println("handleRegisterUserResponse: FAILURE");
			}
			
			String errorMessage = null;
			try {
				JSONObject jsonTales = new JSONObject(responseBody);
				errorMessage = jsonTales.getString(getString(R.string.ERROR));
				
				// For 200, only the exact taken-name sentence for the current username gets a
				// specific message; for example, username bob must match "The user name bob is
				// already taken".
				String matchString = String.format("The user name %s is already taken",username.getText().toString());
				if (errorMessage.equals(matchString)) {
					alertTitle = getString(R.string.USERNAME_ALREADY_TAKEN);
					alertMessage = getString(R.string.TRY_DIFFERENT_USERNAME);
				}
	
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
			// Unlike the 201 and 403 branches, no DismissRegistrationCommand is passed, so the
			// entered values remain on screen.
			theApp.showAlert(this, alertTitle, alertMessage);

	
		} else if (responseCode == 403) {
			if (TotemApplication.DEBUG) {
				System.out.println("handleRegisterUserResponse: FAILURE");
			}
			
			String errorMessage = null;
			try {
				JSONObject jsonTales = new JSONObject(responseBody);
				errorMessage = jsonTales.getString(getString(R.string.ERROR));
				
				// Recognised by fixed prefix and suffix, whatever text lies between them.
				if (errorMessage.startsWith("The key") && errorMessage.endsWith("is not a valid developer key.") ) {
					alertTitle = getString(R.string.APPLICATION_NOT_AUTHORIZED);
					alertMessage = getString(R.string.CONTACT_SUPPORT);
				}
	
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
			// when we dismiss this dialog, we will return the user to the main screen
			theApp.showAlert(this, alertTitle, alertMessage, new DismissRegistrationCommand());
	
			
		} else if (responseCode==-1009) {
			// This code gets a no-network alert and, like the 200 branch, no dismiss command.
			alertTitle = getString(R.string.NO_NETWORK);
			alertMessage = getString(R.string.REQUIRES_NETWORK_ACCESS);
			theApp.showAlert(this, alertTitle, alertMessage);
		}
		else {
			// Any other code shows the unknown-error defaults and passes
			// DismissRegistrationCommand.
			theApp.showAlert(this, alertTitle, alertMessage, new DismissRegistrationCommand());
		}
		
	}
	
	
}
