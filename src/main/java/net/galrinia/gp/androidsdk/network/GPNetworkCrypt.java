/*
 * Encrypts and decrypts network payloads with AES in CBC mode with PKCS5 padding, using a fixed
 * key and IV, and carries the ciphertext as Base64. It also produces lowercase hex SHA-256
 * digests. Each call builds a fresh Cipher, so the static methods share no mutable state. encrypt
 * and decrypt log any failure and return null, while hash lets exceptions reach the caller.
 */
package net.galrinia.gp.androidsdk.network;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.galrinia.gp.androidsdk.util.LogUtil;

/**
 * 通信データの暗号化(AES/CBC、通信路上はBase64文字列)とハッシュ(SHA-256の16進)
 */
public class GPNetworkCrypt {
	private static final byte[] KEY = "GPSDK-NETKEY-016".getBytes(StandardCharsets.UTF_8);
	private static final byte[] IV = "GPSDK-NETIV--016".getBytes(StandardCharsets.UTF_8);

	/**
	 * The 16-byte key selects AES-128.
	 */
	private static Cipher cipher(int mode) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		return c;
	}

	/** 暗号化(失敗時null) */
	public static byte[] encrypt(String text) {
		try {
			return Base64.getEncoder().encode(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			LogUtil.e(GPNetworkCrypt.class.getSimpleName(), "暗号化失敗", e);
			return null;
		}
	}

	/** 復号(失敗時null) */
	public static String decrypt(byte[] data) {
		try {
			// Base64 decoding runs before decryption, so malformed Base64 and bad padding both end
			// in the null return.
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			LogUtil.e(GPNetworkCrypt.class.getSimpleName(), "復号失敗", e);
			return null;
		}
	}

	/** SHA-256の16進文字列 */
	public static String hash(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
			// %02x pads each byte to two digits, giving 64 characters in total. A negative byte
			// such as -1 still prints as ff.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
