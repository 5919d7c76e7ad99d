package ucl.casa.totem;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/** The device's gallery and media provider, holding the files a test puts in it. */
public class GalleryProvider extends ContentProvider {
	private static final Map<String, String> types = new HashMap<String, String>();
	private static File folder;

	public static Uri add(String name, String type, byte[] data) throws IOException {
		if (folder == null) {
			folder = Files.createTempDirectory("gallery").toFile();
		}
		// Each call creates and registers a provider instance for the authority again.
		Robolectric.setupContentProvider(GalleryProvider.class, "gallery");
		Files.write(new File(folder, name).toPath(), data);
		types.put(name, type);
		return Uri.parse("content://gallery/" + name);
	}

	private static File file(Uri uri) {
		// Only the last path segment is used, so any earlier segments of the Uri are ignored.
		return new File(folder, uri.getLastPathSegment());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// Projection, selection and order are ignored; the cursor always has one row with the file
		// path in the DATA column.
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
		cursor.addRow(new Object[] { file(uri).getPath() });
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return types.get(uri.getLastPathSegment());
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
