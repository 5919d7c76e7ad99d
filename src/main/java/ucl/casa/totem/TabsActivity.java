package ucl.casa.totem;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import ucl.casa.totem.register.AccountDetailsOrRegisterCommand;
import ucl.casa.totem.taleview.EmptyTaleFragment;
import ucl.casa.totem.taleview.TalesListFragment;

/**
*
* A tabbed activity for scanning, viewing Tales, settings and about. It also intercepts
* touch and key events, and handles discovered NFC tags.
*
*/
public class TabsActivity extends FragmentActivity implements DialogInterface.OnClickListener, TabHost.OnTabChangeListener {

	private TabHost mTabHost;
	/**
	 * Maps a tab tag to its TabInfo. The Tales tab has two entries: the "TALES_EMPTY" entry is
	 * what the tab is added with, and the TALES entry holds the list fragment. onTabChanged picks
	 * one of them depending on whether a totem is loaded.
	 */
	private HashMap mapTabInfo = new HashMap();
	private TabInfo mLastTab = null;
	private boolean active;
	/**
	 * Set in onCreate, so it refers to the most recently created TabsActivity.
	 */
	private static TabsActivity instance;
	/**
	 * Holds the tab asked for while the activity is not active. onPostResume applies it.
	 */
	private int currentIndex;
	/**
	 * When true, the next tab change does not relaunch the decoder. onTabChanged clears it, so it
	 * stays set until a tab change actually happens.
	 */
	private boolean silent;
	private NfcAdapter mAdapter;
	private PendingIntent pendingIntent;
	private IntentFilter[] mFilters;
	public static TabsActivity getInstance(){ return instance; }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    // onCreate reads this tag back after the tabs are rebuilt.
	    outState.putString("tab", mTabHost.getCurrentTabTag()); //save the tab selected
	    super.onSaveInstanceState(outState);
	}

	/**
	 * Called when the activity is first created. 
	 * Creates tabs for Scanner, Tales Viewer, Settings, and About.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		  
		setContentView(R.layout.fragment_tabs);
		
		// Initialise the TabHost
		initialiseTabHost(savedInstanceState);
		// Restoring the tab must come after initialiseTabHost, because the tab tags do not exist
		// before that.
		if (savedInstanceState != null) {
			// set the tab as per the saved state
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}	
	
		SharedPreferences settings = getSharedPreferences(getString(R.string.TOTEM_SETTINGS), Context.MODE_PRIVATE);	
		// An empty stored username sends the user to the settings tab and asks for account
		// details.
		if(settings.getString(getString(R.string.USERNAME_SETTING), getString(R.string.EMPTY_STRING)).equals(getString(R.string.EMPTY_STRING)))
			this.showEnterUserCredentialsAlert();
        
		mAdapter = NfcAdapter.getDefaultAdapter(this);
        // With SINGLE_TOP, a discovered tag is delivered to this instance through onNewIntent
        // instead of starting a new activity.
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        mFilters = new IntentFilter[] {
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
        };
	}
  

	/**
	 * Initialises the Tab Host, and creates Tabs.
	 * Listens for tab changes in order to load the right tab.
	 * @param args - Bundle of arguments passed onto the tabs.
	 */
	private void initialiseTabHost(Bundle args) {
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() is required before adding tabs to a TabHost found with findViewById.
		mTabHost.setup();

		TabHost.TabSpec tspec;
		
		{
			tspec = this.mTabHost.newTabSpec(getString(R.string.SCAN)).setIndicator(
					getString(R.string.SCAN), getResources().getDrawable(R.drawable.tab_icon_scan));
			TabInfo tabInfo = new TabInfo(getString(R.string.SCAN), HomeFragment.class, args);
			addTab(this, this.mTabHost, tspec, tabInfo);
			this.mapTabInfo.put(tabInfo.tag, tabInfo);	
		}
		//Register the fragments for the tales tabs.
		tspec = this.mTabHost.newTabSpec(getString(R.string.TALES)).setIndicator(
				getString(R.string.TALES), getResources().getDrawable(R.drawable.tab_icon_tales));
		// This is stored under "TALES_EMPTY" but added with the TALES tab spec. The tab's tag is
		// still TALES.
		TabInfo tabInfo = new TabInfo("TALES_EMPTY", EmptyTaleFragment.class, args);
		addTab(this, this.mTabHost, tspec, tabInfo);
		this.mapTabInfo.put(tabInfo.tag, tabInfo);	
		
		// Never added as a tab. It is reached only through the map when a totem is loaded.
		tabInfo = new TabInfo(getString(R.string.TALES), TalesListFragment.class, args);		
		// A list fragment restored from saved state is taken up and detached, as addTab does.
		tabInfo.fragment = getSupportFragmentManager().findFragmentByTag(tabInfo.tag);
		if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
			getSupportFragmentManager().beginTransaction().detach(tabInfo.fragment).commit();
			getSupportFragmentManager().executePendingTransactions();
		}
		this.mapTabInfo.put(tabInfo.tag, tabInfo);	
		
		//Register the fragment for the settings tab.
		tspec = this.mTabHost.newTabSpec(getString(R.string.SETTINGS)).setIndicator(
				getString(R.string.SETTINGS), getResources().getDrawable(R.drawable.tab_icon_settings));
		tabInfo = new TabInfo(getString(R.string.SETTINGS), SettingsFragment.class, args);
		addTab(this, this.mTabHost, tspec, tabInfo);
		this.mapTabInfo.put(tabInfo.tag, tabInfo);		
		
		//Register the fragment for the about tab.
		tspec = this.mTabHost.newTabSpec(getString(R.string.ABOUT)).setIndicator(
				getString(R.string.ABOUT), getResources().getDrawable(R.drawable.tab_icon_about));
		tabInfo = new TabInfo(getString(R.string.ABOUT), AboutFragment.class, args);
		addTab(this, this.mTabHost, tspec, tabInfo);
		this.mapTabInfo.put(tabInfo.tag, tabInfo);	
		
		// Runs before the listener is registered, so the scan fragment is attached exactly once.
		// mLastTab is still null here, so no decoder is launched.
		onTabChanged(getString(R.string.SCAN));
		mTabHost.setOnTabChangedListener(this);
	}

	/**
	 * Add the tabs to the TabHost 
	 * @param activity - the current activity.
	 * @param tabHost - the Tab Host.
	 * @param tabSpec - the specification of the tab (in our case, this is the tabName.)
	 * @param tabInfo - the tab's fragment class, tag and arguments.
	 */
	private static void addTab(TabsActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
		// Attach a Tab view factory to the spec
		tabSpec.setContent(activity.new TabFactory(activity));

		// Check to see if we already have a fragment for this tab, probably from a previously saved state.  If so, deactivate it, because our initial state is that a tab isn't shown.
		// It was added under the TabInfo's tag, which for the empty Tales fragment is not the tab's.
		tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tabInfo.tag);
		// A fragment restored from saved state starts detached. The pending transaction is
		// executed at once so the detach is done before the tab is added.
		if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			ft.detach(tabInfo.fragment);
			ft.commit();
			activity.getSupportFragmentManager().executePendingTransactions();
		}

		tabHost.addTab(tabSpec);
	}
	
	/**
	 * Sets the tab. 
	 * @param tabIndex - the index of the tab to be shown.
	 * @param silent - if true, switching to the scan tab does not relaunch the decoder.
	 */
	public void setTab(int tabIndex, boolean silent){	
		this.silent = silent;
		if(TotemApplication.DEBUG){
			System.out.println("---- SET TAB: " + tabIndex);
			System.out.println("---- ARE WE ACTIVE?: " + active);
		}
		// TabHost changes are applied only between onResume and onStop. Outside that window the
		// index is stored for onPostResume.
		if(active)
			mTabHost.setCurrentTab(tabIndex);
		else
			currentIndex = tabIndex;
	}
	
	/**
	 * Event that is fired in case of a tab being changed. 
	 * In our case, this is when a user clicks the tab - so in this method, we set the tab with the tag
	 * as the passed String.
	 */
	@SuppressWarnings("unchecked")
	public void onTabChanged(String tag) {
		TabInfo newTab = null;
		if(TotemApplication.DEBUG){
			System.out.println("---- ON TAB CHANGED: " + tag);
			System.out.println("totem=" + TotemApplication.getInstance().totem);
		}
		newTab = (TabInfo) mapTabInfo.get(tag);
		// Selecting the tab that is already shown builds no transaction.
		if (mLastTab != newTab) {
			FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
			
			if (mLastTab != null && mLastTab.fragment != null) {
				ft.detach(mLastTab.fragment);
			}
			
			if (newTab != null) {
				// Without a totem the Tales tab shows the empty fragment, made once and then reused.
				if (tag.equals(getString(R.string.TALES)) && TotemApplication.getInstance().totem == null)
					newTab = (TabInfo) mapTabInfo.get("TALES_EMPTY");
				if (newTab.fragment == null) {
					// For the Tales tab, the fragment class depends on whether a totem is loaded:
					// TalesListFragment if one is, EmptyTaleFragment if not.
					if(tag.equals(getString(R.string.TALES)) && TotemApplication.getInstance().totem != null){	
						newTab = (TabInfo) mapTabInfo.get(getString(R.string.TALES));
						newTab.fragment = Fragment.instantiate(this, newTab.clss.getName(), newTab.args);
					}else if(tag.equals(getString(R.string.TALES)) && TotemApplication.getInstance().totem == null){						
						newTab = (TabInfo) mapTabInfo.get("TALES_EMPTY");
						newTab.fragment = Fragment.instantiate(this, newTab.clss.getName(), newTab.args);
					}else{
						newTab.fragment = Fragment.instantiate(this, newTab.clss.getName(), newTab.args);
					}					
					// The fragment manager tag is the TabInfo tag. onTouchEvent and onKeyDown rely
					// on this when they call findFragmentByTag.
					ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
				}else{	
					if(tag.equals(getString(R.string.TALES)) && TotemApplication.getInstance().totem != null){
						newTab = (TabInfo) mapTabInfo.get(getString(R.string.TALES));
					}else if(tag.equals(getString(R.string.TALES)) && TotemApplication.getInstance().totem == null){
						newTab = (TabInfo) mapTabInfo.get("TALES_EMPTY");
					}
				}
				
				ft.attach(newTab.fragment);
			}			
			ft.commit();
			// Runs the commit synchronously, so the new fragment is attached before this method
			// returns.
			this.getSupportFragmentManager().executePendingTransactions();
		}
		
		if(!silent){
			// The decoder is relaunched only when moving to Scan from a different tab. The initial
			// selection and silent changes do not relaunch it.
			if(tag.equals(getString(R.string.SCAN)) && mLastTab != null && mLastTab != newTab){
				HomeFragment splash = HomeFragment.getInstance();
				HomeFragment.LaunchDecoderTask decoderTask = splash.new LaunchDecoderTask();
				decoderTask.execute();
			}
		}
		// This may be the substituted "TALES_EMPTY" entry rather than the one looked up by tag.
		mLastTab = newTab;
		currentIndex = mTabHost.getCurrentTab();
		silent = false;
	}
	
	@Override
    protected void onRestart() {
	  super.onRestart();
	  if(TotemApplication.DEBUG) System.out.println("-----TabsActivity onRestart() CALLED-----");
	}
	
	@Override
    protected void onStart() {
	  super.onStart();
	  if(TotemApplication.DEBUG) System.out.println("-----TabsActivity onStart() CALLED-----");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (mAdapter != null){
            // Foreground dispatch must be disabled before the activity leaves the foreground. It
            // is enabled again in onResume.
            mAdapter.disableForegroundDispatch(this);
        }
		if(TotemApplication.DEBUG) System.out.println("-----TabsActivity onPause() CALLED-----");
	}

	/**
	 * When we resume the TabsActivity, enable NFC foreground dispatch.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// active stays true from here until onStop.
		active = true;
		 if (mAdapter != null){
             mAdapter.enableForegroundDispatch(this, pendingIntent, mFilters, null);
         }
		if(TotemApplication.DEBUG) System.out.println("-----TabsActivity onResume() CALLED-----");
	}
	@Override
    protected void onPostResume() {
		super.onPostResume();
		if(TotemApplication.DEBUG) System.out.println("-----TabsActivity onPostResume() CALLED-----");
		// Applies the index saved by setTab while inactive, or re-selects the current tab.
		mTabHost.setCurrentTab(currentIndex);
	}
	
	@Override
    protected void onStop() {
        super.onStop();
        if(TotemApplication.DEBUG) System.out.println("-----TabsActivity onstop() CALLED-----");
        active = false;
    }
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        if(TotemApplication.DEBUG) System.out.println("-----TabsActivity onDestroy() CALLED-----");
    }
	
	/**
	 * Interface used by the TabHost to make a tab.
	 *
	 */
	class TabFactory implements TabHost.TabContentFactory {
		private final Context mContext;
		public TabFactory(Context context) {
			mContext = context;
		}

		/**
		 * The tab content is an empty zero-size view. The visible content is the fragment placed
		 * in realtabcontent.
		 */
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	/**
	 * Links a tab tag to its fragment class and arguments. The fragment is created lazily the
	 * first time the tab is shown.
	 */
	private class TabInfo {
		private String tag;
		private Class clss;
		private Bundle args;
		private Fragment fragment;
		TabInfo(String tag, Class clazz, Bundle args) {
			this.tag = tag;
			this.clss = clazz;
			this.args = args;
		}
	}
	
	/**
	 * Handles the buttons of the alert asking whether to leave the application.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Both buttons close the dialog. Only the positive button also finishes the activity.
		dialog.cancel();
		switch (which) {
		case AlertDialog.BUTTON_POSITIVE:
			finish();
			break;
		case AlertDialog.BUTTON_NEGATIVE:
			return;
		}
	}
	public void showEnterUserCredentialsAlert() {
		// Index 2 is the settings tab, following the order of addTab calls: Scan, Tales, Settings,
		// About.
		setTab(2,false);		
		TotemApplication.getInstance().showAlert(
				this, 
				getString(R.string.ENTER_TOT_ACCOUNT_DETAILS), 
				getString(R.string.PLEASE_REGISTER), 
				new AccountDetailsOrRegisterCommand(this), 
				getString(R.string.CONTINUE), 
				getString(R.string.REGISTER));
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		if(TotemApplication.DEBUG) System.out.println(">>>>>>>>>> Touch event:");
		boolean result = false;
		int tab = mTabHost.getCurrentTab();
		// Tab 0 holds a HomeFragment. Touches on every other tab return false.
		if(tab == 0){
			FragmentManager manager = this.getSupportFragmentManager();
			HomeFragment currentFrag = (HomeFragment)manager.findFragmentByTag(mTabHost.getCurrentTabTag());
			result = currentFrag.onTouchEvent(event);
			
		}
        return result;
    }
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {    
        if(TotemApplication.DEBUG) System.out.println("onKeyDown pressed - keyCode:" + keyCode);
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	String tag = mTabHost.getCurrentTabTag();
        	// The literal "About" must equal the ABOUT string resource. Any other tab shows the
        	// exit dialog instead.
        	if(tag.equals("About")){
        		FragmentManager manager = this.getSupportFragmentManager();
        		AboutFragment currentFrag = (AboutFragment)manager.findFragmentByTag(tag);
    			result = currentFrag.onKeyDown(keyCode, event);
        	}else{
	            AlertDialog.Builder b = new AlertDialog.Builder(this);
	            b.setTitle("Are you sure you want to leave this application?");
	            b.setPositiveButton(getString(R.string.OK), this);
	            b.setNegativeButton(getString(R.string.CANCEL), this);
	            b.show();
	            result = true;
        	}
        }
        return result;
    } 
	
	@Override
	public void onNewIntent(Intent intent) {
	    resolveIntent(intent);
	}

	
	 public void resolveIntent(Intent intent) {
	    String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)){
        	if(TotemApplication.DEBUG) System.out.println(">>>>>>>>>>>>>>>>>NFCActivity TAG DISCOVERED");
            byte[] b = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                      
          
            // Convert the tag ID to a hex string
            final StringBuffer hexString = new StringBuffer();

            for (int i=0; i<b.length; i++) {
                    // The 0xFF mask stops sign extension. Without it, byte 0xFB would print as
                    // "fffffffb". Single digits are zero-padded, so bytes {0x04, 0x0A, 0xFB}
                    // become "040afb".
                    String element = Integer.toHexString(b[i] & 0xFF);
                    if (element.length() == 1) hexString.append('0');
                    hexString.append(element);
            }

            final String id = hexString.toString();
            nfcTagDiscovered(tag, id);
        }
    }

    /*
     * We found a tag, 
     * if necessary, we write the right information on the NFC tag
     * else, we retrieve the appropriate tales.
     */
    public void nfcTagDiscovered(Tag tag, String id){
    	// Switching silently to Scan does not relaunch the decoder.
    	this.setTab(0, true);
    	if(TotemApplication.DEBUG) {
    		System.out.println(">>>>>>>>>>>>>>>>> Tag discovered: TAG ID:" + id);
    		System.out.println(id);
    	}
    	TotemApplication app = TotemApplication.getInstance();  
    	
    	// The tag is written only when its ID matches the loaded totem's tag ID and a write is
    	// pending. Every other tag triggers a tales lookup.
    	if(app.getTotem() != null && id.equals(app.getTotem().getTagID())
    			&& app.getTotem().getNFCState() == Totem.PENDING_DATA_WRITE){
    		writeNFCTag(tag);
    	}
        else {
        app.getTalesForRFID(id);
        }
    }
    public void writeNFCTag(Tag tag){
    	TotemApplication app = TotemApplication.getInstance();  
    	String totemId = String.valueOf(app.getTotem().getTotemID());
    	String text = String.format("story-portal.example/thing/%s/", totemId);
    	
    	try {
    		byte[] uriField = text.getBytes("US-ASCII");
    		// The payload is one URI identifier byte followed by the ASCII text. For totem 42 the
    		// text is "story-portal.example/thing/42/", which is 30 bytes, so the payload is 31
    		// bytes.
    		byte[] payload = new byte[uriField.length + 1];
    		// URI identifier code 0x03 prefixes "http://"
    		payload[0] = 0x03;
    		System.arraycopy(uriField, 0, payload, 1, uriField.length);
    		
			// This is a well-known URI record with an empty ID.
			NdefRecord rtdUriRecord = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, new byte[0], payload);
 
	 		NdefMessage message = new NdefMessage(new NdefRecord[] { rtdUriRecord });        
	        
	        Ndef ndef = Ndef.get(tag);
	        // A tag without NDEF can't hold the message: the write stays pending.
	        if (ndef == null)
	        	return;
	                     
	        // write the message, then lock the tag so that it is R/O (except in debug builds)
	        ndef.connect();
	        ndef.writeNdefMessage(message);
	        // makeReadOnly cannot be undone. Debug builds skip it so tags can be rewritten.
	        if(!TotemApplication.DEBUG)
	        	ndef.makeReadOnly();
	        ndef.close();
	                        
	        // Update NFC state
	        app.getTotem().setNFCState(Totem.DATA_WRITTEN);
	        if(app.dismissableDialog != null){
	        	app.dismissableDialog.dismiss();
	        }
	    } catch (UnsupportedEncodingException uee) {
	        uee.printStackTrace();
	    } catch (TagLostException tle){
	    	tle.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FormatException e) {
			e.printStackTrace();
		}
    }	
}
