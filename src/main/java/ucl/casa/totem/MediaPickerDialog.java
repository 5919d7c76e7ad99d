/*
 * Dialog with three buttons that forwards the user's choice to a MediaPickerCommand: capture, pick
 * from the gallery, or cancel. The layout is inflated without a parent and set as the content.
 */
package ucl.casa.totem;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import ucl.casa.totem.command.MediaPickerCommand;

public class MediaPickerDialog extends Dialog implements View.OnClickListener {
	private MediaPickerCommand command;
	private Button captureButton;
	private Button pickButton;
	private Button cancelButton;
	
	public MediaPickerDialog(Activity context, MediaPickerCommand command) {
		super(context);
				
		this.command = command;

		// inflate the layout
		LayoutInflater inflater = (LayoutInflater) 
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.media_picker, null);
		setContentView(view);
		setTitle(context.getString(R.string.CHOOSE_OPTION));
		
		// configure the buttons
		captureButton = (Button)view.findViewById(R.id.media_picker_capture);
		captureButton.setOnClickListener(this);
		pickButton = (Button)view.findViewById(R.id.media_picker_pick);
		pickButton.setOnClickListener(this);
		cancelButton = (Button)view.findViewById(R.id.media_picker_cancel);
		cancelButton.setOnClickListener(this);
	}
	
	/**
	 * Only the capture button's label can be changed, and only after construction has found the
	 * button.
	 */
	public void setCaptureButtonTitle(String title) {
		captureButton.setText(title);
	}

	@Override
	public void onClick(View view) {
		// The dialog closes first for every button, then the command runs.
		dismiss();
		if (view == captureButton) {
			command.capture();
		}
		else if (view == pickButton) {
			command.pickFromGallery();			
		}
		else { // cancelled
			command.cancel();
		}
	}
}
