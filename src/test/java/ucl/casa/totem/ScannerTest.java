/*
 * Robolectric tests of the scanner path: the touch that opens DecoderActivity, synthetic camera
 * preview frames fed to it, its Cancel and Back, and TelepenReader and TelepenWriter round trips.
 * Frames are built from boolean module grids. qrCode renders a QRCodeWriter matrix sized to the
 * preview height, and frame writes the black modules into the luminance plane of an NV21 buffer.
 * The shadow camera's preview callback then delivers that buffer. camera() reads CameraManager's
 * private camera field by reflection, so tests call openDecoder, which fires the preview surface's
 * callbacks, before using it.
 */
package ucl.casa.totem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TabHost;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ChecksumException;
import com.google.zxing.NotFoundException;
import com.google.zxing.client.android.CameraManager;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.TelepenReader;
import com.google.zxing.oned.TelepenWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import ucl.casa.totem.decoder.DecoderActivity;
import ucl.casa.totem.stubs.StoryPortalStub;

/** Jobs 4, 13 (the decoder's Cancel and Back) and 14. */
public class ScannerTest extends AppTestCase {

	/**
	 * Calls each surfaceCreated callback registered on the fake surface holder by hand. It then
	 * idles so the work they post runs before the decoder is returned.
	 */
	private DecoderActivity openDecoder() {
		DecoderActivity decoder = Robolectric.buildActivity(DecoderActivity.class).setup().get();
		SurfaceView preview = decoder.findViewById(R.id.preview_surface);
		SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		idle();
		return decoder;
	}

	private static Camera camera() {
		return ReflectionHelpers.getField(CameraManager.get(), "camera");
	}

	/** A preview frame (NV21) whose luminance is white but for the black modules given. */
	private static byte[] frame(boolean[][] black) {
		Camera.Size size = camera().getParameters().getPreviewSize();
		// NV21 holds width*height luminance bytes followed by half as many chroma bytes. For
		// example, a 640 by 480 preview gives 460800 bytes, of which the first 307200 are
		// luminance.
		byte[] data = new byte[size.width * size.height * 3 / 2];
		java.util.Arrays.fill(data, (byte) 0xFF);
		// The grid is clipped to the preview size, and any part of the frame it does not cover
		// stays white. A black module at (x, y) clears the byte at y*width+x.
		for (int y = 0; y < black.length && y < size.height; y++) {
			for (int x = 0; x < black[y].length && x < size.width; x++) {
				if (black[y][x]) {
					data[y * size.width + x] = 0;
				}
			}
		}
		return data;
	}

