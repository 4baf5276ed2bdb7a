/*
 * Holds one protocol frame as hex fields (event, source, count, length, data, key) and moves it
 * between forms: it parses decrypted hex text, builds outgoing frames, renders frames back to hex
 * text or bytes, and passes them across Android Parcels. Both parsing and building hide sub-events
 * behind wrapper event 74. On output the sub-event code becomes the first data byte, and on input
 * it is pulled back out and becomes the event. The hex renderings concatenate fields in the same
 * header order the parser reads them.
 */
package com.pellalia.nprotocol;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Suppresses the Android lint DefaultLocale warning raised by the locale-less toUpperCase calls
 * below.
 */
@SuppressLint("DefaultLocale")
public class FrameModel implements Parcelable {

    public HexString data;
    public Events event;
    public Sources source;
    public HexInt count;
    /**
     * Data length in bytes as the frame states it; the parser lowers it by one for wrapped
     * sub-event frames.
     */
    public HexInt length;
    /**
     * Last byte of the frame: parsed from the final two hex chars, and set to 0 in frames built by
     * makeSmartPhoneEventFrameWithEvent.
     */
    public HexInt frameKey;

    /**
     * Reason a frame was judged invalid; every constructor here leaves it at NON.
     */
    public enum InvalidType {
        COUNTER,
        CHECKSUM,
        DATALENGHT,
        EVENT,
        SOURCE,
        NON
    }

    public InvalidType invalidType = InvalidType.NON;

    public FrameModel() {

    }

    /**
     * Data and checksum are upper-cased to match the upper-case hex the parser produces; checkSum
     * must parse as hex, or HexInt throws NumberFormatException.
     */
    public FrameModel(Events event, Sources source, int count, int length, String data, String checkSum) {
        this.event = event;
        this.source = source;
        this.count = new HexInt(count);
        this.length = new HexInt(length);
        this.data = new HexString(data.toUpperCase());
        this.frameKey = new HexInt(checkSum.toUpperCase());
        this.invalidType = InvalidType.NON;
    }

    /**
     * Stores the given objects as they are, without upper-casing them.
     */
    public FrameModel(Events event, Sources source, HexInt count, HexInt length, HexString data, HexInt checkSum) {
        this.event = event;
        this.source = source;
        this.count = count;
        this.length = length;
        this.data = data;
        this.frameKey = checkSum;
        this.invalidType = InvalidType.NON;
    }

    public FrameModel(String encryptedData, HexInt frameCount) {

        invalidType = InvalidType.NON;

        String frameStringPlainData;

        // With no frame counter the text is decrypted once; with one, it is decrypted with the
        // counter and that output is decrypted again without it.
        if (frameCount == null) {
            frameStringPlainData = EncryptionUtil.decryptNotificationString(encryptedData, null);
        } else {
            String frameStringEncryptedData = EncryptionUtil.decryptNotificationString(encryptedData, frameCount);
            frameStringPlainData = EncryptionUtil.decryptNotificationString(frameStringEncryptedData, null);

        }
        // Read position in hex chars; each header field is two chars (one byte), so the plaintext
        // needs at least the 8-char header plus the 2-char key.
        int patator = 0;

        int frameStringLength = frameStringPlainData.length();

        event = Events.getEventType(frameStringPlainData.substring(patator, patator + 2).toUpperCase());
        patator += 2;
        source = Sources.getSourceType(frameStringPlainData.substring(patator, patator + 2).toUpperCase());
        patator += 2;
        count = new HexInt(frameStringPlainData.substring(patator, patator + 2).toUpperCase());
        patator += 2;
        length = new HexInt(frameStringPlainData.substring(patator, patator + 2).toUpperCase());
        patator += 2;
        // The key is always the final two chars, wherever the data ends; this is why data later
        // drops its last two chars.
        frameKey = new HexInt(frameStringPlainData.substring(frameStringLength - 2).toUpperCase());

        // E.g. "74" + source + "0703" + "B2" + "0102" + "5A" gives event _B2_SUB_GET_SETTINGS,
        // data "0102", length 02 and key 5A.
        if (event == Events._74_IREVO_EVENT) {
            // The sub event follows the header and is the real event of the frame
            String subEvent = frameStringPlainData.substring(patator, patator + 2).toUpperCase();
            event = Events.getEventType(subEvent);

            patator += 2;
            // Only the key is left after the header, so the frame carries no data.
            if (patator + 2 == frameStringPlainData.length()) {
                data = new HexString("");
            } else {
                String hex = frameStringPlainData.substring(patator);
                hex = hex.substring(0, hex.length()-2);

                data = new HexString(hex);
            }

            // The stated length counted the sub-event byte, which is no longer part of data, so 03
            // becomes 02.
            length = new HexInt(length.intVal - 1);

        } else {
            // E.g. "1B" + source + "0502" + "ABCD" + "7F" gives count 05, length 02, data "ABCD"
            // and key 7F.
            if (patator + 2 == frameStringPlainData.length()) {
                data = new HexString("");
            } else {
                String hex = frameStringPlainData.substring(patator);
                hex = hex.substring(0, hex.length()-2);
                data = new HexString(hex);
            }
        }
    }

