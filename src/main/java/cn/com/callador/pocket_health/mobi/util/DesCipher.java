/*
 * DES-encrypts strings under a fixed key string and writes the ciphertext as comma-separated
 * signed hex bytes. decryptHex reverses that format back to the plain string. Both go through
 * desEncrypt and desDecrypt, which build a key from the key string's bytes and use the provider's
 * default DES mode and padding.
 */
package cn.com.callador.pocket_health.mobi.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class DesCipher {
	//使用DES加密字符串,并输出逗号分隔的16进制文本
	public static String encryptToHex(String encryptString) {
		String encrypted2 = "";
		byte[] encrypted = DesCipher.desEncrypt(encryptString.getBytes(), "DES_KEY_PLACEHOLDER");
		StringBuffer sb = new StringBuffer();
        for(int idx=0; idx<encrypted.length; idx++) {
        	if (idx>0) sb.append(",");
        	// Bytes are written as signed values, so 0x1f becomes "1f" and 0xe1 becomes "-1f".
        	// decryptHex parses "-1f" to -31, which casts back to the same byte.
        	sb.append(Integer.toString(encrypted[idx], 16));
        }
        encrypted2 = sb.toString();
		return encrypted2;
	}
	
	//解密数据
	public static byte[] desDecrypt(byte[] buf, String key)
    	throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecureRandom sr = new SecureRandom();
		// DESKeySpec uses the first 8 bytes of the key and throws InvalidKeyException if there are
		// fewer.
		DESKeySpec dks = new DESKeySpec(key.getBytes()); 
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey securekey = keyFactory.generateSecret(dks);
		Cipher cipher = Cipher.getInstance("DES"); 
		cipher.init(Cipher.DECRYPT_MODE, securekey, sr);
		return cipher.doFinal(buf);
    }
	
    public static String decryptHex(String decryptString)
    	throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, 
    		BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

    	// Empty input splits into one empty token, which Integer.parseInt rejects with
    	// NumberFormatException.
    	String[] bytesHex = decryptString.split(",");
    	byte[] bytesData = new byte[bytesHex.length];
    	for(int idx=0; idx<bytesHex.length; idx++) {
    		bytesData[idx] = (byte)Integer.parseInt(bytesHex[idx], 16);
    	}
    	// The plain text is rebuilt with the platform default charset, matching the getBytes call
    	// in encryptToHex.
    	return new String(desDecrypt(bytesData, "DES_KEY_PLACEHOLDER"));
    }
	
	//使用DES加密数据
	private static byte[] desEncrypt(byte[] buf, String key) {
		// Unlike desDecrypt, any failure here is printed and null is returned instead of an
		// exception.
		byte[] encryptedData = null;
		try {
			SecureRandom sr = new SecureRandom();
			DESKeySpec dks = new DESKeySpec(key.getBytes()); 
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance("DES"); 
			cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);
			encryptedData = cipher.doFinal(buf);
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
		return encryptedData;
	}
}