	private static boolean[][] qrCode(String text) throws Exception {
		// The side is the preview height, so the square code fits in the frame. BitMatrix.get
		// takes x first, hence get(x, y) for black[y][x].
		int side = camera().getParameters().getPreviewSize().height;
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		boolean[][] black = new boolean[side][side];
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				black[y][x] = code.get(x, y);
			}
		}
		return black;
	}

	@Test
	public void touchOnScanOpensTheDecoder() throws Exception {
		storeCredentials("ann", "pw");
		TabsActivity tabs = startTabs();
		// A touch at (10, 10) opens the decoder. The start is awaited because it does not happen
		// synchronously.
		tabs.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		await(() -> shadowOf(tabs).peekNextStartedActivity() != null);
		assertEquals(DecoderActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFrameWithAPortalCodeShowsTheThingAndAnEmptyFrameAsksForTheNext() throws Exception {
		StoryPortalStub.start(new File("src/test/resources/things.json"));
		storeCredentials("ann", "pw");
		TabsActivity tabs = startTabs();
		DecoderActivity decoder = openDecoder();
		assertTrue(shadowOf(camera()).isPreviewing());

		// An empty grid gives an all-white frame. After the sleep and idle, the decoder is still
		// open, waiting for the next frame.
		shadowOf(camera()).invokePreviewCallback(frame(new boolean[0][0]));
		Thread.sleep(300);
		idle();
		assertFalse(decoder.isFinishing());

		// A portal code finds the seeded Bench. The decoder finishes and the tabs switch to the
		// TALES tab.
		shadowOf(camera()).invokePreviewCallback(frame(qrCode("http://story.example/BENCH1")));
		await(() -> app.getTotem() != null);
		assertTrue(decoder.isFinishing());
		assertEquals("Bench", app.getTotem().getTitle());
		assertEquals(app.getString(R.string.TALES), ((TabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentTabTag());
	}

	@Test
	public void cancelAndBackCloseTheDecoder() {
		DecoderActivity decoder = openDecoder();
		// The camera is fetched before Cancel so that, once the decoder has closed, the test can
		// check that this camera was released.
		Camera camera = camera();
		decoder.findViewById(R.id.cancel_button).performClick();
		assertTrue(decoder.isFinishing());
		assertTrue(shadowOf(camera).isReleased());

		decoder = openDecoder();
		// Back is consumed, so onKeyDown returns true, and the decoder finishes.
		assertTrue(decoder.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(decoder.isFinishing());
	}

	/**
	 * Pads the modules with 20 white modules on each side, with '1' meaning a bar. For example,
	 * "101" gives a 43-entry row with bars at indices 20 and 22.
	 */
	private static boolean[] rowWithQuietZone(String modules) {
		boolean[] row = new boolean[modules.length() + 40];
		for (int i = 0; i < modules.length(); i++) {
			row[20 + i] = modules.charAt(i) == '1';
		}
		return row;
	}

	/**
	 * Turns the writer's boolean pattern into a '1'/'0' string so tests can splice it with
	 * substring.
	 */
	private static String modules(boolean[] pattern) {
		StringBuilder modules = new StringBuilder();
		for (boolean bar : pattern) {
			modules.append(bar ? '1' : '0');
		}
		return modules.toString();
	}

	@Test
	public void theScannerReadsATelepenCodeWrittenByTelepenWriter() throws Exception {
		storeCredentials("ann", "pw");
		startTabs();
		openDecoder();
		// Each module is doubled horizontally (x / 2) and repeated over 2000 rows, and frame clips
		// the result to the preview. "4512" is not a portal code, so its contents are shown in the
		// not-a-totem alert.
		boolean[] row = rowWithQuietZone(modules(new TelepenWriter().encode("4512")));
		boolean[][] bars = new boolean[2000][row.length * 2];
		for (int y = 0; y < bars.length; y++) {
			for (int x = 0; x < bars[y].length; x++) {
				bars[y][x] = row[x / 2];
			}
		}
		shadowOf(camera()).invokePreviewCallback(frame(bars));
		awaitAlert(app.getString(R.string.NOT_TOTEM_QRCODE));
		assertEquals(app.getString(R.string.CONTENTS_ARE) + " 4512", shadowOf(alert()).getMessage().toString());
	}

	@Test
	public void telepenRefusesAWrongChecksumOrNoCharacterAndMarksALoneDigit() throws Exception {
		// An odd number of digits is decoded with an X appended, so "123" reads back as "123X".
		assertEquals("123X", new TelepenReader().decodeRow(0, bits(modules(new TelepenWriter().encode("123"))), null).getText());

		String good = modules(new TelepenWriter().encode("1234"));
		// the first data pair, narrow bar and narrow space (a 1), made a wide bar (00)
		try {
			// The spliced symbol still parses into characters but no longer matches its checksum.
			// Reaching fail means no ChecksumException was thrown.
			new TelepenReader().decodeRow(0, bits(good.substring(0, 16) + "1110" + good.substring(18)), null);
			fail("checksum not checked");
		} catch (ChecksumException expected) {
		}
		// the start guard directly followed by the end guard
		try {
			// A symbol with no data characters must raise NotFoundException rather than return
			// empty text.
			new TelepenReader().decodeRow(0, bits("1010101010111000" + "1110001010101010"), null);
			fail("an empty symbol read");
		} catch (NotFoundException expected) {
		}
	}

	/**
	 * Grows a BitArray from size 0, one bit per module of the padded row, since decodeRow reads a
	 * BitArray.
	 */
	private static BitArray bits(String modules) {
		BitArray bits = new BitArray(0);
		for (boolean bar : rowWithQuietZone(modules)) {
			bits.appendBit(bar);
		}
		return bits;
	}
}
