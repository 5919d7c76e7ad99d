/*
 * Command whose cancel action opens the registration screen by explicit class name; its execute
 * action does nothing, so only cancelling has any effect.
 */
package ucl.casa.totem.register;

import android.app.Activity;
import android.content.Intent;

import ucl.casa.totem.command.Command;

public class AccountDetailsOrRegisterCommand implements Command {

	Activity activity;

	public AccountDetailsOrRegisterCommand(Activity activity) {
		this.activity = activity;
	}

	public void cancel() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName("ucl.casa.totem", "ucl.casa.totem.register.RegisterActivity");
		activity.startActivity(intent);

	}

	public void execute() {
	}

}
