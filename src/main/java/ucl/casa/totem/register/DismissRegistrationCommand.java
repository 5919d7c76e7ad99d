/*
 * Command that, when executed, finishes the registration screen if one exists; cancelling does
 * nothing.
 */
package ucl.casa.totem.register;

import ucl.casa.totem.command.Command;

public class DismissRegistrationCommand implements Command{

	public void cancel() {
	}

	public void execute() {
		RegisterActivity registerActivity = RegisterActivity.getInstance();
		if (registerActivity != null) {
			registerActivity.finish();
		}
		
	}

}
