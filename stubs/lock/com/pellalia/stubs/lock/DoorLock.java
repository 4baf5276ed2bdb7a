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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
			if (expectedAuthentication != null && expectedAuthentication.equalsIgnoreCase(data)) {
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
			send(Events._10_LOCK_OPERATION, Sources._B1_SOURCE_MODULE_ACK, "00");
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
		send(Events._30_ALARM_REPORT, Sources._B0_SOURCE_MODULE_EVENT, code);
		if (code.startsWith("19")) {
			// After a remote unlock the lock names the phones that hold its Bluetooth keys.
			for (Map.Entry<String, Phone> held : phones.entrySet()) {
				send(Events._BC_SUB_MODULE_DELETE_PUSH, Sources._B0_SOURCE_MODULE_EVENT, hex(held.getValue().keyIndex) + "0000" + held.getKey());
			}
		}
	}

	private void notifyApp(String hex) {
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
