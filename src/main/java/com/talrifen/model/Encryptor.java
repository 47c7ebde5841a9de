/*
 * Builds an encrypted Basic authentication header. createAuthHeader Base64-encodes user:pass on
 * one line and prefixes it with "Basic ". It then encrypts that with AES in CBC mode with PKCS5
 * padding, under a key read from the app's string resources, and returns the Base64 ciphertext
 * with line breaks removed. decrypt reverses encrypt for the same key and IV.
 */
package com.talrifen.model;

import android.util.Base64;

import com.talrifen.MaximobileApplication;
import com.talrifen.activity.R;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Uses AES/CBC/PKCS5PADDING for encryption
 *
 */
public class Encryptor {
    private static String encrypt(String key, String initVector, String value) {
        try {
            // AES/CBC needs a 16-byte IV and a key of 16, 24 or 32 bytes. createAuthHeader passes
            // one string for both, so only a resource value of exactly 16 UTF-8 bytes gets past
            // init.
            IvParameterSpec iv = new IvParameterSpec(initVector.getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

            byte[] encrypted = cipher.doFinal(value.getBytes());

            // Base64.DEFAULT wraps its output every 76 characters, which is why createAuthHeader
            // strips newlines from the result.
            return Base64.encodeToString(encrypted,Base64.DEFAULT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Any exception is printed and swallowed, so a null return is the only sign of failure.
        return null;
    }

    private static String decrypt(String key, String initVector, String encrypted) {
        try {
            IvParameterSpec iv = new IvParameterSpec(initVector.getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            byte[] original = cipher.doFinal(Base64.decode(encrypted,Base64.DEFAULT));

            return new String(original);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public static String createAuthHeader(final String user, final String pass) {
        String key = MaximobileApplication.get().getString(R.string.aes_key);
        // Initialization vector is the key
        String authString = encrypt(key,key,
                "Basic " + Base64.encodeToString((user + ":" + pass).getBytes(),Base64.NO_WRAP));

        // Remove all new line characters
        return authString.replaceAll("\n","");
    }
}
