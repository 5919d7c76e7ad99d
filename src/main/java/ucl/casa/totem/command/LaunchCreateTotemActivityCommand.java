/*
 * Execute starts CreateTotemActivity as a new task, as a start from the application context
 * requires. Cancel makes the previous totem current again unless it is null or has ID -1, the ID
 * createTotem gives new totems; in that case the current totem becomes null. Listeners are then
 * told the result.
 */
package ucl.casa.totem.command;

import android.content.Intent;

import ucl.casa.totem.Totem;
import ucl.casa.totem.TotemApplication;
import ucl.casa.totem.createtotem.CreateTotemActivity;

public class LaunchCreateTotemActivityCommand implements Command {

	TotemApplication application;

	public LaunchCreateTotemActivityCommand(TotemApplication app) {
		application = app;
	}

	public void cancel() {
		Totem previousTotem = application.getPreviousTotem();

		if (previousTotem != null && previousTotem.getTotemID() != -1) {
			application.setTotem(previousTotem);
			application.setPreviousTotem(null);
		} else {
			application.setTotem(null);
		}

		application.notifyTotemListeners(application.getTotem());

	}

	public void execute() {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(application, CreateTotemActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		application.startActivity(intent);

	}
}
