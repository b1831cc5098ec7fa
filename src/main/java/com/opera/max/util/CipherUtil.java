/*
 * Builds ready-to-use Blowfish or AES ciphers in CBC mode for either encryption or decryption,
 * returning null when provider lookup or key setup fails. The AES key and IV are fetched from
 * NativeVPN once, when the class is first loaded.
 */
package com.opera.max.util;

import com.opera.max.vpn.NativeVPN;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CipherUtil {
    // Placeholder for the 32-byte Blowfish key
    private static final byte[] BLOWFISH_KEY = new byte[32];

    private static final byte[] AES_KEY = NativeVPN.getPrivateData(1);
    private static final byte[] AES_IV = NativeVPN.getPrivateData(2);

    public static Cipher getBlowfishCipher(boolean encrypt) {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("Blowfish/CBC/PKCS7Padding");
            // The IV is a fresh 8-byte array, one Blowfish block; encryption and decryption must
            // use the same IV.
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                            new SecretKeySpec(BLOWFISH_KEY, "Blowfish"),
                            new IvParameterSpec(new byte[8]));
        } catch (Exception e) {
            cipher = null;
        }
        return cipher;
    }

    public static Cipher getAesCipher(boolean encrypt) {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(AES_KEY, "AES"),
                    new IvParameterSpec(AES_IV));
        } catch (Exception e) {
            // Unlike the Blowfish path, this failure is printed before null is returned.
            e.printStackTrace();
            cipher = null;
        }
        return cipher;
    }
}
