/*
 * Provides SHA-256, HMAC-SHA256, lowercase hex and Base64 helpers over an opaque ByteArray.
 * ByteArray's constructors and getData are private, so only Crypto can build or read one; values
 * flow from bytes, sha256 or hmac into hmac or hex. Strings become bytes in the platform default
 * charset. A missing algorithm or an invalid key returns an empty ByteArray instead of throwing.
 */
package com.brivaza.bfsdk.adapters;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

    public static ByteArray sha256(String str) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            return new ByteArray(messageDigest.digest(str.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            return new ByteArray("");
        }
    }

    public static ByteArray hmac(ByteArray keyBytes, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(keyBytes.getData(), "HmacSHA256"));
            byte[] dataBytes = data.getBytes();
            return new ByteArray(mac.doFinal(dataBytes));
        } catch (NoSuchAlgorithmException e) {
            return new ByteArray("");
        } catch (InvalidKeyException e) {
            return new ByteArray("");
        }
    }

    public static ByteArray bytes(String str) {
        return new ByteArray(str);
    }

    public static String hex(ByteArray byteArray) {
        final char[] hexArray = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[byteArray.getData().length * 2];
        byte[] bytes = byteArray.getData();
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF maps a negative byte into 0–255 so the shifts index the table.
            // Byte -1 becomes 255, giving "ff"; 0x0A gives "0a". The output is always twice the
            // byte count.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String base64(String str) {
        // NO_WRAP keeps the output on one line with no trailing newline.
        return Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
    }

    public static class ByteArray {

        private final byte[] data;

        private ByteArray(byte[] data) {
            this.data = data;
        }

        private ByteArray(String str) {
            this.data = str.getBytes();
        }

        private byte[] getData() {
            return this.data;
        }
    }
}
