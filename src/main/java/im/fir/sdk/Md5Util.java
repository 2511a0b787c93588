/*
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex characters, or null if
 * hashing throws.
 */
package im.fir.sdk;

import java.security.MessageDigest;

final class Md5Util {

    public static String md5(String str) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("md5");
            messageDigest.update(str.getBytes());
            byte[] bytes = messageDigest.digest();
            return bytes == null ? null : bytesToString(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String bytesToString(byte[] bytes) {
        final String lowerHex = "0123456789abcdef";
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte becomes two characters, high nibble first; the masks avoid sign extension,
            // so byte -1 (0xFF) gives "ff".
            result.append(lowerHex.charAt((b & 0xF0) >> 4)).append(lowerHex.charAt(b & 0x0F));
        }
        return result.toString();
    }

}
