/*
 * Groups the one-byte flags used in connection data; each enum's toString gives its two-hex-digit
 * code and its static parser maps a code back, ignoring case.
 */
package com.pellalia.nprotocol;

public class ConnectionEnums {

    public enum OperationMode {

        //브리지 전용 모드
        NORMAL,
        //등록모드
        REGISTRATION;

        /**
         * Because toString is overridden, string concatenation prints 00 or FF rather than the
         * constant name; use name() for the label.
         */
        public String toString() {
            return this == OperationMode.NORMAL ? "00" : "FF";
        }

        public static OperationMode getOperationMode(String type) {
            // Only "00" gives NORMAL, so "FF", "01" or any other code all read as REGISTRATION.
            return type.equalsIgnoreCase("00") ? OperationMode.NORMAL : OperationMode.REGISTRATION;
        }

    }

    public enum ProtocolType {

        //New Protocol
        NEW,
        //Old Protocol
        OLD;

        public String toString() {
            return this == ProtocolType.NEW ? "FF" : "00";
        }

        public static ProtocolType getProtocolType(String str) {
            // Here FF is the marked value: only "FF" gives NEW and everything else, including
            // "00", gives OLD.
            return str.equalsIgnoreCase("FF") ? ProtocolType.NEW : ProtocolType.OLD;
        }
    }

    public enum BridgeProvisioned {

        //PROVISIONED
        PROVISIONED,
        //NOT PROVISIONED
        NOTPROVISIONED;

        public String toString() {
            return this == PROVISIONED ? "00" : "FF";
        }

        public static BridgeProvisioned getBridgeProvType(String type) {
            // "00" means PROVISIONED and any other code NOTPROVISIONED, so printModel in
            // ConnectionDataModel shows 00 for a provisioned bridge.
            return type.equalsIgnoreCase("00") ? BridgeProvisioned.PROVISIONED : BridgeProvisioned.NOTPROVISIONED;
        }
    }

    public enum BDAddrSource {

        //Phone BD Address
        _00_PHONE_BDADDRESS,
        //Bridge BD Address
        _01_BRIDGE_BDADDRESS,
        //Pack BD Address
        _02_PACK_BDADDRESS;

        public String toString() {
            String ret = "";
            switch (this) {
                case _00_PHONE_BDADDRESS:
                    ret = "00";
                    break;
                case _01_BRIDGE_BDADDRESS:
                    ret = "01";
                    break;
                case _02_PACK_BDADDRESS:
                    ret = "02";
                    break;
                default:
                    ret = "00";
            }

            return ret;
        }

        public static BDAddrSource getBDAddrSource(String type) {
            // Codes other than 00 and 01, for example "FF", fall through to _02_PACK_BDADDRESS.
            return type.equalsIgnoreCase("00") ? BDAddrSource._00_PHONE_BDADDRESS :
                    type.equalsIgnoreCase("01") ? BDAddrSource._01_BRIDGE_BDADDRESS : BDAddrSource._02_PACK_BDADDRESS;
        }
    }

}
