package ucl.casa.totem.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ucl.casa.totem.Media;
import ucl.casa.totem.R;
import ucl.casa.totem.Tale;
import ucl.casa.totem.Totem;
import ucl.casa.totem.TotemApplication;
import ucl.casa.totem.register.TotemUser;

/**
 * Class providing some utility functions used in the app.
 */
public class Utilities {

	/**
	 * Obtains the tag id from the URL encoded into a QR code.
	 * @param url	String representing the URL encoded into a QR code.
	 * @return Either the ID of the totem or a message saying that the encoded URL is invalid.
	 */
	public static String extractTagId(String url){
		Resources res = TotemApplication.getInstance().getResources();
		String tagId;
		if (url.startsWith(res.getString(R.string.TOTEM_LABS_URL))){
			tagId = url.substring(21);
		}
		else{
			tagId = res.getString(R.string.INVALID_QRCODE);
		}
		return tagId;
	}

	/**
	 * Loads the thumbnail associated with a YouTube video
	 * @param youtubeURL	String representing the video URL
	 * @param width	Width of the scaled thumbnail, 0 to keep the original size
	 * @param height	Height of the scaled thumbnail, 0 to keep the original size
	 * @return Bitmap representing the loaded image. If any error occurs it will return null.
	 */
	public static Bitmap loadYouTubeThumbnail(String youtubeURL, int width, int height){
		Bitmap downloadedThumbnail = null;
		String thumbnailURL = getYouTubeThumbnailURL(youtubeURL);
		try{
			downloadedThumbnail = loadImage(thumbnailURL, width, height);
		}catch(Exception exception){}
		return downloadedThumbnail;
	}
	
	public static Bitmap loadImage(String imageURL){
		Bitmap downloadedThumbnail = null;
		InputStream in = null;
		try{
			//The only error we might face here is related to a wrong network resource
			in = new URL(imageURL).openStream();
			downloadedThumbnail = BitmapFactory.decodeStream(in);
		}catch (IOException ioe){
			ioe.printStackTrace();
		}
		finally{
			if (in != null){
				try{
					in.close();
				}catch(IOException ioe){
					ioe.printStackTrace();
				}
			}
		}
		return downloadedThumbnail;		
	}
	
	public static Bitmap loadImage(String imageURL, int width, int height) throws IOException{
		Bitmap downloadedThumbnail = null;
		InputStream in = null;
		Bitmap thumbnailPreScaling = null;
		try{
			//The only error we might face here is related to a wrong network resource
			in = new URL(imageURL).openStream();
			thumbnailPreScaling = BitmapFactory.decodeStream(in);
			in.close();
			//We scale the image only when we are given height and width as parameters
			if (width != 0 && height != 0)
				downloadedThumbnail = Bitmap.createScaledBitmap(thumbnailPreScaling, width, height, false);
			else
				downloadedThumbnail = thumbnailPreScaling;
		}catch (IOException ioe){
			ioe.printStackTrace();
			throw new IOException(ioe.getMessage());
		}
		finally{
			if (in != null){
				in.close();
			}
		}
		return downloadedThumbnail;
	}
	
	/**
	 * Returns the URL of the tumbnail associated with a given YouTube video.
	 * @param youtubeURL	String representing the video URL
	 * @return	The URL representing the thumbnail associated with the provided video
	 */
	public static String getYouTubeThumbnailURL(String youtubeURL){
		TotemApplication application = TotemApplication.getInstance();
		Resources res = application.getResources();
		String videoID = null;
		if (youtubeURL.startsWith(res.getString(R.string.YOUTUBE_PREFIX))
			|| youtubeURL.startsWith(res.getString(R.string.M_YOUTUBE_PREFIX))) {
			videoID = youtubeURL.split("v=")[1].substring(0,11);
		}
		else if (youtubeURL.startsWith(res.getString(R.string.SHORT_YOUTUBE_PREFIX))){
			int startIdx=youtubeURL.indexOf("youtu.be/")+9;
			videoID = youtubeURL.substring(startIdx, startIdx+11);
		}
		StringBuffer thumbBuffer = new StringBuffer(res.getString(R.string.YOUTUBE_THUMBNAIL_PREFIX));
		thumbBuffer.append(videoID).append(res.getString(R.string.YOUTUBE_THUMBNAIL_DEFAULT));
		String thumbURL = thumbBuffer.toString();
		return thumbURL;
	}
	
