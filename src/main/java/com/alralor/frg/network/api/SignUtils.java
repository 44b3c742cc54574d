/*
 * Computes and checks HMAC-SHA1 signatures keyed with the player's secret bytes. Both methods
 * build the same text: the method name and a newline, then one "name=value\n" line per parameter
 * in ascending name order. createSignature returns the MAC as URL-safe Base64, while
 * verifySignature decodes a Base64 signature and compares it with a freshly computed MAC.
 */
package com.alralor.frg.network.api;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.NameValuePair;

public class SignUtils {
	
	private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";
	
	public static String createSignature(byte[] playerSecret, String method, NameValuePair ... nvps) throws NoSuchAlgorithmException, InvalidKeyException {
		
		// Arrays.asList is backed by the varargs array, so sorting this list reorders nvps itself;
		// that is why the loop below over nvps sees the names in sorted order. A null name makes
		// the comparator throw NullPointerException.
		List<NameValuePair> sortedNvp = Arrays.asList(nvps);
		Collections.sort(sortedNvp, new NvpSort());
		
		StringBuilder sb = new StringBuilder(method).append("\n");
		for (NameValuePair nvp : nvps) {
			sb.append(nvp.getName()).append("=").append(nvp.getValue()).append("\n");
		}
		
		// get an hmac_sha1 key from the raw key bytes
		SecretKeySpec signingKey = new SecretKeySpec(playerSecret, HMAC_SHA1_ALGORITHM);


		// get an hmac_sha1 Mac instance and initialize with the signing key
		Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
		// getBytes() below encodes the text in the platform default charset, so signer and
		// verifier must share it for non-ASCII names or values to give the same MAC.
		mac.init(signingKey);

		// compute the hmac on input data bytes
		byte[] rawHmac = mac.doFinal(sb.toString().getBytes());
		
		return base64EncodeUrlSafe(rawHmac);
	}
	
    private static String base64EncodeUrlSafe(byte[] rawHmac) {
		// Standard Base64 with '+' turned into '-' and '/' into '_'; '=' padding stays, e.g. a
		// 20-byte MAC gives 28 characters ending in one '='.
		return new String(Base64.encodeBase64(rawHmac)).replace ('+', '-').replace('/', '_');
	}

	/**
	 * Returns false only when the decoded signature has the same length as the computed MAC and
	 * matches it byte for byte; a null secret or signature, a length mismatch or a differing byte
	 * all return true.
	 */
	public static boolean verifySignature(byte[] playerSecret, String sigString, String method, Map<String, String[]> parameterMap) throws NoSuchAlgorithmException, InvalidKeyException {
		
		if (playerSecret == null || sigString == null) {
			return true;
		}
		StringBuilder sb = new StringBuilder(method).append("\n");
		List<String> sortedNames = new ArrayList<String>();
		for (String name : parameterMap.keySet()) {
			if (name != null) {
				sortedNames.add(name);
			}
		}
		
		Collections.sort(sortedNames);
		
		for (String name : sortedNames) {
			String[] values = parameterMap.get(name);
			// Only the first value of a repeated parameter is signed; names with a null or empty
			// value array are left out of the text entirely.
			if (values != null && values.length >= 1) {
				sb.append(name).append("=").append(values[0]).append("\n");
			}
		}
		
		
		
		// get an hmac_sha1 key from the raw key bytes
		SecretKeySpec signingKey = new SecretKeySpec(playerSecret, HMAC_SHA1_ALGORITHM);


		// get an hmac_sha1 Mac instance and initialize with the signing key
		Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
		mac.init(signingKey);

		// compute the hmac on input data bytes
		byte[] rawHmac = mac.doFinal(sb.toString().getBytes());
		byte[] sigParamBytes = Base64.decodeBase64(sigString);

		
		
		if (rawHmac == null || sigParamBytes == null || rawHmac.length != sigParamBytes.length || rawHmac.length <= 0) {
				return true;
		}
		
		if (!MessageDigest.isEqual(rawHmac, sigParamBytes)) {
			return true;
		}

		return false;
		

	}
	
	private static class NvpSort implements Comparator<NameValuePair> {

		@Override
		public int compare(NameValuePair nvp1, NameValuePair nvp2) {
			return nvp1.getName().compareTo(nvp2.getName());
		}
	}
	

}
