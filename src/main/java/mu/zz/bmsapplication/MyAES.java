/*
 * Encrypts and decrypts whole files with AES, using a key made directly from the bytes of the
 * password string. Encrypt streams the source through a CipherOutputStream into the target, and
 * decrypt reads the source through a CipherInputStream into the target. Both delete an existing
 * target first, and each call opens its own streams and closes them at the end.
 */
package mu.zz.bmsapplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/** Class which manage the encrypting/decrypting of database */
public class MyAES {
	 static void encrypt(String password, String src, String srcEncrypted) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
	        File test = new File(srcEncrypted);
	        if(test.exists())
	        	test.delete();
	        
			FileInputStream fis = new FileInputStream(src);
			FileOutputStream fos = new FileOutputStream(srcEncrypted);
			// The password's byte length must be a valid AES key size (16, 24 or 32 bytes),
			// otherwise cipher.init throws InvalidKeyException.
			SecretKeySpec sks = new SecretKeySpec(password.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, sks);
			CipherOutputStream cos = new CipherOutputStream(fos, cipher);
			int b;
			// The 8-byte buffer only sets the read chunk size; the cipher buffers whole blocks
			// internally.
			byte[] d = new byte[8];
			while((b = fis.read(d)) != -1) {
				cos.write(d, 0, b);
			}
			cos.flush();
			// Closing the CipherOutputStream finishes the cipher and writes the final padded
			// block; without it the output would be cut short.
			cos.close();
			fis.close();
		}

	    static void decrypt(String password, String dstEncrypted, String dst) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
	        File test = new File(dst);
	        if(test.exists())
	        	test.delete();
	        
			FileInputStream fis = new FileInputStream(dstEncrypted);
			FileOutputStream fos = new FileOutputStream(dst);
			SecretKeySpec sks = new SecretKeySpec(password.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, sks);
			CipherInputStream cis = new CipherInputStream(fis, cipher);
			int b;
			byte[] d = new byte[8];
			while((b = cis.read(d)) != -1) {
				fos.write(d, 0, b);
			}
			fos.flush();
			fos.close();
			cis.close();
		}
}
