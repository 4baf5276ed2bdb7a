/*
 * Holds a device's settings decoded from a hex string and lets that state pass between Android
 * components as a Parcelable. initSettingsFromStringData cuts the string at fixed two-character
 * offsets and expands an option byte into flag enums one bit at a time. It maps single-byte codes
 * through each enum's getEnum and pairs trailing count bytes with the set bits of the credential
 * byte. The Parcel constructor and writeToParcel must handle the same fields in the same order,
 * and a parcelled copy carries only data, the enum flags and the two pincode limits.
 */
package com.pellalia.nprotocol;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class SettingsModel implements Parcelable {
    public AUTO_CLOSE_MODE autoCloseMode;
    public AUTO_CLOSE_SOFT_MODE autoCloseSoftMode;
    public AUTO_CLOSE_SUPPORT autoCloseSupport;
    /**
     * Built from the credential byte at characters 4-6; it is not written to a parcel, so a copy
     * made through CREATOR leaves it null.
     */
    public CredentialSupports credentialSupportType;
    public String data;
    public LANGUAGES currentLanguage;
    public Languages languagesSupported;
    public HexInt minPincodeCount, maxPincodeCount;
    public LOCK_HANDLE_MODE lockHandleMode;

    public LOCK_HANDLE_SOFT_MODE lockHandleSoftMode;
    public LOCK_HANDLE_SUPPORT lockHandleSupport;
    public LOCK_OPERATION_MODE lockOperationMode;

    public VOLUME_LEVEL_MODE volumeLevel;

    /**
     * Keyed by 7 minus the index of the matched bit in binForCred, so index 7 gives key 0; filled
     * only by initSettingsFromStringData and empty after unparcelling.
     */
    public HashMap<Integer, Integer> counts = new HashMap<>();
    /**
     * Android rebuilds instances through the Parcel constructor, so its read order has to follow
     * writeToParcel.
     */
    public static final Creator<SettingsModel> CREATOR = new Creator<SettingsModel>() {
        @Override
        public SettingsModel createFromParcel(Parcel in) {
            return new SettingsModel(in);
        }

        @Override
        public SettingsModel[] newArray(int size) {
            return new SettingsModel[size];
        }
    };

    public enum LANGUAGES {
        KOREAN(1),
        ENGLISH(2),
        CHINESE(3),
        PORTUGUESE(4),
        SPANISH(5),
        TAIWANESE(6),
        TURKISH(7),
        RUSSIAN(8),
        FRANCE(9),
        JAPANESE(10),
        HINDI(11),
        NO_VOICE(255);
        
        public int intVal;

        LANGUAGES(int val) {
            this.intVal = val;
        }

        /**
         * Codes 1 to 11 map to their languages; any other value, including 0 and 255, falls back
         * to NO_VOICE, so the lookup never returns null.
         */
        public static LANGUAGES getEnum(int val) {
            switch (val) {
                case 1: return KOREAN;
                case 2: return ENGLISH;
                case 3: return CHINESE;
                case 4: return PORTUGUESE;
                case 5: return SPANISH;
                case 6: return TAIWANESE;
                case 7: return TURKISH;
                case 8: return RUSSIAN;
                case 9: return FRANCE;
                case 10: return JAPANESE;
                case 11: return HINDI;
                default: return NO_VOICE;
            }
        }
    }

    public enum VOLUME_LEVEL_MODE {
        VOLUME_LEVEL_SILENT(1),
        VOLUME_LEVEL_LOW(2),
        VOLUME_LEVEL_HIGH(3),
        /**
         * The soft variants are the plain codes plus 16 (0x11 to 0x13); getEnum maps any code
         * outside the six listed ones to VOLUME_LEVEL_NOT_SUPPORT.
         */
        VOLUME_LEVEL_SILENT_SOFT(17),
        VOLUME_LEVEL_LOW_SOFT(18),
        VOLUME_LEVEL_HIGH_SOFT(19),
        VOLUME_LEVEL_NOT_SUPPORT(255);
        
        public int intVal;

        VOLUME_LEVEL_MODE(int val) {
            this.intVal = val;
        }

        public static VOLUME_LEVEL_MODE getEnum(int val) {
            switch (val) {
                case 1: return VOLUME_LEVEL_SILENT;
                case 2: return VOLUME_LEVEL_LOW;
                case 3: return VOLUME_LEVEL_HIGH;
                case 17: return VOLUME_LEVEL_SILENT_SOFT;
                case 18: return VOLUME_LEVEL_LOW_SOFT;
                case 19: return VOLUME_LEVEL_HIGH_SOFT;
                default: return VOLUME_LEVEL_NOT_SUPPORT;
            }
        }
    }

    public enum AUTO_CLOSE_SOFT_MODE {
        AUTO_CLOSE_SOFT_NO(0),
        AUTO_CLOSE_SOFT_YES(1);
        
        public int intVal;

        AUTO_CLOSE_SOFT_MODE(int val) {
            this.intVal = val;
        }

        /**
         * Like the other two-state enums here, only 0 gives the first constant; any nonzero value,
         * negatives included, gives the second.
         */
        public static AUTO_CLOSE_SOFT_MODE getEnum(int val) {
            return val == 0 ? AUTO_CLOSE_SOFT_NO : AUTO_CLOSE_SOFT_YES;
        }
    }

    public enum AUTO_CLOSE_SUPPORT {
        AUTO_CLOSE_SUPPORT_NO(0),
        AUTO_CLOSE_SUPPORT_YES(1);
        
        public int intVal;

        AUTO_CLOSE_SUPPORT(int val) {
            this.intVal = val;
        }

        public static AUTO_CLOSE_SUPPORT getEnum(int val) {
            return val == 0 ? AUTO_CLOSE_SUPPORT_NO : AUTO_CLOSE_SUPPORT_YES;
        }
    }

    public enum AUTO_CLOSE_MODE {
        AUTO_CLOSE_OFF(0),
        AUTO_CLOSE_ON(1);
        
        public int intVal;

        AUTO_CLOSE_MODE(int val) {
            this.intVal = val;
        }

        public static AUTO_CLOSE_MODE getEnum(int val) {
            return val == 0 ? AUTO_CLOSE_OFF : AUTO_CLOSE_ON;
        }
    }

    public enum LOCK_HANDLE_SOFT_MODE {
        LOCK_HANDLE_SOFT_MODE_NO(0),
        LOCK_HANDLE_SOFT_MODE_YES(1);
        
        public int intVal;

        LOCK_HANDLE_SOFT_MODE(int val) {
            this.intVal = val;
        }

        public static LOCK_HANDLE_SOFT_MODE getEnum(int val) {
            return val == 0 ? LOCK_HANDLE_SOFT_MODE_NO : LOCK_HANDLE_SOFT_MODE_YES;
        }
    }

    public enum LOCK_HANDLE_SUPPORT {
        LOCK_HANDLE_SUPPORT_NO(0),
        LOCK_HANDLE_SUPPORT_YES(1);
        
        public int intVal;

        LOCK_HANDLE_SUPPORT(int val) {
            this.intVal = val;
        }

        public static LOCK_HANDLE_SUPPORT getEnum(int val) {
            return val == 0 ? LOCK_HANDLE_SUPPORT_NO : LOCK_HANDLE_SUPPORT_YES;
        }
    }

    public enum LOCK_HANDLE_MODE {
        LOCK_HANDLE_LEFT(0),
        LOCK_HANDLE_RIGHT(1);
        
        int intVal;

        LOCK_HANDLE_MODE(int val) {
            this.intVal = val;
        }

        public static LOCK_HANDLE_MODE getEnum(int val) {
            return val == 0 ? LOCK_HANDLE_LEFT : LOCK_HANDLE_RIGHT;
        }
    }

    public enum LOCK_OPERATION_MODE {
        LOCK_OPERATION_NORMAL(0),
        LOCK_OPERATION_ADVANCE(1);
        
        public int intVal;

        LOCK_OPERATION_MODE(int val) {
            this.intVal = val;
        }

        public static LOCK_OPERATION_MODE getEnum(int val) {
            return val == 0 ? LOCK_OPERATION_NORMAL : LOCK_OPERATION_ADVANCE;
        }
    }

    /**
     * Expects at least 16 hex characters: option byte (0-2), volume (2-4), credential byte (4-6),
     * current language (6-8), supported languages (8-12), minimum and maximum pincode (12-14,
     * 14-16), then two-character counts. A shorter string makes substring throw, and null throws
     * NullPointerException.
     */
    public static SettingsModel initSettingsFromStringData(String stringData) {
        SettingsModel model = new SettingsModel();
        model.data = stringData;
        // The option byte becomes an 8-character binary string; indexes 7 down to 1 each set one
        // flag, and index 0 is not read.
        String binForOpt = CommonUtils.getBinaryForStringData(stringData.substring(0, 2), 8);
        model.lockOperationMode = binForOpt.charAt(7) == '0' ? LOCK_OPERATION_MODE.LOCK_OPERATION_NORMAL : LOCK_OPERATION_MODE.LOCK_OPERATION_ADVANCE;
        model.lockHandleMode = binForOpt.charAt(6) == '0' ? LOCK_HANDLE_MODE.LOCK_HANDLE_LEFT : LOCK_HANDLE_MODE.LOCK_HANDLE_RIGHT;
        model.autoCloseMode = binForOpt.charAt(5) == '0' ? AUTO_CLOSE_MODE.AUTO_CLOSE_OFF : AUTO_CLOSE_MODE.AUTO_CLOSE_ON;
        model.lockHandleSupport = binForOpt.charAt(4) == '0' ? LOCK_HANDLE_SUPPORT.LOCK_HANDLE_SUPPORT_NO : LOCK_HANDLE_SUPPORT.LOCK_HANDLE_SUPPORT_YES;
        model.lockHandleSoftMode = binForOpt.charAt(3) == '0' ? LOCK_HANDLE_SOFT_MODE.LOCK_HANDLE_SOFT_MODE_NO : LOCK_HANDLE_SOFT_MODE.LOCK_HANDLE_SOFT_MODE_YES;
        model.autoCloseSupport = binForOpt.charAt(2) == '0' ? AUTO_CLOSE_SUPPORT.AUTO_CLOSE_SUPPORT_NO : AUTO_CLOSE_SUPPORT.AUTO_CLOSE_SUPPORT_YES;
        model.autoCloseSoftMode = binForOpt.charAt(1) == '0' ? AUTO_CLOSE_SOFT_MODE.AUTO_CLOSE_SOFT_NO : AUTO_CLOSE_SOFT_MODE.AUTO_CLOSE_SOFT_YES;
        // Volume and language are single bytes looked up by code, so an unknown code lands on the
        // enum's fallback constant instead of failing.
        String subBinForVolume = stringData.substring(2, 4);
        model.volumeLevel = VOLUME_LEVEL_MODE.getEnum(CommonUtils.hexStrToInt(subBinForVolume));
        String subBinForCredentials = stringData.substring(4, 6);
        model.credentialSupportType = new CredentialSupports(subBinForCredentials);
        // Kept for the count loop below, which needs a per-bit view of the same credential byte.
        String binForCred = CommonUtils.getBinaryForStringData(subBinForCredentials, 8);
        model.currentLanguage = LANGUAGES.getEnum(CommonUtils.hexStrToInt(stringData.substring(6, 8)));
        model.languagesSupported = Languages.initWith2ByteString(stringData.substring(8, 12));
        subBinForCredentials = stringData.substring(12, 14);
        model.minPincodeCount = new HexInt(subBinForCredentials);
        model.maxPincodeCount = HexInt.initHexIntFromHexString(stringData.substring(14, 16));
        // Read two characters at a time; an odd length leaves a one-character tail that makes
        // substring throw.
        String subBinForCredCounts = stringData.substring(16);
        // each count belongs to the next supported credential bit, scanning the credential byte from its low bit up
        int credBitIndex = 7;
        // credType carries over between iterations. If no set bit is found it stays 0, and if no
        // further '1' remains it keeps the previous key and overwrites that count. For binForCred
        // "00000101" and counts "0A0B0C", the first count goes to key 0 (index 7) and the second
        // to key 2 (index 5). The third finds no more set bits and replaces key 2.
        int credType = 0;
        for (int countStartingIndex = 0; countStartingIndex < subBinForCredCounts.length(); countStartingIndex += 2) {
            String countOfEach = subBinForCredCounts.substring(countStartingIndex, countStartingIndex + 2);
            Integer checkCredCount = CommonUtils.hexStrToInt(countOfEach);
            for (int j = credBitIndex; j >= 0; j--) {
                if (binForCred.charAt(j) == '1') {
                    credBitIndex = j;
                    credType = 7 - j;
                    break;
                }
            }
            model.counts.put(credType, checkCredCount);
            // Stepping below the matched bit stops the next search from matching it again; once
            // this goes negative the inner loop does not run.
            credBitIndex--;
        }
        return model;
    }

    public SettingsModel() {
    }

    /**
     * Reads in exactly the order writeToParcel writes, so reordering either side shifts every
     * later value into the wrong field.
     */
    public SettingsModel(Parcel in) {
        this.data = in.readString();
        this.lockOperationMode = LOCK_OPERATION_MODE.getEnum(in.readInt());
        this.lockHandleMode = LOCK_HANDLE_MODE.getEnum(in.readInt());
        this.lockHandleSupport = LOCK_HANDLE_SUPPORT.getEnum(in.readInt());
        this.lockHandleSoftMode = LOCK_HANDLE_SOFT_MODE.getEnum(in.readInt());
        this.autoCloseMode = AUTO_CLOSE_MODE.getEnum(in.readInt());
        this.autoCloseSupport = AUTO_CLOSE_SUPPORT.getEnum(in.readInt());
        this.autoCloseSoftMode = AUTO_CLOSE_SOFT_MODE.getEnum(in.readInt());
        this.volumeLevel = VOLUME_LEVEL_MODE.getEnum(in.readInt());
        this.currentLanguage = LANGUAGES.getEnum(in.readInt());
        this.minPincodeCount = new HexInt(in.readInt());
        this.maxPincodeCount = new HexInt(in.readInt());
    }

    @Override
    public String toString() {
        return "SettingsModel [data=" + this.data + ", lockOperationMode=" + this.lockOperationMode + ", lockHandleMode=" + this.lockHandleMode + ", lockHandleSupport=" + this.lockHandleSupport + ", lockHandleSoftMode=" + this.lockHandleSoftMode + ", autoCloseMode=" + this.autoCloseMode + ", autoCloseSupport=" + this.autoCloseSupport + ", autoCloseSoftMode=" + this.autoCloseSoftMode + ", volumeLevel=" + this.volumeLevel + ", credentialSupportType=" + this.credentialSupportType + ", languagesSupported=" + this.languagesSupported + ", currentLanguage=" + this.currentLanguage + ", minPincodeCount=" + this.minPincodeCount + ", maxPincodeCount=" + this.maxPincodeCount + ", counts=" + this.counts + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every enum and pincode field must be set before writing, since each is dereferenced for
        // intVal; a model built with the empty constructor throws here.
        dest.writeString(this.data);
        dest.writeInt(this.lockOperationMode.intVal);
        dest.writeInt(this.lockHandleMode.intVal);
        dest.writeInt(this.lockHandleSupport.intVal);
        dest.writeInt(this.lockHandleSoftMode.intVal);
        dest.writeInt(this.autoCloseMode.intVal);
        dest.writeInt(this.autoCloseSupport.intVal);
        dest.writeInt(this.autoCloseSoftMode.intVal);
        dest.writeInt(this.volumeLevel.intVal);
        dest.writeInt(this.currentLanguage.intVal);
        dest.writeInt(this.minPincodeCount.intVal);
        dest.writeInt(this.maxPincodeCount.intVal);
    }
}
