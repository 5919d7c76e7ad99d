package ucl.casa.totem.utils;

/**
 * Base64 encoder used for request signatures.
 */
public class Base64 {
	public String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
