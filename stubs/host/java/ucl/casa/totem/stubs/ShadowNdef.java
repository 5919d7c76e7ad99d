/*
 * Stand-in for an NFC tag (a device) under Robolectric: Ndef.get(tag) gives, for a tag with the
 * NDEF technology, an Ndef that, once connected (connect and close are Robolectric's), writes to a
 * tag kept in memory and can make it read-only, recording the message and the read-only state so
 * a run can read them back.
 */
package ucl.casa.totem.stubs;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBasicTagTechnology;

@Implements(Ndef.class)
public class ShadowNdef extends ShadowBasicTagTechnology {
	/** The message on the tag and whether the tag is locked. */
	public static NdefMessage message;
	public static boolean readOnly;

	@Implementation
	protected static Ndef get(Tag tag) {
		return tag.hasTech(TagTechnology.NDEF) ? Shadow.newInstanceOf(Ndef.class) : null;
	}

	@Implementation
	protected void writeNdefMessage(NdefMessage ndefMessage) throws IOException, FormatException {
		if (!isConnected() || readOnly) {
			throw new IOException(readOnly ? "Tag is read-only" : "Not connected");
		}
		message = ndefMessage;
	}

	@Implementation
	protected boolean makeReadOnly() throws IOException {
		if (!isConnected()) {
			throw new IOException("Not connected");
		}
		readOnly = true;
		return true;
	}

	@Resetter
	public static void reset() {
		message = null;
		readOnly = false;
	}
}
