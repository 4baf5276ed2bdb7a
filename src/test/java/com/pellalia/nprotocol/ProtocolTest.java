/*
 * Builds protocol values with the nprotocol helpers and reads them back with their counterparts,
 * so each encode path is checked against its decoder and against literal hex. Frames are sent
 * through one or two encryption levels and parsed again; counter encoding, settings, occupied-slot
 * bitmaps and advertising UUIDs are traced with worked bytes. Robolectric is needed for Parcel in
 * the frame printing test.
 */
package com.pellalia.nprotocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/**
 * The frames, keys and layouts the app and the lock exchange.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /**
     * Thirty hex digits, but only the first 24 (three 4-byte counters) are used to make the
     * counter key.
     */
    private static final String COUNTERS = "0A0B0C0D112233445566778899AABB";

    @Test
    public void phoneFrameParsesBackThroughBothEncryptionLevels() {
        FrameModel sent = FrameModel.makeSmartPhoneEventFrameWithEvent(Events._B2_SUB_GET_SETTINGS, Sources._A0_SOURCE_SMARTPHONE_EVENT, 4, "01FF");
        assertEquals("74A00503B201FF00", sent.toString().toUpperCase());

        // Level 1 uses no key; level 2 re-encrypts the result with a key derived from the
        // counters, and FrameModel given that same key undoes both.
        String level1 = EncryptionUtil.encryptNotificationString(sent.toString(), null);
        HexInt counterKey = EncryptionUtil.generateKeyHexFromCounter(COUNTERS.substring(0, 24));
        String level2 = EncryptionUtil.encryptAllNotificationString(level1, counterKey);

        FrameModel received = new FrameModel(level2, counterKey);
        assertEquals(Events._B2_SUB_GET_SETTINGS, received.event);
        assertEquals(Sources._A0_SOURCE_SMARTPHONE_EVENT, received.source);
        assertEquals(5, received.count.intVal);
        assertEquals(2, received.length.intVal);
        assertEquals("01FF", received.data.stringVal.toUpperCase());

        // The first frame of a link is encrypted once and read without a counter key.
        FrameModel first = new FrameModel(EncryptionUtil.encryptNotificationString(
                FrameModel.makeSmartPhoneEventFrameWithEvent(Events._10_LOCK_OPERATION, Sources._A0_SOURCE_SMARTPHONE_EVENT, 0, "00").toString(), null), null);
        assertEquals(Events._10_LOCK_OPERATION, first.event);
        assertEquals("00", first.data.stringVal);
    }

    @Test
    public void framesDescribeThemselvesHoweverTheyWereMade() {
        FrameModel built = FrameModel.makeSmartPhoneEventFrameWithEvent(Events._10_LOCK_OPERATION, Sources._A0_SOURCE_SMARTPHONE_EVENT, 0, "00");
        // Both a built frame and one rebuilt from a Parcel must print the same invalidType ending.
        assertTrue(built.printModel().endsWith(", invalidType=NON]"));
        Parcel parcel = Parcel.obtain();
        built.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what was written.
        parcel.setDataPosition(0);
        assertTrue(FrameModel.CREATOR.createFromParcel(parcel).printModel().endsWith(", invalidType=NON]"));
    }

    @Test
    public void aOneByteAlarmKeepsItsExtraDataOnlyUntilTheNextLookup() {
        // A lookup of "19" alone must not keep the "01" left by the earlier "1901" lookup, for
        // both String and HexString arguments.
        assertEquals("01", AlarmEnums.getAlarmType("1901").getExtraData().stringVal);
        assertNull(AlarmEnums.getAlarmType("19").getExtraData());
        assertEquals("02", AlarmEnums.getAlarmType(new HexString("1902")).getExtraData().stringVal);
        assertNull(AlarmEnums.getAlarmType(new HexString("19")).getExtraData());
    }

    @Test
    public void counterDataIsEncodedWithTheKeysByteByByteModulo256() {
        String counters = "FF0102030405060708090A0B";
        // Only the first six key bytes take part. The first counter byte 0xFF plus key 1 (0x02)
        // makes 0x101, kept as 0x01; the last, 0x0B plus key 6 (0x50), makes 0x5B.
        String keys = "0210203040506070";
        // bytes take keys 1,2,3,4, 5,3,6,4, 3,2,1,6 in turn
        assertEquals("0111223344" + "2556" + "3728190C5B", EncryptionUtil.encodeCounterData(counters, keys).toUpperCase());

        // Registration picks two of the three counters by the frame key modulo 9: 0x0B % 9 = 2.
        String c = "111111112222222233333333";
        // Remainder 2 gives counter 2 followed by counter 1, each 8 hex digits.
        assertEquals("2222222211111111", EncryptionUtil.generateCounterKeys(c, "0B"));
        // Registration encoding is plain encodeCounterData whose keys are the first twelve hex
        // digits of that pair, six key bytes.
        assertEquals(EncryptionUtil.encodeCounterData(c, "222222221111"), EncryptionUtil.encodeCounterDataForRegistration(c, "0B"));
    }

    @Test
    public void settingsAreReadFromTheirFields() {
        // advance mode, volume 02, credentials pincode+finger (05), English, English+Korean,
        // codes of 4 to 10 digits, then 3 pincodes and 2 fingerprints
        SettingsModel settings = SettingsModel.initSettingsFromStringData("01" + "02" + "05" + "02" + "0003" + "04" + "0A" + "03" + "02");
        assertEquals(SettingsModel.LOCK_OPERATION_MODE.LOCK_OPERATION_ADVANCE, settings.lockOperationMode);
        assertEquals(SettingsModel.LANGUAGES.ENGLISH, settings.currentLanguage);
        assertTrue(settings.languagesSupported.english);
        // "0003" has its two low bits set, read as English and Korean, with Chinese clear.
        assertTrue(settings.languagesSupported.korean);
        assertFalse(settings.languagesSupported.chinese);
        assertTrue(settings.credentialSupportType.pincode);
        assertTrue(settings.credentialSupportType.finger);
        assertFalse(settings.credentialSupportType.card);
        // The one-byte fields "04" and "0A" read as 4 and 10.
        assertEquals(4, settings.minPincodeCount.intVal);
        assertEquals(10, settings.maxPincodeCount.intVal);
        assertEquals(Integer.valueOf(3), settings.counts.get(0));
        assertEquals(Integer.valueOf(2), settings.counts.get(2));
    }

    @Test
    public void occupiedSlotsReadTheBitmapFromSlotZeroUp() {
        // Type 01, 0x40 = 64 slots, then the bitmap: bit i of the number marks slot i, so 0x05
        // sets slots 0 and 2 and the leading 0x80 sets slot 63.
        OccupiedSlots slots = OccupiedSlots.initWithData("01" + "40" + "8000000000000005", SettingsModel.LOCK_OPERATION_MODE.LOCK_OPERATION_NORMAL);
        assertEquals(NProtocolEnums.CredentialsType._01_CREDENTIAL_CARD, slots.type);
        assertEquals(64, slots.slots.size());
        assertEquals("1", slots.slots.get(0));
        assertEquals("0", slots.slots.get(1));
        assertEquals("1", slots.slots.get(2));
        assertEquals("1", slots.slots.get(63));

        // Ten slots from 0x0201: bits 0 and 9 are set, so slots 0 and 9 are "1" and slot 8 is "0".
        OccupiedSlots few = OccupiedSlots.initWithData("00" + "0A" + "0201", SettingsModel.LOCK_OPERATION_MODE.LOCK_OPERATION_NORMAL);
        assertEquals(10, few.slots.size());
        assertEquals("1", few.slots.get(0));
        assertEquals("1", few.slots.get(9));
        assertEquals("0", few.slots.get(8));
    }

    @Test
    public void advertisingUuidCarriesTheLockAddressAndMode() {
        String uuid = AdvertisingData.makeAvtServiceUUID("A1B2C3D4E5F6", AdvertisingData.PhoneAvtMode._02_PACK_REG_AVTMODE);
        // The UUID round trip prints lower-case hex, hence the upper-casing below.
        AdvertisingData data = AdvertisingData.getAdvertisingData(UUID.fromString(uuid).toString(), "iRe_PK");
        assertEquals("A1B2C3D4E5F6", data.bdAddress.toUpperCase());
        assertEquals(AdvertisingData.PhoneAvtMode._02_PACK_REG_AVTMODE, data.mode);
        assertEquals(AdvertisingData.AvtSource._01_PHONE, data.source);
        assertFalse(data.lockOpened);

        // Passed to getAdvertisingData as made, without the UUID round trip, and must still give
        // normal mode.
        String normal = AdvertisingData.makeAvtServiceUUID("A1B2C3D4E5F6", AdvertisingData.PhoneAvtMode._00_NORMAL_AVTMODE);
        assertEquals(AdvertisingData.PhoneAvtMode._00_NORMAL_AVTMODE, AdvertisingData.getAdvertisingData(normal, "iRe_PK").mode);
    }

    @Test
    public void textGoesToHexOfItsAsciiAndBack() {
        // Each character becomes its ASCII byte: '1' is 0x31.
        assertEquals("31323334", CommonUtils.hexStringFromNormalString("1234"));
        assertEquals("1234", CommonUtils.hexStrToString("31323334"));
        assertEquals("00000101", CommonUtils.getBinaryForStringData("05", 8));
        // Each byte is padded to eight binary digits, so two bytes fill the width of 16.
        assertEquals("0000000100000001", CommonUtils.getBinaryForStringData("0101", 16));
    }
}
