package com.pellalia.nprotocol;

/**
 * This class creates a object of data which is hex string and int primitive
 * type.
 *
 */
public class HexInt {
    /**
     * String object variable to store hex string data.
     */
    public String hexVal;
    /**
     * Variable to store integer value.
     */
    public int intVal;

    /**
     * Leaves both fields unset; the static factories fill them.
     */
    public HexInt() {

    }

    /**
     * Initializes class object with following data.
     *
     * @param intVal Integer data that has to be stored as a object.
     */
    public HexInt(int intVal) {
        this.intVal = intVal;
        this.hexVal = Integer.toHexString(this.intVal);
        // Pads to an even length so the value reads as whole bytes, e.g. 5 becomes "05"; negative
        // ints give eight digits.
        if (this.hexVal.length() % 2 == 1) {
            this.hexVal = "0".concat(this.hexVal);
        }

    }

    /**
     * Initializes class object with hex string data.
     *
     * @param hexVal Hex string data that has to be stored as a object.
     */
    public HexInt(String hexVal) {
        this.hexVal = hexVal;
        // Throws NumberFormatException for input that is not hex; the stored string is not
        // upper-cased.
        this.intVal = Integer.parseInt(this.hexVal, 16);
        if (this.hexVal.length() % 2 == 1) {
            this.hexVal = "0".concat(this.hexVal);
        }
    }

    /**
     * Initialize class object with following data and then returns object to
     * calling function.
     *
     * @param val Integer data that has to be stored as a object.
     * @return Hex Int object.
     */

    public static HexInt initHexIntFromInt(int val) {
        HexInt hexInt = new HexInt();
        hexInt.intVal = val;
        hexInt.hexVal = Integer.toHexString(hexInt.intVal);
        if (hexInt.hexVal.length() % 2 == 1) {
            hexInt.hexVal = "0".concat(hexInt.hexVal);
        }
        return hexInt;
    }

    /**
     * Initialize class object with following data and then returns object to
     * calling function.
     *
     * @param val Hex string data that has to be stored as a object.
     * @return Hex Int object.
     */

    public static HexInt initHexIntFromHexString(String val) {
        HexInt hexInt = new HexInt();

        hexInt.hexVal = val;
        hexInt.intVal = Integer.parseInt(hexInt.hexVal, 16);
        if (hexInt.hexVal.length() % 2 == 1) {
            hexInt.hexVal = "0".concat(hexInt.hexVal);
        }
        return hexInt;
    }

    /**
     * Returns hex string of the following object.
     *
     * @return Hex string value.
     */
    @Override
    public String toString() {
        return this.hexVal;
    }
}
