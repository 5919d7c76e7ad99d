/*
 * Execute opens the add-tale screen through the tales list fragment, or does nothing if there is
 * no fragment; cancel is empty.
 */
package ucl.casa.totem.command;

import ucl.casa.totem.taleview.TalesListFragment;

public class LaunchAddTaleCommand implements Command {

	public void execute() {
		TalesListFragment tlf = TalesListFragment.getInstance();

		if (tlf != null) {
			tlf.launchAddTaleActivity();
		}

	}

	public void cancel() {

	}

}
