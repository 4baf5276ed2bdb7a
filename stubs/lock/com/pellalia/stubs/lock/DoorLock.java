/*
 * Hooks a Robolectric BluetoothDevice through its GATT connection interceptor and replaces the
 * app's GATT callback with one that forwards each callback to the app, first posting every written
 * value to the main looper for receive(). A write starting 000001 or 000002 opens a session
 * answered with an authentication event; later frames are decoded with the session's counter key
 * and handled by event. Replies go through send(), which adds the second encryption level to every
 * frame after the link's first, and are dropped while no link is connected.
 */
package com.pellalia.stubs.lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.pellalia.nprotocol.AdvertisingData;
import com.pellalia.nprotocol.CommonUtils;
import com.pellalia.nprotocol.EncryptionUtil;
import com.pellalia.nprotocol.Events;
import com.pellalia.nprotocol.FrameModel;
import com.pellalia.nprotocol.HexInt;
import com.pellalia.nprotocol.NProtocol;
import com.pellalia.nprotocol.Sources;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Stand-in for the Bluetooth door lock, a device that is not rebuilt here. Under Robolectric it
 * advertises to the app's scans, accepts the app's GATT link and answers what the app writes as
 * the app's own protocol code (FrameModel, EncryptionUtil) reads it, from the state it keeps:
 * registered phones with their key index and counter keys, the lock state and the register
 * count. Tests drive it the way a person at the door would (alarms, the master's actions).
 */
public class DoorLock {

	public static final String MODE_NORMAL = AdvertisingData.PhoneAvtMode._00_NORMAL_AVTMODE.value;
	public static final String MODE_REGISTRATION = AdvertisingData.PhoneAvtMode._02_PACK_REG_AVTMODE.value;

	private static final UUID SERVICE = UUID.fromString(NProtocol.BLE_N_SERVICE_UUID);
	private static final UUID CHARACTERISTIC = UUID.fromString(NProtocol.CHAR_FFE1);
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A phone registered to the lock. */
	public static class Phone {
		public int keyIndex;
		public String counterKeys;

		Phone(int keyIndex, String counterKeys) {
			this.keyIndex = keyIndex;
			this.counterKeys = counterKeys;
		}
	}

	public final String lockAddress;
	public final String mac;
	public String advertisingMode = MODE_NORMAL;
	public final Map<String, Phone> phones = new LinkedHashMap<String, Phone>();
	/** LockState code: "FF" locked, "00" unlocked. */
	public String lockState = "FF";
	public String masterCode = "123456";
	/** Settings: advance operation mode, auto lock, volume (0x11..0x13 settable), voice language. */
	public boolean advanced;
	public boolean autoLock;
	public int volume = 0x12;
	public int language = 2;
	/** User codes by slot: 1 user, 2 visitor, 0xF0 one-time, others in advance mode. */
	public final Map<Integer, String> userCodes = new TreeMap<Integer, String>();
	/** Card (01) and fingerprint (02) slots in use. */
	public final Map<Integer, TreeSet<Integer>> credentials = new HashMap<Integer, TreeSet<Integer>>();
	/** Trace records, each operation mode + event + two bytes + yyMMddHHmm. */
	public final List<String> traces = new ArrayList<String>();
	/** A trace record index the lock fails to send, or -1. */
	public int lostTraceIndex = -1;
	/** Whether the lock, in registration mode, hands out counter keys after connecting. */
	public boolean provisions = true;
	/** Every frame the app sent, as the lock read it. */
	public final List<FrameModel> received = new ArrayList<FrameModel>();

	private final BluetoothDevice device;
	private final BluetoothAdapter adapter;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic characteristic;

	// the link's session
	private String phone;
	private String counters;
	private boolean encryptedOnce;
	private boolean awaitingAuthentication;
	private String expectedAuthentication;
	private String newCounterKeys;
	private int count;

	public DoorLock(BluetoothAdapter adapter, String lockAddress, String mac) {
		credentials.put(1, new TreeSet<Integer>());
		credentials.put(2, new TreeSet<Integer>());
		this.adapter = adapter;
		this.lockAddress = lockAddress;
		this.mac = mac;
		device = adapter.getRemoteDevice(mac);
		shadowOf(device).setName(NProtocol.PERIPHERAL_NAME);
		shadowOf(device).setGattConnectionInterceptor(new org.robolectric.shadows.ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt newGatt) {
				accept(newGatt);
			}
		});
	}

	public Phone register(String phoneId, int keyIndex, String counterKeys) {
		Phone registered = new Phone(keyIndex, counterKeys);
		phones.put(phoneId.toUpperCase(), registered);
		return registered;
	}

	public boolean isConnected() {
		return gatt != null && shadowOf(gatt).isConnected();
	}

	/**
	 * One advertisement: each scan of the app whose filters take it gets this lock as a result.
	 */
	public void advertise() {
		ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisingBytes()), -50, System.nanoTime());
		ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
		Set<ScanCallback> heard = new HashSet<ScanCallback>();
		for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<ShadowBluetoothLeScanner.ScanParams>(scanner.getActiveScans())) {
			ScanCallback callback = scan.scanCallback();
			boolean taken = scan.scanFilters().isEmpty();
			for (ScanFilter filter : scan.scanFilters()) {
				taken |= filter.matches(result);
			}
			// A scan that already heard it, or has stopped meanwhile, gets nothing more.
			if (taken && scanner.getScanCallbacks().contains(callback) && heard.add(callback)) {
				callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
			}
		}
	}

	private byte[] advertisingBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 2, 0x01, 0x06 }, 0, 3);
		out.write(new byte[] { 4, (byte) 0xFF, (byte) (NProtocol.MANUFACTURER_ID_PACK & 0xFF), (byte) (NProtocol.MANUFACTURER_ID_PACK >> 8), 0 }, 0, 5);
		UUID uuid = UUID.fromString(AdvertisingData.makeAvtServiceUUID(lockAddress, AdvertisingData.PhoneAvtMode.getPhoneAvtMode(advertisingMode)));
		ByteBuffer uuidBytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		uuidBytes.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
		out.write(17);
		out.write(0x07);
		out.write(uuidBytes.array(), 0, 16);
		return out.toByteArray();
	}

	private void accept(BluetoothGatt newGatt) {
		gatt = newGatt;
		final ShadowBluetoothGatt shadow = shadowOf(newGatt);
		app = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
				app.onDescriptorWrite(g, descriptor, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
				final String value = CommonUtils.asHex(written.getValue());
				handler.post(new Runnable() {
					@Override
					public void run() {
						receive(value);
					}
				});
				app.onCharacteristicWrite(g, written, status);
			}
		});
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(characteristic);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(characteristic);
		phone = null;
		encryptedOnce = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				shadow.notifyConnection(mac);
			}
		});
	}

	/** The lock drops the link. */
	public void disconnect() {
		shadowOf(gatt).notifyDisconnection(mac);
	}

	private void receive(String value) {
		if (value.startsWith("000001") || value.startsWith("000002")) {
			startSession(value.substring(6), value.startsWith("000002"));
			return;
		}
		FrameModel frame = awaitingAuthentication ? new FrameModel(value, null) : new FrameModel(value, counterKey());
		received.add(frame);
		handle(frame);
	}

	private void startSession(String phoneId, boolean registering) {
		phone = phoneId.toUpperCase();
		counters = randomHex(12);
		awaitingAuthentication = true;
		if (registering && MODE_REGISTRATION.equals(advertisingMode)) {
			String sent = send(Events._72_SUB_AUTHENTICATION_EVENT, Sources._B0_SOURCE_MODULE_EVENT, counters);
			expectedAuthentication = EncryptionUtil.encodeCounterDataForRegistration(counters, new FrameModel(sent, null).frameKey.hexVal);
		} else {
			Phone known = phones.get(phone);
			send(Events._72_SUB_AUTHENTICATION_EVENT, Sources._B0_SOURCE_MODULE_EVENT, counters + hex(known == null ? 0 : known.keyIndex) + "00");
			expectedAuthentication = known == null ? null : EncryptionUtil.encodeCounterData(counters, known.counterKeys);
		}
	}

	private void handle(FrameModel frame) {
		String data = frame.data.stringVal.toUpperCase();
		switch (frame.event) {
		case _72_SUB_AUTHENTICATION_EVENT:
			awaitingAuthentication = false;
			if (frame.source == Sources._A2_SOURCE_SMARTPHONE_NACK) {
				disconnect(); // the phone turned the session down
			} else if (expectedAuthentication != null && expectedAuthentication.equalsIgnoreCase(data)) {
				send(Events._70_SUB_CONNECTION_EVENT, Sources._B0_SOURCE_MODULE_EVENT, "00" + "02" + lockAddress + hex(phones.size()) + "00");
				if (MODE_REGISTRATION.equals(advertisingMode) && provisions) {
					newCounterKeys = randomHex(6);
					send(Events._73_SUB_PROVISION_EVENT, Sources._B0_SOURCE_MODULE_EVENT, newCounterKeys + (phones.containsKey(phone) ? "000001" : "000000"));
				}
			} else {
				send(Events._70_SUB_CONNECTION_EVENT, Sources._B0_SOURCE_MODULE_EVENT, "");
			}
			break;
		case _73_SUB_PROVISION_EVENT:
			register(phone, HexInt.initHexIntFromHexString(data.substring(0, 2)).intVal, newCounterKeys);
			advertisingMode = MODE_NORMAL;
			send(Events._34_GET_TIME, Sources._B0_SOURCE_MODULE_EVENT, "");
			break;
		case _10_LOCK_OPERATION:
			lockState = data;
			trace("57", "10" + hex(phones.get(phone).keyIndex));
			send(Events._10_LOCK_OPERATION, Sources._B1_SOURCE_MODULE_ACK, "00");
			break;
		case _B3_SUB_VERIFY_MASTER_PINCODE:
			send(Events._B3_SUB_VERIFY_MASTER_PINCODE, Sources._B1_SOURCE_MODULE_ACK, data.equalsIgnoreCase(CommonUtils.hexStringFromNormalString(masterCode)) ? "00" : "01");
			break;
		case _B2_SUB_GET_SETTINGS:
			send(Events._B2_SUB_GET_SETTINGS, Sources._B1_SOURCE_MODULE_ACK, settings());
			break;
		case _18_SET_CONFIG_PARAMETERS:
			int value = HexInt.initHexIntFromHexString(data.substring(2, 4)).intVal;
			if (data.startsWith("01")) {
				volume = 0x10 + value;
			} else if (data.startsWith("02")) {
				autoLock = value == 0xFF;
			} else if (data.startsWith("05")) {
				language = value;
			}
			trace("33", data.substring(0, 4));
			send(Events._33_CONFIGURATION_REPORT, Sources._B0_SOURCE_MODULE_EVENT, data.substring(0, 4));
			break;
		case _15_GET_1_USER_CODE:
			int slot = HexInt.initHexIntFromHexString(data).intVal;
			String code = userCodes.containsKey(slot) ? CommonUtils.hexStringFromNormalString(userCodes.get(slot)) : "";
			send(Events._15_GET_1_USER_CODE, Sources._B1_SOURCE_MODULE_ACK, data + code);
			break;
		case _12_ADD_1_USER_CODE:
			userCodes.put(HexInt.initHexIntFromHexString(data.substring(0, 2)).intVal, CommonUtils.hexStrToString(data.substring(4)));
			trace("31", data.substring(0, 2) + "00");
			send(Events._31_USER_ADDED, Sources._B0_SOURCE_MODULE_EVENT, data.substring(0, 2));
			break;
		case _13_DELETE_USER_CODE:
			if (data.equals("FF")) {
				userCodes.clear();
			} else {
				userCodes.remove(HexInt.initHexIntFromHexString(data).intVal);
			}
			trace("32", data + "00");
			send(Events._32_USER_DELETED, Sources._B0_SOURCE_MODULE_EVENT, data);
			break;
		case _B1_SUB_CREDENTIAL_LIST:
			send(Events._B1_SUB_CREDENTIAL_LIST, Sources._B1_SOURCE_MODULE_ACK, slotList(HexInt.initHexIntFromHexString(data).intVal));
			break;
		case _B4_SUB_CHANGE_TO_REG_MODE:
			// type + slot + "00" waits for a credential for that slot, + "FF" stops waiting
			enrolling = data.endsWith("00") ? data.substring(0, 4) : null;
			send(Events._B4_SUB_CHANGE_TO_REG_MODE, Sources._B1_SOURCE_MODULE_ACK, "00");
			break;
		case _BC_SUB_MODULE_DELETE_PUSH:
			int keyIndex = HexInt.initHexIntFromHexString(data).intVal;
			for (Map.Entry<String, Phone> held : phones.entrySet()) {
				if (held.getValue().keyIndex == keyIndex) {
					send(Events._BC_SUB_MODULE_DELETE_PUSH, Sources._B1_SOURCE_MODULE_ACK, data + "0000" + held.getKey());
				}
			}
			break;
		case _51_DELETE_1_USER_CREDENTIAL:
			deleteCredential(HexInt.initHexIntFromHexString(data.substring(0, 2)).intVal, data.substring(2, 4));
			break;
		case _B6_SUB_GET_TRACE_RECORDS:
			if (data.equals("FFFF")) {
				traces.clear();
				send(Events._B6_SUB_GET_TRACE_RECORDS, Sources._B1_SOURCE_MODULE_ACK, "");
			} else if (traces.isEmpty()) {
				send(Events._B6_SUB_GET_TRACE_RECORDS, Sources._B1_SOURCE_MODULE_ACK, "000000" + "000000000000000000");
			}
			for (int i = 0; i < traces.size() && !data.equals("FFFF"); i++) {
				if (i != lostTraceIndex) {
					send(Events._B6_SUB_GET_TRACE_RECORDS, Sources._B1_SOURCE_MODULE_ACK, String.format("%04X%02X", traces.size(), i) + traces.get(i));
				}
			}
			break;
		case _11_GET_LOCK_STATUS:
			send(Events._11_GET_LOCK_STATUS, Sources._B1_SOURCE_MODULE_ACK, lockState);
			break;
		case _B8_SUB_DISCONNECT:
			disconnect();
			break;
		default:
			break;
		}
	}

	/**
	 * An event the lock reports by itself, such as an alarm ("30", "1901") or the time request.
	 */
	public String send(Events event, Sources source, String data) {
		FrameModel frame = FrameModel.makeSmartPhoneEventFrameWithEvent(event, source, count, data);
		count = (count + 1) % 0xFE;
		String value = EncryptionUtil.encryptNotificationString(frame.toString(), null);
		String sent = value;
		if (encryptedOnce) {
			value = EncryptionUtil.encryptAllNotificationString(value, counterKey());
		}
		encryptedOnce = true;
		notifyApp(value);
		return sent;
	}

	/**
	 * A message the lock sends unencrypted: "0000" + mode + the rest.
	 */
	public void sendPlain(String mode, String rest) {
		notifyApp("0000" + mode + rest);
	}

	public void alarm(String code) {
		if (code.matches("(13|16|19).*")) {
			lockState = "00";
		} else if (code.matches("(12|15|18|1B).*")) {
			lockState = "FF";
		}
		trace("30", code);
		send(Events._30_ALARM_REPORT, Sources._B0_SOURCE_MODULE_EVENT, code);
		if (code.startsWith("19")) {
			// After a remote unlock the lock names the phones that hold its Bluetooth keys.
			for (Map.Entry<String, Phone> held : phones.entrySet()) {
				send(Events._BC_SUB_MODULE_DELETE_PUSH, Sources._B0_SOURCE_MODULE_EVENT, hex(held.getValue().keyIndex) + "0000" + held.getKey());
			}
		}
	}

	/** The slot a credential is being registered for: type + slot, "FF" for the next free one. */
	private String enrolling;

	/**
	 * A card or fingerprint presented to the lock while it waits for one (B4): it is stored in the
	 * slot asked for and reported (52).
	 */
	public void enrol() {
		int type = HexInt.initHexIntFromHexString(enrolling.substring(0, 2)).intVal;
		int slot = HexInt.initHexIntFromHexString(enrolling.substring(2, 4)).intVal;
		TreeSet<Integer> used = credentials.get(type);
		if (slot == 0xFF) {
			slot = 1;
			while (used.contains(slot)) {
				slot++;
			}
		}
		used.add(slot);
		enrolling = null;
		trace("52", hex(type) + hex(slot));
		send(Events._52_USER_CREDENTIAL_ADDED, Sources._B0_SOURCE_MODULE_EVENT, hex(type) + hex(slot));
	}

	private void deleteCredential(int type, String slot) {
		if (type == 0x10) {
			int keyIndex = HexInt.initHexIntFromHexString(slot).intVal;
			for (Map.Entry<String, Phone> held : new ArrayList<Map.Entry<String, Phone>>(phones.entrySet())) {
				if (held.getValue().keyIndex == keyIndex) {
					if (held.getKey().equals(phone)) {
						send(Events._51_DELETE_1_USER_CREDENTIAL, Sources._B2_SOURCE_MODULE_NACK, "");
						return;
					}
					phones.remove(held.getKey());
				}
			}
		} else if (slot.equals("FF")) {
			credentials.get(type).clear();
		} else {
			credentials.get(type).remove(HexInt.initHexIntFromHexString(slot).intVal);
		}
		trace("53", hex(type) + slot);
		send(Events._53_USER_CREDENTIAL_DELETED, Sources._B0_SOURCE_MODULE_EVENT, hex(type) + slot);
	}

	/** SettingsModel's layout, read from the lock's state. */
	private String settings() {
		int options = (advanced ? 0x01 : 0) | (autoLock ? 0x04 : 0) | 0x20 | 0x40;
		int userCount = 0;
		for (int slot : userCodes.keySet()) {
			userCount += slot < 0xF0 ? 1 : 0;
		}
		return hex(options) + hex(volume) + "07" + hex(language) + "0007" + "04" + "0C"
				+ hex(userCount) + hex(credentials.get(1).size()) + hex(credentials.get(2).size());
	}

	/** OccupiedSlots' layout: type, slot count, then one bit a slot from slot 1 up. */
	private String slotList(int type) {
		long bits = 0;
		int slots = type == 0x10 ? 10 : 20;
		if (type == 0x10) {
			for (Phone held : phones.values()) {
				bits |= 1L << (held.keyIndex - 1);
			}
		} else if (type == 0) {
			for (int slot : userCodes.keySet()) {
				bits |= slot < 0xF0 ? 1L << (slot - 1) : 0;
			}
		} else {
			for (int slot : credentials.get(type)) {
				bits |= 1L << (slot - 1);
			}
		}
		return hex(type) + hex(slots) + String.format("%06X", bits);
	}

	private void trace(String event, String twoBytes) {
		traces.add((advanced ? "AA" : "BB") + event + twoBytes + new SimpleDateFormat("yyMMddHHmm").format(new Date()));
	}

	private void notifyApp(String hex) {
		if (!isConnected()) {
			return; // nobody to tell: the lock only keeps its trace record
		}
		characteristic.setValue(CommonUtils.hexStringToByteArray(hex));
		app.onCharacteristicChanged(gatt, characteristic);
	}

	private HexInt counterKey() {
		return EncryptionUtil.generateKeyHexFromCounter(counters);
	}

	private static String hex(int value) {
		return String.format("%02X", value);
	}

	private static String randomHex(int bytes) {
		byte[] random = new byte[bytes];
		RANDOM.nextBytes(random);
		return CommonUtils.asHex(random);
	}
}
