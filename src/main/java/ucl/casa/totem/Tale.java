/*
 * Holds one tale from the portal: its id, title, text, media, keywords and timestamp, kept as a
 * Serializable model. The shorter constructors all chain to the six-argument one and fill in an
 * empty keyword array and a timestamp of 0. Tales sort by ID alone, and compareTo reads the sort
 * direction from the app's shared preferences on every comparison.
 */
package ucl.casa.totem;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

/**
 *
 * Represents a tale model from the tale portal.
 */
public class Tale implements Serializable, Comparable<Tale>{
	private static final long serialVersionUID = 2711510822760514145L;
	private int ID;
	private String title;
	private String text;
	private Media media[];
	private String keywords[];
	private long timestamp;
	
	public Tale(int taleID, String taleTitle, String taleStory, Media taleMedia[]){
		// Keywords default to an empty array rather than null, so callers can loop over
		// getKeywords() without a null check.
		this(taleID, taleTitle, taleStory, taleMedia, new String[0]);
	}
	
	public Tale(int taleID, String taleTitle, String taleStory, Media taleMedia[], long taleTimestamp) {
		this(taleID, taleTitle, taleStory, taleMedia, new String[0], taleTimestamp);
	}

	public Tale(int taleID, String taleTitle, String taleStory, Media taleMedia[], String[] taleKeywords) {
		// A timestamp of 0 marks a tale built without one.
		this(taleID, taleTitle, taleStory, taleMedia, taleKeywords,0);
	}
	
	public Tale(int taleID, String taleTitle, String taleStory, Media taleMedia[], String taleKeywords[], long taleTimestamp) {
		this.ID = taleID;
		this.title = taleTitle;
		this.text = taleStory;
		// The media and keyword arrays are stored by reference, so later changes by the caller
		// show through the getters.
		this.media = taleMedia;
		this.keywords = taleKeywords;
		this.timestamp = taleTimestamp;
	}	

	/**
	 *  Accessors (Getters & Setters)
	 */
	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public Media[] getMedia() {
		return media;
	}
	
	public void setMedia(Media media[]) {
		this.media = media;
	}
	
	public String[] getKeywords() {
		return keywords;
	}
	
	public void setKeywords(String keywords[]) {
		this.keywords = keywords;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	 /*
     * (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Tale t) {
       TotemApplication theApp = TotemApplication.getInstance();
        SharedPreferences settings = theApp.getSharedPreferences(theApp.getString(R.string.TOTEM_SETTINGS), Context.MODE_PRIVATE);
        // When the preference has never been set, the default of true gives the oldest-first
        // order.
        boolean oldestFirst = settings.getBoolean(theApp.getString(R.string.TALES_LIST_ORDER), true); //get the tales list order
        
        if(oldestFirst){
        	return (this.getID() < t.getID() ? -1 :
        			(this.getID() > t.getID() ? 1 : 0));  
        }else{
        	return (this.getID() > t.getID() ? -1 :
        			(this.getID() < t.getID() ? 1 : 0));  
        }
    }     
}
