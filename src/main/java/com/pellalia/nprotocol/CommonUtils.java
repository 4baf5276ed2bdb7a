package com.pellalia.nprotocol;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

import java.math.BigInteger;

/**
 * Hex and binary string helpers shared by the protocol models, plus the sound and vibration the
 * screens give on lock events.
 */
public class CommonUtils {

    /**
     * Upper-case hex of the bytes, two characters a byte.
     */
    public static String asHex(byte[] buf) {
        StringBuilder builder = new StringBuilder(buf.length * 2);
        for (byte b : buf) {
            // & 0xFF keeps negative bytes in 00 to FF; -1 gives "FF".
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Binary digits of the hex string, left-padded with '0' to at least width characters.
     */
    public static String getBinaryForStringData(String hex, int width) {
        // Null or empty gives zero, which pads to all '0'. "0A" at width 8 gives "00001010".
        BigInteger value = hex == null || hex.isEmpty() ? BigInteger.ZERO : new BigInteger(hex, 16);
        return padBinary(value.toString(2), width);
    }

    /**
     * Binary digits of the value, taken as unsigned 64 bits, left-padded with '0' to at least width
     * characters.
     */
    public static String getBinaryForLongVal(long val, int width) {
        // Negative values give all 64 digits; -1 gives 64 ones.
        return padBinary(Long.toBinaryString(val), width);
    }

    private static String padBinary(String binary, int width) {
        StringBuilder builder = new StringBuilder();
        // A string already longer than width is returned whole, not cut.
        for (int i = binary.length(); i < width; i++) {
            builder.append('0');
        }
        return builder.append(binary).toString();
    }

    public static int hexStrToInt(String hex) {
        // Throws above 7FFFFFFF or on an empty string.
        return Integer.parseInt(hex, 16);
    }

    /**
     * Reads up to 64 bits, so a bitmap with its top bit set still parses.
     */
    public static long hexStrToLong(String hex) {
        // "FFFFFFFFFFFFFFFF" gives -1 and empty gives 0. More than 16 digits throws.
        return hex.isEmpty() ? 0 : Long.parseUnsignedLong(hex, 16);
    }

    /**
     * Text from the hex of its ASCII bytes: "313233" gives "123".
     */
    public static String hexStrToString(String hex) {
        return new HexString(hex).asciiStringValue();
    }

    /**
     * Hex of the text's ASCII bytes: "123" gives "313233".
     */
    public static String hexStringFromNormalString(String text) {
        // getBytes uses the platform charset, so only ASCII text is sure to give one byte per
        // character.
        return asHex(text.getBytes());
    }

    public static byte[] hexStringToByteArray(String hex) {
        return new HexString(hex).toByteArray();
    }

    public static void playSound(Context context) {
        Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // When no notification sound is available, nothing plays.
        if (ringtone != null) {
            ringtone.play();
        }
    }

    public static void vibrate(Context context, int ms) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(ms);
        }
    }
}
