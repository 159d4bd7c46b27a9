package com.zalverex.tm.common;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a 16-byte key string ("liek" and the 12 hex digits of the MAC). The
 * bytes of the key string are the AES-128 key and also the IV, so whoever holds the key can
 * decrypt.
 */
public class AesCbcUtil {
    private static final String TAG = "AesCbcUtil";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final String mKey;

    public AesCbcUtil(String key) {
        mKey = key;
    }

    /**
     * Encrypts the UTF-8 bytes of the text; an empty array when it cannot be done (e.g. no key).
     */
    public byte[] encode(String text) {
        try {
            // The UTF-8 bytes of the key string must be 16, 24 or 32 long to be an AES key; any
            // other length makes init throw, and the method then returns the empty array.
            byte[] key = mKey.getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | RuntimeException e) {
            Log.e(TAG, "encode failed: " + e.getMessage());
            return new byte[0];
        }
    }
}