    /**
     * Wire order is event, source, count, length, data, key, each as its hex text; Events.toString
     * gives the event code.
     */
    public String toString() {
        StringBuilder bulder = new StringBuilder("");
        bulder.append(this.event);
        bulder.append(this.source);
        bulder.append(this.count);
        bulder.append(this.length);
        bulder.append(this.data);
        bulder.append(this.frameKey);
        return bulder.toString();
    }

    /**
     * Like getString, but data's text is turned into bytes with the platform default charset and
     * hex-encoded by CommonUtils.asHex; no key is appended.
     */
    public String toStringForStringData() {
        StringBuilder bulder = new StringBuilder("");
        bulder.append(this.event);
        bulder.append(this.source);
        bulder.append(this.count);
        bulder.append(this.length);
        bulder.append(CommonUtils.asHex(this.data.toString().getBytes()));
        return bulder.toString();
    }

    /**
     * Same rendering as toStringForStringData, with the key appended.
     */
    public String getStringForASCIIData() {
        StringBuilder bulder = new StringBuilder("");
        bulder.append(this.event);
        bulder.append(this.source);
        bulder.append(this.count);
        bulder.append(this.length);
        bulder.append(CommonUtils.asHex(this.data.toString().getBytes()));
        bulder.append(this.frameKey);
        return bulder.toString();
    }

    /**
     * Header and data without the key.
     */
    public String getString() {
        StringBuilder bulder = new StringBuilder("");
        bulder.append(this.event);
        bulder.append(this.source);
        bulder.append(this.count);
        bulder.append(this.length);
        bulder.append(this.data);
        return bulder.toString();
    }

    /**
     * Readable dump that uses constant names instead of hex codes.
     */
    public String printModel() {
        StringBuilder bulder = new StringBuilder("FrameModel ");
        bulder.append("[event=");
        bulder.append(this.event.name());
        bulder.append(", source=");
        bulder.append(this.source.name());
        bulder.append(", count=");
        bulder.append(this.count);
        bulder.append(", length=");
        bulder.append(this.length);
        bulder.append(", data=");
        bulder.append(this.data);
        bulder.append(", checksum=");
        bulder.append(this.frameKey);
        bulder.append(", invalidType=");
        bulder.append(this.invalidType.name());
        bulder.append("]");
        return bulder.toString();
    }

