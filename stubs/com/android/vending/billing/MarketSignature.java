// Stand-in for Market's purchase signing key: signs as Market does (SHA1withRSA, Base64) with a key made for this run, and checks as a game server does with Market's public key.
package com.android.vending.billing;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

public class MarketSignature {
	private static KeyPair key;

	private static synchronized KeyPair key() throws GeneralSecurityException {
		if (key == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			key = generator.generateKeyPair();
		}
		return key;
	}

	static String sign(String data) throws GeneralSecurityException {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key().getPrivate());
		signature.update(data.getBytes());
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	public static boolean verify(String data, String sig) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(key().getPublic());
			signature.update(data.getBytes());
			return signature.verify(Base64.getDecoder().decode(sig));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}
}
