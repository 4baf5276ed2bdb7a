/*
 * Decodes a credential-slot record, made of a credential type, a slot count and a hex bitmask,
 * into one "0" or "1" string per slot.
 */
package com.pellalia.nprotocol;

import java.util.ArrayList;

public class OccupiedSlots {

    public NProtocolEnums.CredentialsType type;
    public HexInt maxSlot;
    public ArrayList<String> slots;

    /**
     * Layout is two chars of credential type, two hex chars of slot count, then the mask; e.g. a
     * record starting "0004" gives type _00_CREDENTIAL_TYPE_PINCODE and maxSlot 4.
     */
    public static OccupiedSlots initWithData(String binaryKeyString, SettingsModel.LOCK_OPERATION_MODE lockOperationMode) {
        OccupiedSlots occupiedSlots = new OccupiedSlots();

        occupiedSlots.type = NProtocolEnums.CredentialsType.getCredentialsType(binaryKeyString.substring(0, 2));

        occupiedSlots.maxSlot = HexInt.initHexIntFromHexString(binaryKeyString.substring(2, 4));

        String stringData = binaryKeyString.substring(4);

        long longVal = CommonUtils.hexStrToLong(stringData);

        // The mask is parsed as a long and rendered as binary, with maxSlot as the width argument.
        String binariyStringData = CommonUtils.getBinaryForLongVal(longVal, occupiedSlots.maxSlot.intVal);

        // Slot i takes the char i places before the end, so slot 0 is the last bit; e.g. binary
        // 0101 gives slots [1, 0, 1, 0]. The binary text needs at least maxSlot chars.
        int counter = binariyStringData.length() - 1;
        occupiedSlots.slots = new ArrayList<>();

        for (int i = 0; i < occupiedSlots.maxSlot.intVal; i++) {
            occupiedSlots.slots.add(i, binariyStringData.substring(counter, counter + 1));
            counter--;
        }

        return occupiedSlots;

    }

    public String toString() {
        return "OccupiedSlots{" + "type=" + (type == null ? "Null" : type) + ", maxSlot=" + (maxSlot == null ? "Null" : maxSlot.hexVal) + ", slots=" + (slots == null ? "Null" : slots.toString()) + '}';
    }
}