    /**
     * Decodes the toString rendering two hex chars at a time, e.g. "1A" gives (1<<4)+10 = 26; data
     * needs an even number of chars for the pairs to line up.
     */
    public byte[] toByteArray() {
        int len = this.toString().length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(this.toString().charAt(i), 16) << 4) + Character.digit(this.toString().charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Builds an outgoing frame. Sub-events listed below are wrapped under event 74 with their code
     * prefixed to the data, while any other event, including _01_SUB_START_SCAN, is sent as given.
     */
    public static FrameModel makeSmartPhoneEventFrameWithEvent(Events eventType, Sources sourceType, int count, String value) {
        FrameModel frameModel = new FrameModel();

        switch (eventType) {
            case _70_SUB_CONNECTION_EVENT:
            case _71_SUB_PROVISION_COMPLETE:
            case _72_SUB_AUTHENTICATION_EVENT:
            case _73_SUB_PROVISION_EVENT:
            case _76_SUB_OPERATION_MODE_EVENT:
            case _B1_SUB_CREDENTIAL_LIST:
            case _B2_SUB_GET_SETTINGS:
            case _B3_SUB_VERIFY_MASTER_PINCODE:
            case _B4_SUB_CHANGE_TO_REG_MODE:
            case _B5_SUB_STAY_CONNECT:
            case _B6_SUB_GET_TRACE_RECORDS:
            case _B7_SUB_LOCKOUT_ALL:
            case _B8_SUB_DISCONNECT:
            case _B9_SUB_HOLD_UI:
            case _BA_SUB_MODULE_VERSION:
            case _BB_SUB_PHONE_BDADDR:
            case _BC_SUB_MODULE_DELETE_PUSH:
            case _BD_SUB_MODULE_IDENTITY_EVENT:
            case _BE_SUB_MODULE_OTA_EVENT:
            case _A1_SUB_APNAME_EVENT:
            case _A2_SUB_APKEY_EVENT:
            case _C1_HOLD_UI_SUB_EVENT:
            case _C2_ENTERING_REG_MODE_SUB_EVENT:
            case _C3_LONG_CONNECTION_SUB_EVENT:
                // E.g. _B2_SUB_GET_SETTINGS with value "0102" becomes event 74 with data "B20102"
                // and length 3.
                frameModel.event = Events._74_IREVO_EVENT;
                if (value != null && value.length() != 0) {
                    value = eventType.toString() + value;
                } else {
                    value = eventType.toString();
                }
                break;

            default:
                frameModel.event = eventType;
                break;
        }

        // An undefined source is replaced by the smartphone ack source.
        if (sourceType == Sources._FF_SOURCE_UNDEFINE) {
            frameModel.source = Sources._A1_SOURCE_SMARTPHONE_ACK;
        } else {
            frameModel.source = sourceType;
        }

        // The frame count is one above the given count; inputs up to 254 keep a two-char field,
        // while 255 gives "0100".
        frameModel.count = new HexInt(count + 1);

        if (value == null || value.length() == 0) {
            frameModel.length = new HexInt("00");
            frameModel.data = new HexString("");
        } else {
            frameModel.data = new HexString(value);
            // Length is in bytes, two hex chars each.
            frameModel.length = new HexInt(value.length() / 2);
        }
        frameModel.frameKey = new HexInt(0);

        return frameModel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the reading order in the Parcel constructor.
        dest.writeString(this.event.toString());
        dest.writeString(this.source.toString());
        dest.writeInt(this.count.intVal);
        dest.writeInt(this.length.intVal);
        dest.writeString(this.data.stringVal);
        dest.writeInt(this.frameKey.intVal);
    }

    /**
     * invalidType is not written to the parcel, so it reads back as NON.
     */
    private FrameModel(Parcel in) {
        // Rebuilds from the hex codes; an unknown event code comes back as _FF_EVENT_UNDEFINE, and
        // the ints get padded hex text again via initHexIntFromInt.
        this.event = Events.getEventType(in.readString());
        this.source = Sources.getSourceType(in.readString());
        this.count = HexInt.initHexIntFromInt(in.readInt());
        this.length = HexInt.initHexIntFromInt(in.readInt());
        this.data = new HexString(in.readString());
        this.frameKey = HexInt.initHexIntFromInt(in.readInt());
    }

    /**
     * Parcelable requires this factory for Android to rebuild frames from a Parcel.
     */
    public static final Creator<FrameModel> CREATOR = new Creator<FrameModel>() {
        @Override
        public FrameModel createFromParcel(Parcel source) {
            return new FrameModel(source);
        }

        @Override
        public FrameModel[] newArray(int size) {
            return new FrameModel[size];
        }
    };
}
