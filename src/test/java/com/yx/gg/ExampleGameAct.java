package com.yx.gg;

import com.YXCom.extend.YxBase64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

/** Example game activity: the game's part, and no more. The pay server's address is the setting pay.url. */
public class ExampleGameAct extends GGBaseAct {
	/** The key pair that the tests sign their paid purchases with; the game is given its public half. */
	static KeyPair KEYS;
	static {
		try {
			KEYS = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public String[] GetPayItemId() {
		return new String[] {"gem_100", "gem_500"};
	}

	public String GetPublicKey() {
		return YxBase64.encode(KEYS.getPublic().getEncoded());
	}

	public String GetProjName() {
		return "example";
	}

	public String GetPayUrl() {
		return System.getProperty("pay.url", "http://localhost:8080/");
	}
}
