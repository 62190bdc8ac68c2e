/*
 * Checks Security.verifyPurchase with a freshly generated RSA key pair. Data signed with
 * SHA1withRSA under the private key passes against the Base64 public key. Altered data, an empty
 * signature, a string that is not a key, and the app's configured store key each fail.
 */
package org.telbelor.greenpower.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    @Test
    public void acceptsOnlyDataSignedWithTheKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        // Base64 of the public key's X.509 encoding, the string form that verifyPurchase takes.
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);
        String data = "{\"productId\":\"org.telbelor.greenpower.feature.bluetooth\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);

        assertTrue(Security.verifyPurchase(publicKey, data, signature));
        // Changing one word of the signed data must break the check.
        assertFalse(Security.verifyPurchase(publicKey, data.replace("bluetooth", "apps"), signature));
        assertFalse(Security.verifyPurchase(publicKey, data, ""));
        assertFalse(Security.verifyPurchase("not a key", data, signature));
        // The configured key is not this pair's key, so the same signature must not verify against
        // it.
        assertFalse(Security.verifyPurchase(org.telbelor.greenpower.configuration.ConfigurationSingleton.GOOGLE_PUBLIC_KEY, data, signature));
    }
}
