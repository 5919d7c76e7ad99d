/*
 * Routes the media picker's camera and gallery choices to CreateTotemActivity's takePicture and
 * pickFromGallery; execute and cancel do nothing.
 */
package ucl.casa.totem.command;

import ucl.casa.totem.createtotem.CreateTotemActivity;

public class ImagePickerCommand implements MediaPickerCommand {

	CreateTotemActivity activity;

	public ImagePickerCommand(CreateTotemActivity a) {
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
		activity.takePicture();
	}

	@Override
	public void pickFromGallery() {
		activity.pickFromGallery();
	}
}
