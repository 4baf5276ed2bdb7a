package com.pellalia.nprotocol;

import java.util.HashMap;
import java.util.Map;

/**
 * 알람의 종류들..
 * 1byte + 1byte의 형태로 구성된 알람과 같이 1byte(Hex String)로 구성된 알람도 같이 다룬다.
 */
public enum AlarmEnums {

    //Master Code Change
    _7000_MASTER_CODE_CHANGE(new HexInt(0x7000)),

    //Master Code Change over RF
    /**
     * Connection으로 변경(Authorize Change) 하는 것과 다름
     */
    _70FB_MASTER_CODE_CHANGE_OVER_RF(new HexInt(0x70FB)),

    //Tamper Alarm
    _A101_TAMPER_ALARM_KEYPAD_EXCEED_CODE_ENTRY_LIMIT(new HexInt(0xA101)),
    /**
     * Within a group, constants share a leading byte and differ only in the second byte.
     */
    _A102_TAMPER_ALARM_FRONT_ESCUTCHEON_REMOVE_FROM_MAIN(new HexInt(0xA102)),
    /**
     * Intrution detection 추가
     */
    _A103_TAMPER_ALARM_INTRUSION_ALARM(new HexInt(0xA103)),
    /**
     * _A104,_A105 만 지원 함.. 다른건 지원한다고 나와 있지만 아닌듯...
     * High temperature alarm
     * Alarm condition:  >120°C
     * Restore condition:  <70°C
     */
    _A104_TAMPER_ALARM_HIGH_TEMMPERATURE_ALARM(new HexInt(0xA104)),
    /**
     * Wi-Fi or Cellular Bridge Only:  Alert Force Open - Latch bolt forced or opened by physical effort while door locked
     * : 주로 deadBolt이 LOCKED 되었을때 강제로 이것이 발생하면 보내 진다고 함..
     */
    _A105_TAMPER_ALARM_ALERT_FORCE_OPEN(new HexInt(0xA105)),
    /**
     * 이 알람이 어떤 경우에 발생하는지 확인이 필요...
     * 10번 시도시에 발생하는 걸로 되어 있는데...
     */
    _A106_TAMPER_ALARM_ALERT_CHILD_SECURITY(new HexInt(0xA106)),

    /**
     * away alarm status 이라고 하는데 이것이 중요할 수도 있을 거 같다..
     * 이 상태 일 때는 BLE가 끊어지는 정의된 50us 보다 count가 적게 들어가는 걸 지원해야
     * 안끊어 질 것 같습니다..
     */
    _A107_TAMPER_ALARM_ALERT_AWAY_ALARM_MODE(new HexInt(0xA107)),
    /**
     * Manual Unlock - cylinder, turnpiece, or handle
     */
    _1601_MANUAL_UNLOCK_CYLINDER_INTHUMBTURN_HANDLE(new HexInt(0x1601)),
    /**
     * Window sensor만 달렸을 때 Inside button으로 dead bold가 unlock 되면서 발생 함
     */
    _1602_MANUAL_UNLOCK_INSIDE_BUTTON(new HexInt(0x1602)),


    /**
     * KEYPAD로 LOCK 버튼을 이용해서 LOCKING을 할 경우 ALARM
     * 버튼을 리드하면서 DEADBOLT가 LCOKING 된 이후 Alarm 생성 됨
     */
    _12_KEYPAD_LOCK(new HexInt(0x12)),
    _13_KEYPAD_UNLOCK(new HexInt(0x13)),

    //Manual_Lock ( Event Code - 0x15xx )
    /**
     * cylinder, turnpiece, or handle
     */
    _1501_MANUAL_LOCK_CYLINDER_INTHUMBTURN_HANDLE(new HexInt(0x1501)),
    _1502_MANUAL_LOCK_TOUCH_FUNCTION(new HexInt(0x1502)),
    _1503_MANUAL_LOCK_INSIDE_BUTTON(new HexInt(0x1503)),


    /**
     * The value is the 1-byte code 0x18 even though the name says 1801, so a "1801" input is found
     * through the 1-byte fallback, with "01" kept as extra data.
     */
    _1801_RF_LOCK(new HexInt(0x18)),
    /**
     * This is the same 1-byte pattern as _1801_RF_LOCK: "19" is the key.
     */
    _1901_RF_UNLOCK(new HexInt(0x19)),

    //Deadbolt Jam Locking / Unlocking - Event Code 0x0900 ~ 0x0901
    _0900_ALARM_DEADBOLD_JAM_LOCKING(new HexInt(0x0900)),
    _0901_ALARM_DEADBOLD_JAM_UNLOCKING(new HexInt(0x0901)),

    _3000_LOCK_RESET_TO_FACTORY_DEFAULT(new HexInt(0x3000)),
    _3001_LOCK_RESET_OVER_RF(new HexInt(0x3001)),

    _26_NON_USER_ACCESS(new HexInt(0x26)),

    _A701_ALARM_LOW_BATTERY(new HexInt(0xA701)),

    _8100_RIGH_HANDED_INSTALL(new HexInt(0x8100)),
    _8101_LEFT_HANDED_INSTALL(new HexInt(0x8101)),

