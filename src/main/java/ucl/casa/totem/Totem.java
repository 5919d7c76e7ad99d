/*
 * Models a physical object tagged with NFC, with its descriptive fields, its photo and its list of
 * tales. The three short constants track the tag-writing state. TabsActivity writes a URI to a
 * scanned tag only when the tag's hex ID equals getTagID() and the state is PENDING_DATA_WRITE.
 * After a successful write it sets the state to DATA_WRITTEN. The photo is held in a
 * SerializableBitmap wrapper so that the whole totem stays Serializable.
 */
package ucl.casa.totem;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * A Totem is a physical object within the real world. Tales can be added to a 
 * totem to describe it. A Totem is identified by a tag (currently a RFID tag).  
 */
public class Totem implements Serializable {
	private static final long serialVersionUID = -3999327841079996180L;
	public static final short NOT_APPICABLE = 0;
	public static final short PENDING_DATA_WRITE = 1;
	public static final short DATA_WRITTEN = 2;
	
	private int totemID;
	private String title;
	private String desc;
	private SerializableBitmap photo; 
	private String tagID;
	/**
	 * Each new totem starts in NOT_APPICABLE, so no tag write is attempted until code sets
	 * PENDING_DATA_WRITE.
	 */
	private short nfcState = NOT_APPICABLE;
	private int creationYear;
	private int ownershipYear;
	private boolean isPrivate;
	private String keywords[];
	private String tagIssuer;
	private String tagType;
	private long timestamp;
	/**
	 * Starts as an empty list, not null. setTales replaces the reference, and getTales returns the
	 * live list, so edits made through it change this totem.
	 */
	private List<Tale> tales = new ArrayList<Tale>(); //list of tales for this totem.
	/**
	 *  Accessors (Getters & Setters)
	 */
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getDescription() {
		return desc;
	}
	
	public void setDescription(String desc) {
		this.desc = desc;
	}
	
	public void setPhoto(Bitmap bitmap){
		// Every call wraps the bitmap again.
		this.photo = new SerializableBitmap(bitmap);
	}
	
	public Bitmap getPhoto(){	
		// Returns null when no photo has been set.
		return (this.photo != null ? photo.bitmap : null);
	}
	
	public int getTotemID(){
		return this.totemID;
	}
	
	public void setTotemID(int id){
		this.totemID = id;
	}
	
	public String getTagIssuer() {
		return tagIssuer;
	}
	
	public void setTagIssuer(String tagIssuer) {
		this.tagIssuer = tagIssuer;
	}
	
	public List<Tale> getTales() {
		return tales;
	}
	
	public void setTales(List<Tale> tales) {
		this.tales = tales;
	}

	public long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getTagType() {
		return tagType;
	}

	public void setTagType(String tagType) {
		this.tagType = tagType;
	}
	
	public short getNFCState() {
		return nfcState;
	}

	public void setNFCState(short state) {
		this.nfcState = state;
	}

	public String getTagID() {
		return tagID;
	}

	/**
	 * For a match with a scan, this must use the form built in TabsActivity.resolveIntent: two
	 * lowercase hex digits per ID byte, so bytes 0x0A, 0xFF give "0aff".
	 */
	public void setTagID(String tagID) {
		this.tagID = tagID;
	}

	public int getCreationYear() {
		return creationYear;
	}

	public void setCreationYear(int creationYear) {
		this.creationYear = creationYear;
	}

	public int getOwnershipYear() {
		return ownershipYear;
	}

	public void setOwnershipYear(int ownershipYear) {
		this.ownershipYear = ownershipYear;
	}

	public boolean isPrivate() {
		return isPrivate;
	}

	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}
	public String[] getKeywords() {
		return keywords;
	}
	
	public void setKeywords(String keywords[]) {
		this.keywords = keywords;
	}	
	
	
}
