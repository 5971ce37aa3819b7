/* Stand-in for the helper SDK's data helper (no registry serves that SDK): MD5, AES-128 and CRC32 over the JDK. */
package com.mob.tools.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Data {

    public static byte[] rawMD5(String text) throws Throwable {
        return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] AES128Encode(byte[] key, String text) throws Throwable {
        return aes(Cipher.ENCRYPT_MODE, key, text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] AES128Decode(byte[] key, byte[] data) throws Throwable {
        return aes(Cipher.DECRYPT_MODE, key, data);
    }

    public static String CRC32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return Long.toHexString(crc.getValue());
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws Throwable {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
        return cipher.doFinal(data);
    }
}
