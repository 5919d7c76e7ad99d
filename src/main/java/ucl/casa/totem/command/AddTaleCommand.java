/*
 * Deferred add of one tale: execute hands it to the application, and cancel only reloads the tales
 * list from the current totem when that list fragment exists.
 */
package ucl.casa.totem.command;

import ucl.casa.totem.Tale;
import ucl.casa.totem.Totem;
import ucl.casa.totem.TotemApplication;
import ucl.casa.totem.taleview.TalesListFragment;

public class AddTaleCommand implements Command {

	Tale tale;

	public AddTaleCommand(Tale t) {
		tale = t;
	}

	public void execute() {
		TotemApplication app = TotemApplication.getInstance();
		app.addTale(tale);

	}

	public void cancel() {
		TotemApplication app = TotemApplication.getInstance();
		Totem totem = app.getTotem();

		TalesListFragment tlf = TalesListFragment.getInstance();

		if (tlf != null) {
			tlf.reload(totem);
		}

	}

}