	public static String timestamp() {

		long time = System.currentTimeMillis() / 1000;

		return String.valueOf(time);

	}
	
    public static String signature(String consumerKey, String consumerSecret, String nonce, String timestamp){
    	//version of signature strings: consumer_key \n consumer_secret \n url \n timestamp
    	StringBuilder strBuilder = new StringBuilder(consumerKey).append("\n");
    	strBuilder.append(consumerSecret).append("\n");
    	strBuilder.append(nonce).append("\n");
    	strBuilder.append(timestamp);
    	String signatureBaseString = strBuilder.toString();
    	
    	String signature = null;

		try {
			byte[] keyBytes = consumerSecret.getBytes("US-ASCII");  
			byte[] sigBaseBytes= signatureBaseString.getBytes("US-ASCII"); 
			byte[] hmacBytes = hmac(keyBytes, sigBaseBytes);  
			Base64 b64 = new Base64();  
			signature = b64.encode(hmacBytes);
		} catch (UnsupportedEncodingException e) {
			if (TotemApplication.DEBUG){
				e.printStackTrace();
				System.out.println(e.getMessage());
			}
		}

		return signature;
    }
    
    public static byte[] hmac (byte[] key, byte[] data) {
    	String HMAC_SHA1_ALGORITHM = TotemApplication.getInstance().getResources().
    						getString(R.string.HMAC_SHA1);
    	SecretKeySpec signingKey = new SecretKeySpec(key, HMAC_SHA1_ALGORITHM);  

    	Mac mac = null;  
    	byte[] rawHMAC = null;
    	try{
	    	mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);  
	    	mac.init(signingKey);  
	    	rawHMAC = mac.doFinal(data); 
    	}
    	catch(NoSuchAlgorithmException nsae){
    		nsae.printStackTrace();
    	}
    	catch(InvalidKeyException ike){
    		ike.printStackTrace();
    	}

