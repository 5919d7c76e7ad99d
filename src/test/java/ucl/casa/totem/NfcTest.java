package ucl.casa.totem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ucl.casa.totem.decoder.DecoderActivity;
import ucl.casa.totem.stubs.ShadowNdef;
import ucl.casa.totem.stubs.StoryPortalStub;

/** Jobs 5 and 10 (the write to the tag). */
public class NfcTest extends AppTestCase {

	private static Intent tagDiscovered(byte[] id, int technology) {
		Tag tag = Tag.createMockTag(id, new int[] { technology }, new Bundle[] { new Bundle() }, 0);
		return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id)
				.putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	@Test
	public void aNewThingIsWrittenToItsTagWhichThenShowsItsTales() throws Exception {
		signIn("ann", "pw");
		ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class).setup();
		byte[] id = { 0x0b, (byte) 0xad, (byte) 0xca, (byte) 0xfe };
		tabs.newIntent(tagDiscovered(id, TagTechnology.NDEF));
		acceptAndDescribe("Kettle", "It whistles.").findViewById(R.id.done_button).performClick();
		await(() -> app.dismissableDialog != null && app.dismissableDialog.isShowing());
		Totem created = app.getTotem();
		assertEquals("0badcafe", created.getTagID());
		assertEquals(Totem.PENDING_DATA_WRITE, created.getNFCState());
		// a tag without NDEF can't take the message, so the write stays pending
		tabs.newIntent(tagDiscovered(id, TagTechnology.NFC_A));
		assertNull(ShadowNdef.message);
		assertEquals(Totem.PENDING_DATA_WRITE, created.getNFCState());

		tabs.newIntent(tagDiscovered(id, TagTechnology.NDEF));
		assertEquals(1, ShadowNdef.message.getRecords().length);
		NdefRecord record = ShadowNdef.message.getRecords()[0];
		assertEquals(NdefRecord.TNF_WELL_KNOWN, record.getTnf());
		assertArrayEquals(NdefRecord.RTD_URI, record.getType());
		assertEquals("\u0003story-portal.example/thing/" + created.getTotemID() + "/",
				new String(record.getPayload(), StandardCharsets.US_ASCII));
		assertTrue(ShadowNdef.readOnly);
		assertFalse(app.dismissableDialog.isShowing());
		assertEquals(Totem.DATA_WRITTEN, created.getNFCState());

		tabs.newIntent(tagDiscovered(id, TagTechnology.NDEF));
		await(() -> app.getTotem() != created);
		assertEquals(created.getTotemID(), app.getTotem().getTotemID());
		assertEquals("Kettle", app.getTotem().getTitle());
	}

	@Test
	public void theDecoderLooksTagsUpToo() throws Exception {
		StoryPortalStub.start(new File("src/test/resources/things.json"));
		storeCredentials("ann", "pw");
		startTabs();
		DecoderActivity decoder = Robolectric.buildActivity(DecoderActivity.class).setup().get();
		decoder.onNewIntent(tagDiscovered(new byte[] { 0x04, (byte) 0xa1, (byte) 0xb2, (byte) 0xc3 }, TagTechnology.NDEF));
		await(() -> app.getTotem() != null);
		assertEquals("Grandad's clock", app.getTotem().getTitle());
	}
}
