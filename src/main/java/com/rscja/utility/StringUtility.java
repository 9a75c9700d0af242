/*
 * Shared string helpers: hex conversion in both directions, IPv4 parsing and digit checks. Every
 * hex encoder goes through appendHex and the HEX table, and every hex decoder goes through
 * hexString2Bytes.
 */
package com.rscja.utility;

import java.util.regex.Pattern;

/**
 * Hex, IP and number helpers shared by the readers. Hex output is upper case with no separators,
 * and a null array gives "".
 */
public class StringUtility {
    public static final String TAG_PREFIX = "DeviceAPI_";
    public static boolean DEBUG = false;
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private static final Pattern IP_PATTERN = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isIP(String ip) {
        return ip != null && IP_PATTERN.matcher(ip).matches();
    }

    /**
     * Dotted IPv4 to its 4 bytes, or null when the text is not an address.
     */
    public static byte[] ipToBytes(String ip) {
        if (!isIP(ip)) {
            return null;
        }
        String[] parts = ip.split("\\.");
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Octets above 127 become negative bytes, for example 200 becomes -56. Mask with 0xFF
            // to get 200 back. The split is known to give 4 parts because isIP has already passed.
            bytes[i] = (byte) Integer.parseInt(parts[i]);
        }
        return bytes;
    }

    public static boolean isHexNumberRex(String str) {
        // The empty string fails because of the +.
        return str != null && str.matches("^[0-9a-fA-F]+$");
    }

    public static boolean isOctNumberRex(String str) {
        // Accepts the digits 0–9, so "89" passes.
        return str != null && str.matches("^[0-9]+$");
    }

    /**
     * A signed decimal such as "-12.5"; a lone "-" counts as well.
     */
    public static boolean isNum(String str) {
        // Besides "-", the strings ".", "-." and "5." also match, because both the digits and the
        // fraction part are optional.
        return !isEmpty(str) && str.matches("^-?\\d*(\\.\\d*)?$");
    }

    /**
     * Spaces are dropped first. An odd count or a character that is not hex throws
     * IllegalArgumentException; null gives null.
     */
    public static byte[] hexString2Bytes(String hex) {
        if (hex == null) {
            return null;
        }
        // Only spaces are removed; tabs and other separators make the string invalid. Example: "0A
        // FF" becomes "0AFF", which gives {0x0A, (byte) 0xFF}.
        hex = hex.replace(" ", "");
        // The empty string is allowed and gives an empty array.
        if (hex.length() % 2 != 0 || !(hex.isEmpty() || isHexNumberRex(hex))) {
            throw new IllegalArgumentException("Invalid hex string: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static byte[] hexStringToBytes(String hex) {
        return hexString2Bytes(hex);
    }

    /**
     * Each char holds one byte value 0..255. Returns null for null or text that is not hex.
     */
    public static char[] hexString2Chars(String hex) {
        byte[] bytes;
        try {
            bytes = hexString2Bytes(hex);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (bytes == null) {
            return null;
        }
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The mask keeps 0xFF as char 255. Without it, sign extension would give 65535.
            chars[i] = (char) (bytes[i] & 0xFF);
        }
        return chars;
    }

    /**
     * The first len bytes as hex; len is cut to the array's length.
     */
    public static String bytes2HexString(byte[] bytes, int len) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // A negative len gives "".
        for (int i = 0; i < Math.min(len, bytes.length); i++) {
            appendHex(sb, bytes[i]);
        }
        return sb.toString();
    }

    public static String bytes2HexString(byte[] bytes) {
        return bytes2HexString(bytes, bytes == null ? 0 : bytes.length);
    }

    public static String bytes2HexString2(byte[] bytes, int len) {
        return bytes2HexString(bytes, len);
    }

    public static String bytesHexString(byte[] bytes, int len) {
        return bytes2HexString(bytes, len);
    }

    public static String bytesHexString(byte[] bytes) {
        return bytes2HexString(bytes);
    }

    private static void appendHex(StringBuilder sb, int value) {
        // The value is taken as an int, so a negative byte is sign-extended. The masks still pick
        // the right nibbles: byte 0xFF becomes -1, and (-1 >> 4) & 0x0F = 15, which gives "FF".
        sb.append(HEX[(value >> 4) & 0x0F]).append(HEX[value & 0x0F]);
    }

    /**
     * The low 8 bits of each of the first len chars as two hex digits.
     */
    public static String chars2HexString(char[] chars, int len) {
        if (chars == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(len, chars.length); i++) {
            appendHex(sb, chars[i]);
        }
        return sb.toString();
    }
}