    	return rawHMAC;  
    }
    
    /**
     * Construct the body of the request to get tales
     * @param search String representing the search method
     * @param tag String representing the ID of the tag whose tales we want to obtain
     * @param latitude Double representing the current user location latitude
     * @param longitude Double representing the current user location longitude
     * @return String representing the JSON-encoded body of the request
     */
    public static String buildJSONGetTales(String search, String tag, Double latitude, Double longitude){
    	TotemApplication application = TotemApplication.getInstance();
    	Resources res = application.getResources();
    	String versionName = "2.0.0"; //default version
    	try {
    		PackageInfo pInfo = application.getPackageManager().getPackageInfo("ucl.casa.totem",0);
			versionName = pInfo.versionName;  	
    	} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	StringTokenizer strtoken = new StringTokenizer(versionName, ".");
    	String version = new StringBuilder(String.valueOf(strtoken.nextToken())).append(".")
    		.append(strtoken.nextToken()).toString();
    	String mobileDevice = Build.MODEL;
    	
    	JSONObject mainObject = new JSONObject();
    	String jsonBody = null;
    	try {
    		mainObject.put(res.getString(R.string.MOBILE_DEVICE), mobileDevice);
    		mainObject.put(res.getString(R.string.MOBILE_CLIENT_VERSION), version);
    		mainObject.put(res.getString(R.string.TAG_TYPE), search);
    		mainObject.put(res.getString(R.string.TAG_ID), tag);
    		if (latitude != null && longitude != null){
    			mainObject.put(res.getString(R.string.LATITUDE), latitude);
    			mainObject.put(res.getString(R.string.LONGITUDE), longitude);
    		}

    		jsonBody = mainObject.toString();
		} catch (JSONException e) {}

		return jsonBody;
    }
    
    /**
     * Construct the body of the request to add a tale to a totem
     * @param tale Tale representing the new information to be attached to a totem
     * @param latitude Double representing the current user location latitude
     * @param longitude Double representing the current user location longitude
     * @return String representing the JSON-encoded body of the request
     */
    public static String buildJSONAddTale(Tale tale, Double latitude, Double longitude){
    	Resources res = TotemApplication.getInstance().getResources();
    	JSONObject mainObject = new JSONObject();
    	String jsonBody = null;
    	try {
    		// Set the types
    		StringBuilder keywordsBuilder = new StringBuilder();
    		for (String kw : tale.getKeywords()){
    			keywordsBuilder.append(kw).append(" ");
    		}
    		String keywordsStr = keywordsBuilder.toString();
    		mainObject.put(res.getString(R.string.TALE_KEYWORDS), keywordsStr.trim());
    		//Set the taleTitle
    		mainObject.put(res.getString(R.string.TALE_TITLE), tale.getTitle());
    		
    		//Set the tale
    		mainObject.put(res.getString(R.string.TALE_STORY), tale.getText());
    		//Set the tale latitude
    		if (latitude != null && longitude != null){
    			mainObject.put(res.getString(R.string.LATITUDE), latitude);
    			mainObject.put(res.getString(R.string.LONGITUDE), longitude);
    		}
    		//Set the media items
    		Media[] media = tale.getMedia();
    		if (media.length > 0){
    			JSONArray mediaArray = new JSONArray();
    			for (int i = 0; i < media.length; i++){
    				Media mediaItem = media[i];
    				JSONObject jsonMediaItem = new JSONObject();
    				jsonMediaItem.put(res.getString(R.string.MEDIA_URL), mediaItem.getUrl());
					mediaArray.put(jsonMediaItem);
    			}
    			mainObject.put(res.getString(R.string.TALE_MEDIA), mediaArray);
    		}

    		jsonBody = mainObject.toString();

		} catch (JSONException e) {}

		return jsonBody;
    }
    
    /**
     * This method will sort the tales by ID using insertion sort.
     * @param unsortedTales	Array of tales to be sorted
     * @param ascendingOrder	A boolean representing the desired sorting order. If true the sorting is ascending.
     * 						if false the sorting is descending.
     * @return Tale[] representing the the input array sorted by tale ID.
     */
    public static Tale[] sortTales(Tale[] unsortedTales, boolean ascendingOrder){
    	Tale temp;
		int out = 1;
		int in = out;
    	for (; out < unsortedTales.length; ++out){
			temp = unsortedTales[out];
			in = out;
			if (ascendingOrder){
				while (in > 0 && unsortedTales[in - 1].getID() >= temp.getID()){
					unsortedTales[in] = unsortedTales[in - 1];
					--in;
				}
			}
			else{
				while (in > 0 && unsortedTales[in - 1].getID() <= temp.getID()){
					unsortedTales[in] = unsortedTales[in - 1];
					--in;
				}
			}
			unsortedTales[in] = temp;
    	}
		return unsortedTales;
    }
    
    /**
     * Builds the body of the multi-part HTTP POST request used to create a totem
     * @param json	The JSON string describing the totem
     * @param photo	The photo attached with the totem as a bitmap
     * @param boundary	The value of the HTTP boundary used
     * @param contentTypeOfBinary	The content type of the binary
     * attached to the HTTP request
     * @return	The HTTP body as a byte array
     */
	public static byte[] buildCreateTotemBodyWithJSON(String json, Bitmap photo,
				String boundary, String contentTypeOfBinary)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 75, baos);
		byte[] photoData =  baos.toByteArray();
		return buildMultiPartPayload(json, photoData, boundary, contentTypeOfBinary);
	}
	
	/**
	 * Builds the multipart body of an HTTP request
	 * @param json	The JSON string to be included in the multipart 
	 * body
	 * @param binaryPayload	The binary content to be included in the 
	 * multipart body
	 * @param boundary	A custom string to be used as HTTP boundary
	 * @param contentTypeOfBinary	The content type of the binaryPayload
	 * @return	The HTTP multipart body as a byte array
	 */
	public static byte[] buildMultiPartPayload(String json, byte[] binaryPayload, 
			String boundary, String contentTypeOfBinary)
	{
		String firstContentType = "Content-Type: application/json; charset=UTF-8";
		String secondContentType = "Content-Type: " + contentTypeOfBinary;
		String secondContentEncoding = "Content-Transfer-Encoding: binary";

		if (TotemApplication.DEBUG)
			System.out.println(">>>>>>>>>>>>>>>>>>binary payload size:"+binaryPayload.length);
	
		byte[] body = null;
		try{
			ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			dataStream.write(("Content-Type: multipart/related; boundary="+boundary).getBytes("utf-8"));
			dataStream.write(("\r\n--"+boundary+"\r\n").getBytes("utf-8"));
			dataStream.write((firstContentType+"\r\n\r\n").getBytes("utf-8"));
			dataStream.write((json+"\r\n").getBytes("utf-8"));
			dataStream.write(("--"+boundary+"\r\n").getBytes("utf-8"));
			dataStream.write((secondContentType+"\r\n").getBytes("utf-8"));
			dataStream.write((secondContentEncoding+"\r\n\r\n").getBytes("utf-8"));
			
			dataStream.write(binaryPayload);
			dataStream.write(("\r\n--"+boundary+"--\r\n").getBytes("utf-8"));
			body = dataStream.toByteArray();
		}catch(UnsupportedEncodingException uee){
			uee.printStackTrace();
		}catch (IOException ioe){
			ioe.printStackTrace();
		}
			
		return body;
	}

	/**
	 * Construct the body of the multipart request to create a new Totem
	 * @param totem Totem representing the totem to be created
	 * @param latitude Double representing the latitude associated with the current location
	 * @param longitude Double representing the longitude associated with the current location
	 * @return String representing the JSON string to attach to the multipart request
	 */
    public static String buildJSONCreateTotem(Totem totem, Double latitude, Double longitude){
    	Resources res = TotemApplication.getInstance().getResources();
    	String jsonString = null;
    	try{
        	JSONObject mainObject = new JSONObject();
        	mainObject.put(res.getString(R.string.TOTEM_NAME), totem.getTitle());
        	mainObject.put(res.getString(R.string.TOTEM_CREATION_YEAR), totem.getCreationYear());
        	mainObject.put(res.getString(R.string.TOTEM_OWNERSHIP_YEAR), totem.getOwnershipYear());
        	mainObject.put(res.getString(R.string.TOTEM_PRIVATE), totem.isPrivate());
        	
        	Tale tale = totem.getTales().get(0);
        	mainObject.put(res.getString(R.string.TALE_STORY), tale.getText());
        	
        	//Set the media items
    		Media[] media = tale.getMedia();
    		if (media.length > 0){
    			JSONArray mediaArray = new JSONArray();
    			for (int i = 0; i < media.length; i++){
    				Media mediaItem = media[i];
    				JSONObject jsonMediaItem = new JSONObject();
    				jsonMediaItem.put(res.getString(R.string.MEDIA_URL), mediaItem.getUrl());
					mediaArray.put(jsonMediaItem);
    			}
    			mainObject.put(res.getString(R.string.TALE_MEDIA), mediaArray);
    		}
        	
        	// Set the types
    		StringBuilder keywordsBuilder = new StringBuilder();
    		for (String kw : tale.getKeywords()){
    			keywordsBuilder.append(kw).append(" ");
    		}
    		String keywordsStr = keywordsBuilder.toString();
        	
        	mainObject.put(res.getString(R.string.TALE_KEYWORDS), keywordsStr.trim());
        	
        	if (latitude != null && longitude != null){
    			mainObject.put(res.getString(R.string.LATITUDE), latitude);
    			mainObject.put(res.getString(R.string.LONGITUDE), longitude);
    		}

    		jsonString = mainObject.toString();
    	}
		catch (JSONException e) {}
    	return jsonString;
    }
    
    /**
     * Construct the body of the request to create a new user
     * @param user TotemUser representing the user to be created
     * @return String representing the JSON-encoded body of the request
     */
    public static String buildJSONCreateUser(TotemUser user){
    	Resources res = TotemApplication.getInstance().getResources();
    	String jsonString = null;
    	try{
        	JSONObject mainObject = new JSONObject();
        	mainObject.put(res.getString(R.string.USER_USERNAME), user.getUsername());
        	mainObject.put(res.getString(R.string.USER_PASSWORD), user.getPassword());
        	mainObject.put(res.getString(R.string.USER_EMAIL), user.getEmail());
        	mainObject.put(res.getString(R.string.DEVELOPER_KEY), "YOUR_DEVELOPER_KEY");
    		jsonString = mainObject.toString();
    	}
		catch (JSONException e) {}
    	return jsonString;
    }
}
