/*
 * Stand-in for the CaptureActivityHandler of zxing's Android client, which no registry serves:
 * it asks CameraManager for preview frames, decodes each on a worker thread with zxing core's
 * QR code reader and the project's TelepenReader, hands a result to
 * DecoderActivity.handleDecode on the main thread and otherwise asks for the next frame.
 */
package com.google.zxing.client.android;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.TelepenReader;
import com.google.zxing.qrcode.QRCodeReader;

import ucl.casa.totem.R;
import ucl.casa.totem.decoder.DecoderActivity;

public final class CaptureActivityHandler extends Handler {
	private final DecoderActivity activity;
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;
	private final Reader[] readers = { new QRCodeReader(), new TelepenReader() };

	public CaptureActivityHandler(DecoderActivity activity, boolean startDecoding) {
		super(Looper.getMainLooper());
		this.activity = activity;
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message message) {
				if (message.what == R.id.decode) {
					decode((byte[]) message.obj, message.arg1, message.arg2);
				} else if (message.what == R.id.quit) {
					getLooper().quit();
				}
			}
		};
		if (startDecoding) {
			sendEmptyMessage(R.id.restart_preview);
		}
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.restart_preview) {
			CameraManager.get().startPreview();
			CameraManager.get().requestPreviewFrame(decodeHandler, R.id.decode);
		} else if (message.what == R.id.decode_succeeded) {
			activity.handleDecode((Result) message.obj);
		} else if (message.what == R.id.decode_failed) {
			CameraManager.get().requestPreviewFrame(decodeHandler, R.id.decode);
		}
	}

	public void quitSynchronously() {
		CameraManager.get().stopPreview();
		Message.obtain(decodeHandler, R.id.quit).sendToTarget();
		try {
			decodeThread.join();
		} catch (InterruptedException e) {
			// continue shutting down
		}
		removeMessages(R.id.restart_preview);
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
	}

	private void decode(byte[] data, int width, int height) {
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
				new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)));
		Result result = null;
		for (int i = 0; i < readers.length && result == null; i++) {
			try {
				result = readers[i].decode(bitmap);
			} catch (ReaderException e) {
				// not this format: try the next reader
			} finally {
				readers[i].reset();
			}
		}
		Message.obtain(this, result != null ? R.id.decode_succeeded : R.id.decode_failed, result).sendToTarget();
	}
}
