package ucl.casa.totem.decoder;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;

import com.google.zxing.Result;
import com.google.zxing.client.android.CameraManager;
import com.google.zxing.client.android.CaptureActivityHandler;

import java.io.IOException;

import ucl.casa.totem.R;
import ucl.casa.totem.TotemApplication;

/**
 * This activity opens the camera and scans for QR codes, drawing a viewfinder
 * to help the user place the code correctly. It also listens for NFC tags
 * while it is in the foreground.
 */
public class DecoderActivity extends Activity implements SurfaceHolder.Callback, OnClickListener {

	private static Activity instance = null;

	private boolean hasSurface;
	private ViewFinder viewFinder;
	private Button cancelButton;
	private CaptureActivityHandler resultsHandler;
	private Result lastResult;
	
	private NfcAdapter mAdapter;
	private PendingIntent pendingIntent;
	private IntentFilter[] mFilters;
	
	public static Activity getInstance() {
		return instance;
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		if (TotemApplication.DEBUG) {
			System.out.println(">>>>>>>>>>>>>>>>>>>>> DecoderActivity onCreate() called >>>>>>");
		}
		
		// keep the screen on while scanning
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// set the decoder view to be used for this activity
		setContentView(R.layout.decoder);

		// initialize the CameraManager
		CameraManager.init(getApplication());

		// grab the view that draws the viewfinder box
		viewFinder = (ViewFinder) findViewById(R.id.viewfinder);

		// grab the button so we can set the listener to it
		cancelButton = (Button) findViewById(R.id.cancel_button);

		// just pop this activity when the cancel button is touched
		cancelButton.setOnClickListener(this);
		
		instance = this;
		
		//launch the NFC reader
		mAdapter = NfcAdapter.getDefaultAdapter(this);
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        
        mFilters = new IntentFilter[] {
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
        };
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// hook up to the Surface holding the preview to enable the camera
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_surface);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();

		if (hasSurface) {
			if (TotemApplication.DEBUG) {
				System.out.println(">>>>>>>> PreviewSurface:onResume has surface >>>>>>");
			}

			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			if (TotemApplication.DEBUG) {
				System.out.println(">>>>>>>> PreviewSurface:onResume does not have surface >>>>>>");
			}

			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		
		if (mAdapter != null) {
            mAdapter.enableForegroundDispatch(this, pendingIntent, mFilters, null);
        }
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if (mAdapter != null) {
            mAdapter.disableForegroundDispatch(this);
        }
		
		if (TotemApplication.DEBUG) {
			System.out.println("-----DecoderActivity onPause() CALLED-----");
		}

		if (resultsHandler != null) {
			resultsHandler.quitSynchronously();
			resultsHandler = null;
		}

		CameraManager.get().closeDriver();
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (TotemApplication.DEBUG) {
			System.out.println("-----DecoderActivity onstop() CALLED-----");
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (TotemApplication.DEBUG) {
			System.out.println("-----DecoderActivity onDestroy() CALLED-----");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = true;

		// If we are going to the main menu cleanup the decoder too
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cleanupAndFinish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * 
	 * @return the camera view finder display
	 */
	ViewFinder getViewfinderView() {
		return viewFinder;
	}

	/**
	 * 
	 * @return the handler that is done processing the captured results
	 */
	public Handler getHandler() {
		return resultsHandler;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		if (TotemApplication.DEBUG) {
			System.out.println(">>>>>>>> PreviewSurface:surfaceChanged >>>>>>");
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		if (TotemApplication.DEBUG) {
			System.out.println(">>>>>>>> PreviewSurface:surfaceCreated called >>>>>>");
		}

		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		if (TotemApplication.DEBUG) {
			System.out.println(">>>>>>>> PreviewSurface:surfaceDestroyed called >>>>>>");
		}

		hasSurface = false;
	}

	/**
	 * A valid barcode has been found, finish this activity
	 * 
	 * @param rawResult
	 *            The contents of the barcode.
	 */
	public void handleDecode(Result rawResult) {
		lastResult = rawResult;

		if (TotemApplication.DEBUG) {
			System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> DECODED TEXT IS:"
					+ rawResult.getText() + "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		}
		
		cleanupAndFinish();
		TotemApplication.getInstance().getTalesForQR(rawResult);
	
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
		} catch (RuntimeException e) {
			// opening the camera can fail, e.g. "Fail to connect to camera service"
		}

		if (resultsHandler == null) {
			resultsHandler = new CaptureActivityHandler(this, lastResult == null);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == cancelButton) {
			cleanupAndFinish();
		}
	}

	private void cleanupAndFinish() {
		// make sure to stop the camera
		if (resultsHandler != null) {
			resultsHandler.quitSynchronously();
			resultsHandler = null;
		}
		CameraManager.get().closeDriver();

		// close ourselves if we are done
		finish();
	}
	
	//NFC
	@Override
    public void onNewIntent(Intent intent) {
        resolveIntent(intent);
    }
	
	public void resolveIntent(Intent intent) {
		// Parse the intent
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
        	if (TotemApplication.DEBUG) {
        		System.out.println(">>>>>>>>>>>>>>>>>NFCActivity TAG DISCOVERED");
        	}
        	byte[] tagIdBytes = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
    		// convert the bytes to a string of hex
    		StringBuffer hexString = new StringBuffer();
    		for (int i = 0; i < tagIdBytes.length; i++) {
    			String hex = Integer.toHexString(0xFF & tagIdBytes[i]);
    			if (hex.length() == 1) {
    				// pad single digit bytes with a leading zero
    				hexString.append('0');
    			}
    			hexString.append(hex);
    		}
    		nfcTagDiscovered(hexString.toString());

        }	
	}
	
	/**
	 * This routine gets called when a tag is discovered
	 */
	public void nfcTagDiscovered(String barcode) {
		if (TotemApplication.DEBUG) {
			System.out.println(">>>>>>>>>>>>>>>>> Tag discovered: TAG ID:" + barcode);
		}
		
		TotemApplication app = TotemApplication.getInstance();
		app.getTalesForRFID(barcode);
	}
	
	
}
