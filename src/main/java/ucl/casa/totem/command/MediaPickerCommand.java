/*
 * Command that also offers capture from the device or a pick from a gallery.
 */
package ucl.casa.totem.command;

public interface MediaPickerCommand extends Command {

	public void capture();

	public void pickFromGallery();
}
