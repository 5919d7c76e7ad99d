/*
 * Contract for talking to a totem server: request tales by barcode and key type, create a totem,
 * add a tale, and handle each response, parsing tale text into a Totem.
 */
package ucl.casa.totem;

import org.json.JSONException;

import ucl.casa.totem.utils.HTTPResponse;

public interface APIAdapter {
	public void handleAddTaleResponse(HTTPResponse response);
	
	public void handleCreateTotemResponse(HTTPResponse response);
	
	public Totem handleGetTalesResponse(String response) throws JSONException;

    public HTTPResponse getTalesFromServer(String barcode, String keyType);
    
    public HTTPResponse createTotemOnServer(Totem totem);
    
    public HTTPResponse addTaleToServer(int currentTotemIndex, Tale tale);
}
