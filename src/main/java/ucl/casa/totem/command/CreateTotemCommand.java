/*
 * Execute builds the held totem into the application; cancel clears the current totem and notifies
 * listeners with null.
 */
package ucl.casa.totem.command;

import ucl.casa.totem.Totem;
import ucl.casa.totem.TotemApplication;

public class CreateTotemCommand implements Command {

	Totem totem;

	public CreateTotemCommand(Totem t) {
		totem = t;
	}

	@Override
	public void execute() {
		TotemApplication app = TotemApplication.getInstance();
		app.createTotemFromBlank(totem);

	}

	@Override
	public void cancel() {
		TotemApplication app = TotemApplication.getInstance();
		app.setTotem(null);
		app.notifyTotemListeners(null);
	}

}
