package ucl.casa.totem.command;

import android.app.Activity;

import ucl.casa.totem.UserCredentialsDialog;

/**
 * Command to trigger the login screen if a user should not access a certain
 * feature without being authenticated
 */
public class CheckUserCredentialsCommand implements Command {

	Activity activity;
	Command command;

	public CheckUserCredentialsCommand(Activity a, Command c) {
		activity = a;
		command = c;
	}

	public void cancel() {
		command.cancel();
	}

	public void execute() {

		UserCredentialsDialog uDialog = new UserCredentialsDialog(activity,
				command);
		uDialog.show();

	}
}
