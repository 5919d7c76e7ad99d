/*
 * Stand-in for an NFC tag (a device) under Robolectric: Ndef.get(tag) gives an Ndef whose
 * connect, writeNdefMessage, makeReadOnly and close act on a tag kept in memory, recording the
 * message written and the read-only state so that a run can read them back.
 */
package ucl.casa.totem.stubs;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

@Implements(Ndef.class)
public class ShadowNdef {
	/** The message on the tag and whether the tag is locked. */
	public static NdefMessage message;
	public static boolean readOnly;
	private boolean connected;

	@Implementation
	protected static Ndef get(Tag tag) {
		return Shadow.newInstanceOf(Ndef.class);
	}

	@Implementation
	protected void connect() {
		connected = true;
	}

	@Implementation
	protected void writeNdefMessage(NdefMessage ndefMessage) throws IOException, FormatException {
		if (!connected || readOnly) {
			throw new IOException(connected ? "Tag is read-only" : "Not connected");
		}
		message = ndefMessage;
	}

	@Implementation
	protected boolean makeReadOnly() throws IOException {
		if (!connected) {
			throw new IOException("Not connected");
		}
		readOnly = true;
		return true;
	}

	@Implementation
	protected void close() {
		connected = false;
	}

	@Resetter
	public static void reset() {
		message = null;
		readOnly = false;
	}
}
