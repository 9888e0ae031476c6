package mu.zz.bmsapplication;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/** Class which manages the RSA keys and the encrypting/decrypting of SMS */
public class MyRSA {

	/** 1024 bits: one encrypted block (128 bytes) fits in one data SMS */
	private static final int KEY_SIZE = 1024;
	/** Blocks of up to 120 characters are encrypted as they are, without padding */
	private static final String TRANSFORMATION = "RSA/ECB/NoPadding";

	private PublicKey publicKey;
	private PrivateKey privateKey;

	/** Generate a new pair of keys */
	public void generateKeyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(KEY_SIZE);
			KeyPair pair = generator.generateKeyPair();
			publicKey = pair.getPublic();
			privateKey = pair.getPrivate();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Public key, X.509 encoded */
	public byte[] getPublicKeyInBytes() {
		return publicKey.getEncoded();
	}

	/** Private key, PKCS#8 encoded */
	public byte[] getPrivateKeyInBytes() {
		return privateKey.getEncoded();
	}

	/** Set the public key from its X.509 encoding (null sets none) */
	public void setPublicKey(byte[] key) {
		if (key == null)
			return;
		try {
			publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Set the private key from its PKCS#8 encoding (null sets none) */
	public void setPrivateKey(byte[] key) {
		if (key == null)
			return;
		try {
			privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Encrypt a text with the public key */
	public byte[] crypt(String text) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			return cipher.doFinal(text.getBytes());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Decrypt a block with the private key, without its leading zero bytes */
	public String decryptInString(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			byte[] plain = cipher.doFinal(data);
			int start = 0;
			while (start < plain.length && plain[start] == 0)
				start++;
			return new String(Arrays.copyOfRange(plain, start, plain.length));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
