/*
 * A bound service: clients reach it through LocalBinder, call initialize, then connect with a lock
 * address. The GATT callback turns connection, discovery, notification, write, descriptor and RSSI
 * events into broadcasts whose action is getPrefix plus an event name. Because of that prefix, a
 * subclass can change it to keep two links apart. Unbinding closes the link.
 */
package com.pellalia.blen.le;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.pellalia.nprotocol.CommonUtils;

import java.util.List;

/**
 * Holds the GATT link to one lock and reports what happens on it as broadcasts named
 * com.pellalia.bluetoothkey.ACTION_..., each with the lock's address in the extra "addr".
 */
public class BluetoothLeService extends Service {

	/**
	 * UUID of the standard Client Characteristic Configuration descriptor, through which a client
	 * turns a characteristic's notifications on.
	 */
	public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

	public BluetoothGatt mBluetoothGatt;

	private BluetoothAdapter mBluetoothAdapter;

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	/**
	 * Starts every action and extra this service broadcasts.
	 */
	protected String getPrefix() {
		return "com.pellalia.bluetoothkey.";
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder, and all of them point at this one service.
		return new LocalBinder();
	}

	/**
	 * The link ends with the service's last client.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Must run before connect; while there is no adapter, connect returns false.
	 */
	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager != null) {
			mBluetoothAdapter = manager.getAdapter();
		}
		return mBluetoothAdapter != null;
	}

	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// With autoConnect false this asks for a direct connection now; its results come only
		// through mGattCallback.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			// Keeps the GATT object: the disconnected state still arrives as a broadcast, and
			// close is needed to release it.
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		if (mBluetoothGatt != null) {
			// Set to null so that a later disconnect or close does nothing and
			// getSupportedGattServices returns null.
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
	}

	private void broadcast(String action, BluetoothGatt gatt, byte[] value) {
		Intent intent = new Intent(getPrefix() + action);
		intent.putExtra("addr", gatt.getDevice().getAddress());
		if (value != null) {
			// The data extra's name also carries the prefix; bytes 0x0A 0xFF arrive as "0AFF".
			intent.putExtra(getPrefix() + "EXTRA_DATA", CommonUtils.asHex(value));
		}
		sendBroadcast(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Any failed status reports a failure whatever the new state. States other than
			// connected and disconnected, such as connecting, are not reported.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				broadcast("ACTION_GATT_CONNECTION_FAIL", gatt, null);
			} else if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcast("ACTION_GATT_CONNECTED", gatt, null);
				// Discovery starts right after the connection is reported, and its end comes back
				// through onServicesDiscovered.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcast("ACTION_GATT_DISCONNECTED", gatt, null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Sent whatever the discovery status is.
			broadcast("ACTION_GATT_SERVICES_DISCOVERED", gatt, null);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Carries the notified value as hex.
			broadcast("ACTION_DATA_AVAILABLE", gatt, characteristic.getValue());
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Carries the written value whatever the write status is.
			broadcast("ACTION_WRITE_DATA", gatt, characteristic.getValue());
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			broadcast("ACTION_WRITE_DESCRIPTOR", gatt, descriptor.getValue());
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			// Only the event is broadcast; the RSSI value is not included.
			broadcast("ACTION_READ_RSSI", gatt, null);
		}
	};
}
