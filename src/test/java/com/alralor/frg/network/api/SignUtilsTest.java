/*
 * Checks that SignUtils.createSignature equals an HMAC-SHA1 over the method name and each
 * name=value pair, sorted by name and each ended by a newline. The HMAC is Base64 encoded with '+'
 * and '/' swapped for '-' and '_'. The test then calls verifySignature with the same parameters
 * and with a changed one.
 */
package com.alralor.frg.network.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class SignUtilsTest {

    private static final byte[] SECRET = "s3cret".getBytes();

    @Test
    public void signatureIsHmacOfMethodAndSortedParameters() throws Exception {
        String sig = SignUtils.createSignature(SECRET, "getInventory",
                new BasicNameValuePair("playerId", "7"), new BasicNameValuePair("itemId", "29"));

        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(SECRET, "HmacSHA1"));
        // The parameters were passed playerId first, yet itemId comes first here, so the signed
        // text follows name order, not argument order.
        String expected = new String(Base64.encodeBase64(mac.doFinal("getInventory\nitemId=29\nplayerId=7\n".getBytes())))
                .replace('+', '-').replace('/', '_');
        assertEquals(expected, sig);

        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("playerId", new String[] {"7"});
        params.put("itemId", new String[] {"29"});
        // verifySignature answers true when the signature does not hold
        assertFalse(SignUtils.verifySignature(SECRET, sig, "getInventory", params));
        params.put("itemId", new String[] {"30"});
        assertTrue(SignUtils.verifySignature(SECRET, sig, "getInventory", params));
    }
}
