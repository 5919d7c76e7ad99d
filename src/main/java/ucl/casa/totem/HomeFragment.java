/*
 * Splash-style home screen that styles its two texts with bundled fonts and starts DecoderActivity
 * when touched. Each created view stores the fragment in a static field that getInstance returns.
 * The decoderRunning flag stops repeat launches: it is set on touch, set again after the start,
 * and cleared in onResume. LaunchDecoderTask shows a progress dialog, waits 300 ms off the UI
 * thread, starts the activity, then dismisses the dialog.
 */
package ucl.casa.totem;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ucl.casa.totem.decoder.DecoderActivity;

public class HomeFragment extends Fragment {	
	private static final int DECODER_REQUEST_CODE = 105678;
	private static HomeFragment instance;
	
	private boolean decoderRunning;

	public static HomeFragment getInstance() {
        return instance;
    }
	
	@Override 
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }
    
	/**
	 * Called to instantiate the fragment's view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
			// no container to place the view in
			return null;
		}

		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.home,
				container, false);
		
		final TextView tv1 = (TextView) view.findViewById(R.id.splash_welcome_text);
	    Typeface tf1 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/LobsterTwo-Regular.ttf");
	    tv1.setTypeface(tf1);
	    
	    final TextView tv2 = (TextView) view.findViewById(R.id.splash_touch_text);
	    Typeface tf2 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Bebas.ttf");
	    tv2.setTypeface(tf2);
		
		// Set only once a view is created, so getInstance returns null before that, and afterwards
		// holds the most recent fragment.
		instance = this;
		
		return view;
	}
	
	
	@Override
    public void onPause() {    	
        super.onPause();
    }
    
    @Override
    public void onResume() {  	
    	super.onResume();
    	// Clearing the flag here lets a touch launch the decoder again after the user comes back.
    	decoderRunning = false;
    }
    
    /**
     * Every event is consumed. ACTION_CANCEL is ignored; any other action launches when no launch
     * is pending. The flag is set before the task starts, so later events of the same gesture do
     * nothing.
     */
    public boolean onTouchEvent(MotionEvent event) {
    	if (event.getAction() != MotionEvent.ACTION_CANCEL) {
    		if (!decoderRunning) {
	    		if (TotemApplication.DEBUG) System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> SplashActivity onTouchEvent() CALLED-----");
	    		decoderRunning = true;
	    		new LaunchDecoderTask().execute();
	    	}
	    }
		return true;
    }
    
    
    class LaunchDecoderTask extends AsyncTask<Void, Void, Void> {
    	private ProgressDialog progress;
    
        @Override
        public void onPreExecute() {
        	progress = ProgressDialog.show(getActivity(), "", getString
					(R.string.LOADING_SCANNER), true);
        }
        @Override
        protected Void doInBackground(Void... params) {               
        	try {
        		// Keeps the dialog up for at least 300 ms before the start; an interruption is
        		// printed and the launch goes ahead.
        		Thread.sleep(300);
        	} catch(InterruptedException e) {
        		e.printStackTrace();
        	}
        	
    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		intent.setClass(HomeFragment.this.getActivity(), DecoderActivity.class);
    		// SINGLE_TOP reuses DecoderActivity if it is already on top instead of stacking
    		// another.
    		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		startActivity(intent);
    		decoderRunning = true;
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            progress.dismiss();
        }
    }
    
    public boolean decoderRunning() {
    	return decoderRunning;
    }
    
    /**
     * Works through DecoderActivity's static instance and does nothing when it is null;
     * decoderRunning is left unchanged.
     */
    public void stopDecoder() {
    	Activity decoder = DecoderActivity.getInstance();
        if (decoder != null) {
        	decoder.finish();
        }        	
    }
}
