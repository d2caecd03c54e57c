package com.evvarex.sdk.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;

/**
 * Turns a file into AES cipher text, or back into plain text, in place. The result is written to
 * tmp first and then moved over file. The key is the SHA-256 of word, and each encryption puts a
 * new random IV in front of the cipher text.
 */
public class CryptoUtils {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private static final int IV_LENGTH = 16;

	public static void encrypt(String word, File file, File tmp) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, word, iv).doFinal(FileUtils.readFileToByteArray(file));
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + cipherText.length);
		System.arraycopy(cipherText, 0, out, IV_LENGTH, cipherText.length);
		replace(file, tmp, out);
	}

	public static void decrypt(String word, File file, File tmp) throws Exception {
		byte[] in = FileUtils.readFileToByteArray(file);
		if (in.length < IV_LENGTH) {
			throw new IOException("Not an encrypted file: " + file.getName());
		}
		byte[] plain = cipher(Cipher.DECRYPT_MODE, word, Arrays.copyOf(in, IV_LENGTH))
				.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
		replace(file, tmp, plain);
	}

	private static Cipher cipher(int mode, String word, byte[] iv) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(word.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	private static void replace(File file, File tmp, byte[] content) throws IOException {
		FileUtils.writeByteArrayToFile(tmp, content);
		FileUtils.copyFile(tmp, file);
		FileUtils.forceDelete(tmp);
	}
}
