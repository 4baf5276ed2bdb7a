/*
 * Decodes one trace record from a hex string into an operation mode, event type, two-byte value
 * and timestamp string.
 */
package com.pellalia.nprotocol;

public class TraceModel {

    public static final int _AA_ADVANCE = 0xAA;
    public static final int _BB_NORMAL = 0xBB;
    public String data;
    public String date;
    public Events eventType;
    public HexInt operationMode;
    public HexInt twoByteData;

    /**
     * Needs at least 18 characters: mode (0-2), event (2-4), value (4-8) and ten date digits
     * yymmddHHmm starting at 8. Shorter input makes substring throw.
     */
    public static TraceModel initTraceModelWithData(String data) {
        TraceModel model = new TraceModel();
        String operMode = data.substring(0, 2);
        String typeString = data.substring(2, 4);
        String twoByteDataString = data.substring(4, 8);
        String dateString = data.substring(8);
        model.operationMode = HexInt.initHexIntFromHexString(operMode);
        model.eventType = Events.getEventType(typeString);
        model.twoByteData = HexInt.initHexIntFromHexString(twoByteDataString);
        // Prefixing "20" turns yymmddHHmm into the 12-character 20yymmddHHmm; characters after the
        // tenth date digit are ignored.
        String year = "20" + dateString.substring(0, 2);
        String month = dateString.substring(2, 4);
        String date = dateString.substring(4, 6);
        String hour = dateString.substring(6, 8);
        String minute = dateString.substring(8, 10);
        model.date = "" + year + month + date + hour + minute;
        model.data = data;
        return model;
    }
}
