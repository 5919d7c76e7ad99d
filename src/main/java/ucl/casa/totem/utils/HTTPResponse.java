package ucl.casa.totem.utils;

/**
 * An HTTP status code with the body of the answer (or an error message). Network failures use
 * the status code -1009, protocol failures -1.
 */
public class HTTPResponse {
	private int statusCode;
	private String responseBody;

	public HTTPResponse(int statusCode, String responseBody) {
		this.statusCode = statusCode;
		this.responseBody = responseBody;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getResponseBody() {
		return responseBody;
	}
}
