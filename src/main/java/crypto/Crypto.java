package crypto;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the request parameters the web calendar services send to the web calendar server:
 * AES/CBC/PKCS5Padding with a fixed key and IV that the server holds too; encode() turns the
 * result into lowercase hex, which goes into a URL as it is.
 */
public class Crypto {

    /**
     * Key and IV shared with the server, 16 bytes each.
     */
    public static final String KEY = "hr2gWebCalKey#16";
    public static final String IV = "hr2gWebCalIv#016";

    public static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public byte[] encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.US_ASCII)));
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String encode(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
