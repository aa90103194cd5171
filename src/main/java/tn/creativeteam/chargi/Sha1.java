/*
 * Returns the SHA-1 digest of a UTF-8 string as 40 lowercase hex characters, turning each of the
 * 20 digest bytes into two hex digits.
 */
package tn.creativeteam.chargi;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1 {
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            // The upper four bits come first; masking with 0x0F drops the sign bits that widening
            // to int adds, so byte 0xAB gives 0xA.
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            // The loop body runs twice per byte, first for the upper half and then for the lower,
            // so 0xAB becomes "ab".
            do {
                buf.append((halfbyte >= 0) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = aData & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String getSha1(String text)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        // The text is hashed as UTF-8 bytes, so the same string gives the same digest on every
        // platform.
        byte[] textBytes = text.getBytes("UTF-8");
        md.update(textBytes, 0, textBytes.length);
        byte[] sha1hash = md.digest();
        return convertToHex(sha1hash);
    }
}
