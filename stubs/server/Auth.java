// Part of the stand-in for the app's backend.
package server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Authorization header of the app: Base64(AES/CBC/PKCS5Padding("Basic " + base64(user:pass)))
 * with the 16-byte aes_key used as both key and IV, and no scheme prefix (model/Encryptor.java).
 */
public final class Auth {

    private final byte[] key;

    public Auth(String aesKey) {
        if (aesKey == null || aesKey.getBytes(StandardCharsets.UTF_8).length != 16) {
            throw new IllegalArgumentException("aes key must be 16 bytes (AES-128, key = IV)");
        }
        this.key = aesKey.getBytes(StandardCharsets.UTF_8);
    }

    /** Decrypts a header value; null when it is missing or is not a valid encrypted Basic header. */
    public Credentials decode(String header) {
        if (header == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(header.replaceAll("\\s", "")));
            String basic = new String(plain, StandardCharsets.UTF_8);
            if (!basic.startsWith("Basic ")) {
                return null;
            }
            String pair = new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon < 0 ? null : new Credentials(pair.substring(0, colon), pair.substring(colon + 1));
        } catch (Exception e) {
            return null;
        }
    }

    /** User and password carried by a header. */
    public static final class Credentials {
        public final String user;
        public final String password;

        Credentials(String user, String password) {
            this.user = user;
            this.password = password;
        }
    }

    /** Thrown by a check that must end the call with HTTP 401. */
    public static final class Unauthorized extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public Unauthorized(String message) {
            super(message);
        }
    }
}
