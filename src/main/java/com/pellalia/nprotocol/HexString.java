package com.pellalia.nprotocol;

/**
 * This class creates a object of hex string with some extra functionality.
 *
 */
public class HexString {
    /**
     * String value.
     */
    public String stringVal;
    /**
     * Integer of the string value.
     */
    public int intVal;

    /**
     * Initializes class object with string data.
     *
     * @param stringVal String data that has to be stored as a object.
     */
    public HexString(String stringVal) {
        this.stringVal = stringVal;
        // intVal is parsed only for strings of up to seven characters and otherwise stays 0, which
        // keeps long data from overflowing int.
        if (this.stringVal != null && !this.stringVal.isEmpty() && this.stringVal.length() / 2 <= 3) {
            this.intVal = Integer.parseInt(this.stringVal, 16);
        }
    }

    /**
     * Returns hex string of the following object.
     *
     * @return Hex string value.
     */
    @Override
    public String toString() {
        return this.stringVal;
    }

    /**
     * Returns ASCII string of the following hex string.
     *
     * @return ASCII string value.
     */
    public String asciiStringValue() {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < this.stringVal.length(); i += 2) {
            String str = this.stringVal.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }
        return output.toString();
    }

    /**
     * Converts hex string to byte array
     *
     * @return byte array of the string
     */
    public byte[] toByteArray() {
        // A non-hex character yields digit -1 and so a wrong byte rather than an exception.
        int len = this.stringVal.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(this.stringVal.charAt(i), 16) << 4) + Character.digit(this.stringVal.charAt(i + 1), 16));
        }
        return data;
    }
}
