/*
 * Builds and parses the dashed 128-bit service UUID that a device advertises. The UUID holds a
 * fixed FFE0 prefix, a 12-hex-digit BD address, a one-byte mode, a one-byte source, a three-byte
 * alarm field and a one-byte lock flag. makeAvtServiceUUID lays these out with source 01 and zeros
 * after it, and getAdvertisingData strips the dashes and slices the same offsets back out.
 */
package com.pellalia.nprotocol;

import android.util.Log;

/**
 * Advertising UUID에 담긴 데이터<br>
 * Service UUID + BD ADDR + PHONE AVT MODE +  AVT SOURCE + ALARM NOTI + LOCK OPENED
 * [2byte + 6byte + 1byte + 1byte + 3byte + 1byte]<br>
 *
 */
public class AdvertisingData {

    public enum AvtSource {
        _00_PACK("00"), _01_PHONE("01"), _02_FRONT_BLE("02");

        public String value;

        AvtSource(String value){
            this.value = value;
        }

        /**
         * Matching ignores case, and any code other than 01 or 02 yields _00_PACK, so unknown
         * sources are not rejected; a null argument throws NullPointerException.
         */
        public static AvtSource getAvtSource(String mode){
            return mode.equalsIgnoreCase("01") ?
                    _01_PHONE : mode.equalsIgnoreCase("02") ? _02_FRONT_BLE : _00_PACK;
        }

    }

    public enum PhoneAvtMode {
        _00_NORMAL_AVTMODE("00"), _01_BRIDGE_REG_AVTMODE("01"),
        _02_PACK_REG_AVTMODE("02"), _05_PACK_MASTER_AVTMODE("03");

        public String value;

        PhoneAvtMode(String value) {
            this.value = value;
        }

        /**
         * Any code other than 01, 02 or 05 falls back to _00_NORMAL_AVTMODE.
         */
        public static PhoneAvtMode getPhoneAvtMode(String mode){
            return mode.equalsIgnoreCase("01") ?
                    _01_BRIDGE_REG_AVTMODE : mode.equalsIgnoreCase("02") ?
                    _02_PACK_REG_AVTMODE: mode.equalsIgnoreCase("05") ?
                    _05_PACK_MASTER_AVTMODE : _00_NORMAL_AVTMODE;
        }
    }


    public static final  String SERVICE_UUID = "FFE0";

    public String serviceUUID;
    public String bdAddress;
    public PhoneAvtMode mode;
    public AvtSource source;
    public String alarmNoti;

    public boolean lockOpened;

    public String deviceName;

    /**
     * This is written as the source byte by makeAvtServiceUUID, so its UUIDs parse back with
     * source _01_PHONE.
     */
    public static final String AVT_SOURCE = "01";

    /**
     * Example: bdAddr "AABBCCDDEEFF" with mode value "00" gives data "AABB-CCDDEEFF", ret
     * "FFE0AABB-CCDD-EEFF", and the result "FFE0AABB-CCDD-EEFF-0001-000000000000", which is
     * 8-4-4-4-12 UUID form.
     */
    public static String makeAvtServiceUUID(String bdAddr, PhoneAvtMode avtMode){
        String addr =  bdAddr.substring(0,4);
        String suffix =  bdAddr.substring(4,bdAddr.length());
        String data =  addr + "-" + suffix;
        StringBuilder stringBuilder = new StringBuilder();
        String ret =  stringBuilder.append(SERVICE_UUID).append(data.substring(0, 9)).append("-")
                            .append(data.substring(9, data.length())).toString();
        // The twelve zeros fill the alarm and lock positions, so getAdvertisingData reads
        // alarmNoti "000000" and lockOpened false from these UUIDs.
        return String.format("%s-%s%s-%s", ret, avtMode.value, AVT_SOURCE, "000000000000" );
    }

    /**
     * serviceUUID로 Advertising Data를 만듬
     */
    public static AdvertisingData getAdvertisingData(String serviceUUID, String deviceName){
        AdvertisingData ad = new AdvertisingData();
        // Dropping spaces and dashes lets dashed and compact forms parse alike; fewer than 28
        // remaining characters makes the substrings below throw StringIndexOutOfBoundsException.
        String sUUID = serviceUUID.trim().replaceAll(" ","").replaceAll("-","");
        Log.i("AdvertisingUUID",sUUID);

        ad.deviceName = deviceName;
        ad.serviceUUID = sUUID.substring(0,4);
        ad.bdAddress = sUUID.substring(4,16);
        ad.mode = PhoneAvtMode.getPhoneAvtMode(sUUID.substring(16, 18));
        ad.source = AvtSource.getAvtSource(sUUID.substring(18, 20));
        ad.alarmNoti = sUUID.substring(20, 26);
        HexInt lockOpend = HexInt.initHexIntFromHexString(sUUID.substring(26,28));
        // Any nonzero value in the last byte counts as opened.
        ad.lockOpened = lockOpend.intVal == 0 ? false : true;
        return ad;
    }

    @Override
    public String toString() {
        return "AdvertisingData{" +
                "serviceUUID='" + serviceUUID + '\'' +
                ", bdAddress='" + bdAddress + '\'' +
                ", mode=" + mode +
                ", source=" + source +
                ", alarmNoti='" + alarmNoti + '\'' +
                ", lockOpened=" + lockOpened +
                ", deviceName='" + deviceName + '\'' +
                '}';
    }
}
