/*
 * Wraps an Android Bitmap so Java serialization can carry it, writing it as PNG bytes and decoding
 * it back on read.
 */
package ucl.casa.totem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializableBitmap implements Serializable {

	private static final long serialVersionUID = -5938502215172393675L;
	
	public SerializableBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	public Bitmap bitmap;
	
	// The bitmap is written as PNG data straight into the object stream
	private void writeObject(ObjectOutputStream out) throws IOException {
		// PNG is lossless, so the quality argument of 0 has no effect; a null bitmap fails here
		// with a NullPointerException.
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Restores the field from the PNG bytes; decodeStream returns null if they cannot be
		// decoded.
		bitmap = BitmapFactory.decodeStream(in);
	}
	
}
