package com.pellalia.blen.le;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The link used while registering a lock: the same as BluetoothLeService, broadcasting under
 * com.pellalia.bluetoothkey.reg. instead.
 */
public class BluetoothLeServiceReg extends BluetoothLeService {

	/**
	 * A binder of its own, so getService returns this type without a cast.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeServiceReg getService() {
			return BluetoothLeServiceReg.this;
		}
	}

	@Override
	protected String getPrefix() {
		// The trailing dot keeps the action names as prefix plus name.
		return "com.pellalia.bluetoothkey.reg.";
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}
}
