/*
 * Login dialog with an extra register button. Its initView override inflates
 * user_credentials_register, so that layout must also hold the base dialog's ids. Register cancels
 * the command, dismisses the dialog and opens the registration view. Every click, register
 * included, then goes to the base onClick, which ignores the register button.
 */
package ucl.casa.totem;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import ucl.casa.totem.command.Command;

public class UserCredentialsRegisterDialog extends UserCredentialsDialog
		implements android.view.View.OnClickListener {

	private Button registerButton;

	public UserCredentialsRegisterDialog(Activity a, Command c) {
		super(a, c);

		registerButton = (Button) view.findViewById(R.id.user_credentials_register);
		registerButton.setOnClickListener(this);

	}

	protected void initView() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.user_credentials_register, null);

	}

	public void onClick(View view) {

		if (view == registerButton) {
			command.cancel();
			this.dismiss();
			TotemApplication.getInstance().showRegistrationView();
		}

		super.onClick(view);
	}

}
