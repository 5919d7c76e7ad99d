/*
 * Routes the media picker's capture and gallery choices to AddTaleActivity's video capture and
 * video picker launchers; execute and cancel do nothing.
 */
package ucl.casa.totem.command;

import ucl.casa.totem.taleview.AddTaleActivity;

public class VideoPickerCommand implements MediaPickerCommand {

	private AddTaleActivity activity;

	public VideoPickerCommand(AddTaleActivity a) {
		activity = a;
	}

	public void execute() {
		// implementation not needed
	}

	public void cancel() {
		// implementation not needed
	}

	@Override
	public void capture() {
		activity.launchVideoCapture();
	}

	@Override
	public void pickFromGallery() {
		activity.launchVideoPicker();
	}
}
