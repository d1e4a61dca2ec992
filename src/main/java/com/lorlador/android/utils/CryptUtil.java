/*
 * Holds two pairs of static string ciphers with fixed keys, plus hex helpers for the AES format.
 * encryptAES draws a fresh IV on each call and puts it before the cipher text, and decryptAES
 * splits the decoded bytes back apart at the IV length. The DES pair uses no IV, so equal inputs
 * give equal outputs. Cipher errors are rethrown unchecked.
 */
package com.lorlador.android.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values ApplicationPreferences stores (email, password, passcode).
 * <p>
 * encryptAES/decryptAES is the current format: AES in CBC mode with a random IV,
 * written as hex of the IV followed by the cipher text. encrypt/decrypt is the
 * older format: DES, written as Base64. A Base64 value is not valid hex, so
 * decryptAES throws NumberFormatException for an older-format value, which is how
 * ApplicationPreferences tells the two apart. Every method returns null for null.
 */
public class CryptUtil {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final byte[] AES_KEY = "l0rl4d0r-4nDr01d".getBytes(UTF_8);
    private static final int AES_IV_LENGTH = 16;

    private static final String DES_TRANSFORMATION = "DES/ECB/PKCS5Padding";
    private static final byte[] DES_KEY = "l0rl4d0r".getBytes(UTF_8);

    /**
     * Older format: DES, Base64 encoded.
     */
    public static String encrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(DES_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DES_KEY, "DES"));
            // ECB mode with no IV means the same text always encrypts to the same Base64 string.
            byte[] encrypted = cipher.doFinal(value.getBytes(UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static String decrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(DES_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DES_KEY, "DES"));
            // A wrong key or damaged text shows up as a GeneralSecurityException such as
            // BadPaddingException, rethrown below as a RuntimeException.
            byte[] decrypted = cipher.doFinal(Base64.decode(value, Base64.NO_WRAP));
            return new String(decrypted, UTF_8);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Current format: AES with a random IV, hex encoded as IV then cipher text.
     */
    public static String encryptAES(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] iv = new byte[AES_IV_LENGTH];
            // A new IV each time makes two encryptions of the same text differ, so stored values
            // cannot be compared as cipher text.
            new SecureRandom().nextBytes(iv);

            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(UTF_8));

            // Worked size: "hello" is 5 UTF-8 bytes, padded to one 16-byte block, so the result is
            // 32 hex digits of IV plus 32 of cipher text, 64 in all.
            return toHex(iv) + toHex(encrypted);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @throws NumberFormatException if the value is not hex, as an older-format value is not
     */
    public static String decryptAES(String value) {
        if (value == null) {
            return null;
        }
        byte[] data = fromHex(value);
        try {
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"),
                    new IvParameterSpec(data, 0, AES_IV_LENGTH));
            // Only non-hex input gives NumberFormatException; hex that fails to decrypt, through a
            // wrong block length or bad padding, ends in the RuntimeException below.
            byte[] decrypted = cipher.doFinal(data, AES_IV_LENGTH, data.length - AES_IV_LENGTH);
            return new String(decrypted, UTF_8);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask undoes sign extension: byte 0xff shifts to -1, is masked to 15 and is
            // written as 'f'; forDigit gives lower-case digits.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16));
            hex.append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    private static byte[] fromHex(String hex) {
        int length = hex.length();
        // An odd length cannot make whole bytes, and 32 digits or fewer would be an IV with no
        // cipher text.
        if (length % 2 != 0 || length <= AES_IV_LENGTH * 2) {
            throw new NumberFormatException("Not an AES value");
        }
        byte[] bytes = new byte[length / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit returns -1 for anything that is not a hex digit, and it accepts both
            // upper and lower case.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new NumberFormatException("Not an AES value");
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