    /**
     * Auto Lock으로 lock된 후 발생하는 Alarm
     * 해당 Auto Lock의 설정 시간은 User Setting에 나와 있음
     */
    _1B01_AUTO_LOCK_LOCKED(new HexInt(0x1B01)),
    /**
     * Alarm 코드
     * 1행 1열: 0111 0001
     * Duplicate Data Error
     * 예를 들어 Master code를 연이어서 삭제하면 Master code가 이미 삭제된 데이터이므로 한번 더 삭제 요청을 하면 Duplicate data
     * Change Master Code를 하여도 이전과 같은 Master Code가 Duplicate data error가 발생 함
     */
    _71_DUPLICATE_DATA_ERROR(new HexInt(0x71)),

    _8201_POWER_RFM_RESTORED_FROM_RF(new HexInt(0x8201)),

    /**
     * DPS magnet에 의한 open될 경우 해당 알람 생성
     */
    _9A00_PERMANENT_UNLOCK(new HexInt(0x9A00)),
    /**
     * CLEAR UNLOCKED하게 한 경에 해당 알람 발생 함
     */
    _9AFF_PERMANENT_LOCK(new HexInt(0x9AFF)),

    _9B00_INNER_FORCE_LOCK_ENABLED(new HexInt(0x9B00)),

    _9B01_INNER_FORCE_LOCK_DISABLED(new HexInt(0x9B01)),

    /**
     * Inner Force Lock이 Enabled 된 후 Open 알람이 발생하게 되면 Lock 시도 시 lock fail 알람을 발생함
     */
    _9C01_LOCK_FAIL_BECAUSE_INNER_FORCE_LOCK_ENABLED(new HexInt(0x9C01)),
    /**
     * Inner Force Lock이 Enabled 된 후 Open 알람이 발생하게 되면 Unlock 시도 시 unlock fail 알람을 발생함
     */
    _9C02_UNLOCK_FAIL_BECAUSE_INNER_FORCE_LOCK_ENABLED(new HexInt(0x9C02)),

    //정의되지 않은 알람
    _ALARM_UNDEFINE(new HexInt(9999));


    //alarm값과 HexInt
    public HexString value;

    /**
     * This field lives on a shared enum constant, so each fallback lookup overwrites it for every
     * holder of that constant; an exact-key match clears it.
     */
    private HexString extraData;

    /**
     * Keys are the alarm's hex strings as produced by toString(); two constants with the same
     * value would leave only the later one in the map.
     */
    private static final Map<String, AlarmEnums> lookup
            = new HashMap<String, AlarmEnums>();

    AlarmEnums(HexString value) {
        this.value = value;
    }

    AlarmEnums(HexInt hexInt) {
        this.value = new HexString(hexInt.hexVal);
    }

    public String toString() {
        return this.value.stringVal;
    }


    public HexString getExtraData() {
        return this.extraData;
    }

    public void setExtraData(HexString data) {
        this.extraData = data;
    }

    static {
        for (AlarmEnums s : values()) {
            // The keys come from toString(), so lookups only succeed when the input hex uses the
            // same formatting (case and width) as HexString.
            lookup.put(s.toString(), s);
        }
    }

    /**
     * Data(Hexa String)로 해당 스트링을 만들어서 AlarmEnums 만드는데.. 이 데이터를 확인하다가
     * 해당 데이터가 종료로 2byte 단위가 아닌 3byte 가 넘어오는 경우가 있다
     */
    public static AlarmEnums getAlarmType(HexString data) {

        AlarmEnums alarm;
        // An exact match is tried first, so a 2-byte code like "A101" is not split into "A1" plus
        // extra data.
        if (lookup.containsKey(data.stringVal)) {

            alarm = lookup.get(data.stringVal);
            alarm.setExtraData(null);
        } else {

            //1byte 알람과 2byte만 가져와서 다시 체크
            HexString _1byteData = new HexString(data.toString().substring(0, 2));

            if (lookup.containsKey(_1byteData.stringVal)) {

                alarm = lookup.get(_1byteData.stringVal);
                alarm.setExtraData(new HexString(data.toString().substring(2)));
            } else {
                // Unknown codes map to the shared undefined constant, and no extra data is set.
                alarm = _ALARM_UNDEFINE;
            }

        }
        return alarm;
    }

    /**
     * This overload has the same lookup order as the HexString overload, but it uses the raw
     * string.
     */
    public static AlarmEnums getAlarmType(String data) {

        AlarmEnums alarm;
        if (lookup.containsKey(data)) {

            alarm = lookup.get(data);
            alarm.setExtraData(null);
        } else {

            //1byte 알람과 2byte만 가져와서 다시 체크
            HexString _1byteData = new HexString(data.substring(0, 2));

            if (lookup.containsKey(_1byteData.stringVal)) {

                alarm = lookup.get(_1byteData.stringVal);
                alarm.setExtraData(new HexString(data.substring(2)));
            } else {
                alarm = _ALARM_UNDEFINE;
            }

        }
        return alarm;
    }


}
