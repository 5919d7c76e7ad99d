/*
 * Shows a bundled HTML about page in a WebView with JavaScript turned on. Once the page finishes
 * loading, the app's installed version name is written into the page's element with id "version".
 * The back key first steps back through the WebView history. Only when there is no history left
 * does it ask for confirmation, and the positive button finishes the host activity. The fragment
 * itself is the dialog's click listener.
 */
package ucl.casa.totem;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class AboutFragment extends Fragment implements DialogInterface.OnClickListener {
	private static final String ABOUT_URL = "file:///android_asset/html/about.html";
	
    private WebView webView;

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
		// With no container there is nothing to attach to, so no view is created and webView stays
		// unset.
		if (container == null) {
			// no container to place the view in
			return null;
		}

		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.about,
				container, false);

		// initialise the webview with some content
		webView = (WebView) view.findViewById(R.id.about_view);
        // The client is set before loadUrl so that its onPageFinished runs for the first page load
        // and can inject the version.
        webView.setWebViewClient(new Callback());

        // enable JavaScript
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(ABOUT_URL);

		return view;
	}
	
	/**
	 * webView must already be set by onCreateView. Returns true only for the back key, consumed
	 * whether it navigates back or shows the dialog; any other key returns false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (TotemApplication.DEBUG) System.out.println("onKeyDown pressed - keyCode:" + keyCode);
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:		
			if (!webView.canGoBack()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Are you sure you want to leave this application?");
				builder.setPositiveButton(getString(R.string.OK), this);
				builder.setNegativeButton(getString(R.string.CANCEL), this);
				builder.show();
			} else {
				webView.goBack();
			}
			handled = true;
			break;
		}
		return handled;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		// The dialog is closed for either button; only the positive button finishes the activity,
		// and negative just leaves the user on the page.
		dialog.cancel();
		switch (id) {
		case DialogInterface.BUTTON_POSITIVE:
			getActivity().finish();
			break;
		case DialogInterface.BUTTON_NEGATIVE: break;
		}
	}
	
	public class Callback extends WebViewClient{
		@Override
		public void onPageFinished(WebView view, String url) {
			if (TotemApplication.DEBUG) System.out.println(">>>>>>>>>>>>>> page finished loading <<<<<<<<<<<<<<<<<<<<<<<");		
			// Looks up the app's own package; if it is not found, the stack trace is printed and
			// the page keeps its content.
			PackageManager manager = getActivity().getPackageManager();
			try {
			    PackageInfo info = manager.getPackageInfo("ucl.casa.totem", 0);
			    String version = info.versionName;
			    // show the app version in the loaded page
			    String js = String.format("javascript:document.getElementById('version').innerHTML = '%s'", version);
			    webView.loadUrl(js);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
        
        @Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {        	
        	if (TotemApplication.DEBUG) System.out.println(">>>>>>>>>>>>>> page started loading <<<<<<<<<<<<<<<<<<<<<<<");		
		}
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	if (TotemApplication.DEBUG) System.out.printf(">>>>>>>>>>>> WebView ERROR with errorCode:%d, error description:%s, url:%s\n", errorCode, description, failingUrl);    	
        }
	}
}
