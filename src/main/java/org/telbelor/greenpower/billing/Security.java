package org.telbelor.greenpower.billing;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.telbelor.greenpower.Log;

/**
 * Checks the signature that the app store puts on purchase data.
 */
public class Security {

	private static final String TAG = "Security";

	/**
	 * True only when the signature (Base64, SHA1withRSA) of the signed data verifies against the
	 * Base64 X.509 RSA public key; a bad key, empty data or a bad signature gives false.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// Null or empty data or signature is rejected before the key is parsed.
		if (signedData == null || signedData.isEmpty() || signature == null || signature.isEmpty()) {
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception ex) {
			Log.w(TAG, "verifyPurchase: " + ex);
			return false;
		}
	}
}
