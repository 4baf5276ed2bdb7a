package com.pellalia.nprotocol;

import java.util.HashMap;
import java.util.Map;

/**
 * Each constant's code is a two-character uppercase hex string, and that string is also its
 * toString() and lookup key.
 */
public enum Events {
    _0A_ARM_SET(new HexString("0A")), // Sets arm state
    _0B_DISARM_SET(new HexString("0B")), // Sets disarm state
    _10_LOCK_OPERATION(new HexString("10")), // Lock unlock operation
    _11_GET_LOCK_STATUS(new HexString("11")), // state of the lock
    _12_ADD_1_USER_CODE(new HexString("12")), // Adds one user and sets user code.
    _13_DELETE_USER_CODE(new HexString("13")), // Delete user code values
    _15_GET_1_USER_CODE(new HexString("15")), // Get information about user
    _16_SET_1_USER_CODE_STATUS(new HexString("16")), // set the one user status.
    _17_GET_1_USER_CODE_STATUS(new HexString("17")), // Get information about user status
    _18_SET_CONFIG_PARAMETERS(new HexString("18")), // Set configuration parameters to module
    _19_GET_CONFIG_PARAMETERS(new HexString("19")), // get configuration parameters from module
    _1A_GET_BATTERY_LEVEL(new HexString("1A")), // Return the battery level
    _1B_GET_PRODUCT_DATA(new HexString("1B")), // get product data
    _1C_GET_NO_OF_USER_SUPPORTED(new HexString("1C")), // return the no of users
    _1D_LOOP_TEST(new HexString("1D")), // Test loop event
    _22_GET_LOCK_SERIAL_NO(new HexString("22")), // return the serial number
    _24_SET_CONFIG_PARAM_TO_DEFAULT(new HexString("24")), // Set configuration parameters to default
    _50_ADD_1_USER_CREDENTIAL(new HexString("50")), // add user to user credential table
    _51_DELETE_1_USER_CREDENTIAL(new HexString("51")), // Delete on user frm user credential table
    _54_GET_1_USER_CREDENTIAL(new HexString("54")), // Get the user crediential
    _55_GET_NO_OF_CREDENTIAL_SUPPORTED(new HexString("55")), // Return the no of credential supported.

    /**
     * Codes from here to the sub events are parsed from incoming frames; none of them is wrapped
     * by makeSmartPhoneEventFrameWithEvent.
     */
    _30_ALARM_REPORT(new HexString("30")),
    _31_USER_ADDED(new HexString("31")),
    _32_USER_DELETED(new HexString("32")),
    _33_CONFIGURATION_REPORT(new HexString("33")),
    _34_GET_TIME(new HexString("34")),
    _52_USER_CREDENTIAL_ADDED(new HexString("52")),
    _53_USER_CREDENTIAL_DELETED(new HexString("53")),
    _56_ARM_REQUEST(new HexString("56")),
    _57_USER_CREDENTIAL_UNLOCK(new HexString("57")),

    /**
     * A frame with this code carries its real event as the first data byte, and FrameModel
     * replaces it with that sub event.
     */
    _74_IREVO_EVENT(new HexString("74")), // This is event to decide its custom event

    // SUB EVENTS CARRIED UNDER IREVO EVENT
    _70_SUB_CONNECTION_EVENT(new HexString("70")), // Connection event
    /**
     * Sub event codes share the lookup table with the top-level codes, so each code must be unique
     * across the whole enum.
     */
    _71_SUB_PROVISION_COMPLETE(new HexString("71")), // Module provisioned event
    _72_SUB_AUTHENTICATION_EVENT(new HexString("72")), // Authentication event
    _73_SUB_PROVISION_EVENT(new HexString("73")), // Provision event
    _76_SUB_OPERATION_MODE_EVENT(new HexString("76")), // Operation mode event
    _B1_SUB_CREDENTIAL_LIST(new HexString("B1")), // Sub event to get credential list
    _B2_SUB_GET_SETTINGS(new HexString("B2")), // Sub event to get settings
    _B3_SUB_VERIFY_MASTER_PINCODE(new HexString("B3")), // Sub event to verify master pincode for master key
    _B4_SUB_CHANGE_TO_REG_MODE(new HexString("B4")), // Sub event to change the lock mode
    _B5_SUB_STAY_CONNECT(new HexString("B5")), // Sub event to stay consistant connection with lock
    _B6_SUB_GET_TRACE_RECORDS(new HexString("B6")), // Sub event to get trace records
    _B7_SUB_LOCKOUT_ALL(new HexString("B7")), // Sub event to lockout all
    _B8_SUB_DISCONNECT(new HexString("B8")), // Sub event to disconnect from lock
    _B9_SUB_HOLD_UI(new HexString("B9")), // Sub event to hold UI
    _BA_SUB_MODULE_VERSION(new HexString("BA")), // Sub event for module version
    _BB_SUB_PHONE_BDADDR(new HexString("BB")), // Sub event for phone bd address
    _BC_SUB_MODULE_DELETE_PUSH(new HexString("BC")), // Sub event for deleting the push notifications
    _BD_SUB_MODULE_IDENTITY_EVENT(new HexString("BD")), // Sub event for module identity
    _BE_SUB_MODULE_OTA_EVENT(new HexString("BE")), // Sub event for operating OTA events
    _A1_SUB_APNAME_EVENT(new HexString("A1")), // Sub event for Changing APName
    _A2_SUB_APKEY_EVENT(new HexString("A2")), // Sub event for Changing APKey
    _C1_HOLD_UI_SUB_EVENT(new HexString("C1")), // Sub event for Holding UI event
    _C2_ENTERING_REG_MODE_SUB_EVENT(new HexString("C2")), // Entering registration mode event
    _C3_LONG_CONNECTION_SUB_EVENT(new HexString("C3")), // Sub event for Changing lock connection longer/normal
    /**
     * This code is not in the switch in makeSmartPhoneEventFrameWithEvent, so it is sent as a
     * top-level event, not under _74_IREVO_EVENT.
     */
    _01_SUB_START_SCAN(new HexString("01")), // Start scan events

    _00_DISCONNECTED_EVENT(new HexString("00")),

    /**
     * Returned for any code with no match, so callers never get null from getEventType.
     */
    _FF_EVENT_UNDEFINE(new HexString("FF"));

    public HexString value;

    /**
     * Keys are uppercase strings, so a lowercase code such as "0a" finds no match and maps to
     * _FF_EVENT_UNDEFINE.
     */
    private static final Map<String,Events> lookup = new HashMap<>();

    static{
        for(Events evnt : Events.values())
        {
            lookup.put(evnt.toString(), evnt);
        }
    }

    private Events(HexString evntString)
    {
        this.value = evntString;
    }

    public String toString()
    {
        return this.value.stringVal;
    }

    public static Events getEventType(HexString eventString)
    {
        // Throws NullPointerException when eventString is null.
        return lookup.containsKey(eventString.stringVal) ? lookup.get(eventString.stringVal) : _FF_EVENT_UNDEFINE;
    }

    public static Events getEventType(String eventString)
    {
        // A null string is not a key, so null yields _FF_EVENT_UNDEFINE.
        return lookup.containsKey(eventString) ? lookup.get(eventString) : _FF_EVENT_UNDEFINE;
    }
}
