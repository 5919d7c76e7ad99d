package ucl.casa.totem.utils;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;

import java.io.IOException;

import javax.net.ssl.SSLException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

import ucl.casa.totem.R;
import ucl.casa.totem.TotemApplication;

/**
 * This class can be used to login and get an authorisation token.
 *
 */
public class AuthHandler {
	private static String sha1Token;
	private static boolean loggedIn;
	
	/**
	 * Logs into endpoint using SSL and returns credentials
	 */
	public static HTTPResponse loginSecure(){
		TotemApplication application = TotemApplication.getInstance();
		Resources res = application.getResources();
		SharedPreferences settings = application.getApplicationContext().
				getSharedPreferences(res.getString(R.string.TOTEM_SETTINGS), 0);
		String username = settings.getString(res.getString(R.string.USERNAME_SETTING), "");
		String password = settings.getString(res.getString(R.string.PASSWORD_SETTING), "");
		HttpClient httpClient = new DefaultHttpClient();
		
		String authURL = res.getString(R.string.SECURE_AUTH_URL);
		HttpPost httpPost = new HttpPost(authURL);
		StringBuilder reqBuilder = new StringBuilder("username=");
		reqBuilder.append(Uri.encode(username)).append("&").append("password=").append(Uri.encode(password));
		
		String body = reqBuilder.toString();
		if (TotemApplication.DEBUG){
			System.out.println(new StringBuilder(">>>>>>>>>> Auth URL:").append(authURL).toString());
		}
		int response = 200;
		// The information returned by the server will depend on the result of the method to be invoked
		String responseBody;
		
		try{
			StringEntity reqEntity = new StringEntity(body);
			httpPost.setEntity(reqEntity);

			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// This method will throw exceptions depending on the type of error encountered
			responseBody = httpClient.execute(httpPost, responseHandler);
			
			loggedIn = true;
			sha1Token = responseBody;
			
			if (TotemApplication.DEBUG){
				System.out.println(">>>>>>>>>> login succeeded <<<<<<<<<<<<<<");
			}
		}
		catch(HttpResponseException hre){
			loggedIn = false;
			sha1Token = null;
			hre.printStackTrace();
			response = hre.getStatusCode();
			
			if (TotemApplication.DEBUG){
				System.out.println(">>>>>>>>>> login failed <<<<<<<<<<<<<<");
			}
			
			//If HTTP Status code is 400 then it means that the username/password pair is wrong
			if (response == 400){
				responseBody = res.getString(R.string.LOGIN_FAILED);
			}
			//If some HTTP error is encountered then the method will exit with an HTTP response
			else{
				responseBody = hre.getMessage();
			}
		}
		catch (ClientProtocolException cpe){
			loggedIn = false;
			sha1Token = null;
			cpe.printStackTrace();
			response = -1; //This error code indicates a protocol failure
			responseBody = cpe.getMessage();
		}
		//SSL failures are reported like other network errors; the credentials are not resent unencrypted
		catch (SSLException ssle){
			loggedIn = false;
			sha1Token = null;
			ssle.printStackTrace();
			response = -1009;
			responseBody = ssle.getMessage();
		}
		//This block will be entered if any form of network/file I/O error occurs. 
		catch (IOException ioe){
			loggedIn = false;
			sha1Token = null;
			ioe.printStackTrace();
			response = -1009; //Error code used for errors due to network I/O
			responseBody = ioe.getMessage();
		}
		
		//HTTP response encapsulates both an HTTP status code and possible status messages from the server
		HTTPResponse httpResponse = new HTTPResponse(response, responseBody);
		return httpResponse;
	}
	
	/**
	 * Logs into endpoint and returns the credentials
	 */
	public static HTTPResponse login(){
		TotemApplication application = TotemApplication.getInstance();
		Resources res = application.getResources();
		SharedPreferences settings = application.getApplicationContext().
				getSharedPreferences(res.getString(R.string.TOTEM_SETTINGS), 0);
		String username = settings.getString(res.getString(R.string.USERNAME_SETTING), "");
		String password = settings.getString(res.getString(R.string.PASSWORD_SETTING), "");
		HttpClient httpClient = new DefaultHttpClient();
		
		String authURL = res.getString(R.string.UNSECURE_AUTH_URL);
		HttpPost httpPost = new HttpPost(authURL);
		
		if (TotemApplication.DEBUG){
			System.out.println(new StringBuilder(">>>>>>>>>> Auth URL:").append(authURL).toString());
		}
		
		StringBuilder reqBuilder = new StringBuilder("username=");
		reqBuilder.append(Uri.encode(username)).append("&").append("password=").append(Uri.encode(password));
		
		String body = reqBuilder.toString();
		int response = 200;
		String responseBody;
		try{
			StringEntity reqEntity = new StringEntity(body);
			httpPost.setEntity(reqEntity);

			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			responseBody = httpClient.execute(httpPost, responseHandler);
			loggedIn = true;
			sha1Token = responseBody;
		}
		catch(HttpResponseException hre){
			hre.printStackTrace();
			response = hre.getStatusCode();
			
			if (TotemApplication.DEBUG){
				System.out.println(">>>>>>>>>> login failed <<<<<<<<<<<<<<");
			}
			
			if (response == 400){
				responseBody = res.getString(R.string.LOGIN_FAILED);
			}
			else{
				responseBody = hre.getMessage();
			}
		}
		catch (ClientProtocolException cpe){
			cpe.printStackTrace();
			response = -1; //TODO find the proper error code for protocol issues
			responseBody = cpe.getMessage();
		}
		catch (IOException ioe){
			ioe.printStackTrace();
			response = -1009; //TODO find the proper error code for network issues
			responseBody = ioe.getMessage();
		}

		HTTPResponse httpResponse = new HTTPResponse(response, responseBody); 
		return httpResponse;
	}
	
	/**
	 * Returns the active token
	 */
	public static String getToken(){
		return sha1Token;
	}
	
	/**
	 * Returns whether login for the active user was successful or not
	 */
	public static boolean loggedIn(){
		return loggedIn;
	}
	
	/**
	 * Sets the logged in status for the current user
	 * @param value	boolean representing whether the user is logged in
	 */
	public static void setLoggedIn(boolean value){
		loggedIn = value;
	}
}
