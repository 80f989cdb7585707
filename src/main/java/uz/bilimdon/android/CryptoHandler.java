/*
 * Encrypts and decrypts strings with AES-GCM. Both calls must get the same key string, since each
 * derives the AES key from it through makeKey.
 */
package uz.bilimdon.android;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// AES (GCM) under a key made from the key string; the cipher text is Base64 of the IV and the encrypted UTF-8 bytes.
public class CryptoHandler {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;

    public static String encrypt(String text, String key) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV for each call, so the same text and key give a different result every
        // time.
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, makeKey(key), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));

        // Layout is the IV, then the cipher text with its 16-byte tag. For example "hello" gives
        // 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return Base64.getEncoder().encodeToString(result);
    }

    public static String decrypt(String cipherText, String key) throws Exception {
        byte[] data = Base64.getDecoder().decode(cipherText);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, makeKey(key), new GCMParameterSpec(128, data, 0, IV_LENGTH));
        // doFinal checks the tag and throws if the key or the bytes differ from what encrypt used.
        byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec makeKey(String key) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        // Keeps the first 16 of the 32 hash bytes, which makes the key AES-128.
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }
}
