/*
 * Runs the last registration step between the phone and a BLE lock module, then saves the
 * resulting key record in the local database. The hosting activity sets regMain and calls
 * setupBluetooth, which binds the registration GATT service and registers for its broadcasts. Once
 * the service connects, a scan looks for a peripheral advertising registration mode and connects
 * to it, arming a 60-second abort timer. After service discovery, notifications are enabled on
 * FFE1, and the descriptor-write confirmation triggers the opening write of the phone address.
 * Incoming frames then drive handleData through the authentication (72), connection (70),
 * provision (73) and time (34) events. These events share counterData, firstEvent and
 * connectionModel, so 72 must arrive before any level-2 reply and 70 before 73.
 */
package com.pellalia.blen.activities.reg;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pellalia.blen.R;
import com.pellalia.blen.database.DatabaseHelper;
import com.pellalia.blen.database.KeyModel;
import com.pellalia.blen.le.BluetoothLeServiceReg;
import com.pellalia.blen.utils.DialogManager;
import com.pellalia.blen.utils.ILog;
import com.pellalia.blen.utils.SDData;
import com.pellalia.blen.utils.SMManager;
import com.pellalia.nprotocol.AdvertisingData;
import com.pellalia.nprotocol.CommonUtils;
import com.pellalia.nprotocol.ConnectionDataModel;
import com.pellalia.nprotocol.ConnectionEnums;
import com.pellalia.nprotocol.EncryptionUtil;
import com.pellalia.nprotocol.Events;
import com.pellalia.nprotocol.FrameModel;
import com.pellalia.nprotocol.HexInt;
import com.pellalia.nprotocol.NProtocol;
import com.pellalia.nprotocol.Sources;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class FragementReg8 extends Fragment {

    /**
     * Characteristic found during service discovery; writeRequest puts every outgoing frame on it,
     * so it must be set before the descriptor-write broadcast triggers the first write.
     */
    BluetoothGattCharacteristic charFFE1;

    private ImageView imageDone;

    private SMManager sm;

    private int count;

    /**
     * Set when a matching scan result starts a connection so later results from the same scan
     * cannot call connect again; each scan start clears it.
     */
    private boolean connecting;

    public ActivityRegistrationMain regMain;

    /**
     * Set by the provision event; while false, a GATT disconnect triggers an automatic reconnect.
     */
    private boolean regModeFinish;

    /**
     * Set by the provision event; while false, a connection failure restarts scanning.
     */
    private boolean doneRegistration;

    BluetoothDevice btClient;

    /**
     * Counter string taken from the 72 event; after it is stored, frames are decoded with a key
     * derived from it, and notifyLevel2Event uses it to encrypt replies.
     */
    private String counterData;

    private BluetoothManager bluetoothManager;

    private BluetoothAdapter mBluetoothAdapter;

    protected BluetoothLeServiceReg mBluetoothLeServiceReg;

    private boolean mConnected;

    private BluetoothLeScanner mLEScanner;

    /**
     * Address of the peripheral being registered, reused for reconnects and saved as moduleAddress
     * on the key record.
     */
    private String mDeviceAddress;

    /**
     * True means the next incoming frame is parsed with a null key; it is reset on connection
     * failure and on disconnect, so each new link starts unkeyed.
     */
    private boolean firstEvent = true;

    private boolean mScanning;

    protected boolean registeredGattReceiver;

    /**
     * Handler for the 5-second auto-finish; onDestroy removes the pending runnable so it cannot
     * call finish on a destroyed fragment.
     */
    private Handler doneHandler = new Handler();
    private Runnable doneRunnable = new Runnable() {
        @Override
        public void run() {
            getActivity().finish();
        }
    };

    /**
     * Abort timer armed in onServiceConnected; the provision event and onDestroy cancel it.
     */
    private Timer scanTimer;

    /**
     * Index given to the new key: one more than the highest stored index, computed in
     * onCreateView, stored on the record and sent back in the 73 acknowledgement.
     */
    private int keyIndex;

    private KeyModel regKeyModel;

    /**
     * Parsed from the 70 event and null until then; insertToDB, the 73 event and the timeout
     * cleanup all read its bdAddress.
     */
    private ConnectionDataModel connectionModel;

    /**
     * While the already-registered dialog is up, tapping the done image does nothing and the
     * auto-finish is not posted, so the dialog alone ends the activity.
     */
    private boolean alreadyRegisteredShowing;

    Dialog alradyDialog;

    Dialog doneDialog;

    private boolean regDone;

    HexInt _73AckData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Works out keyIndex before any Bluetooth work. For example, if stored keys have a highest
        // key_index of 3, keyIndex becomes 4. An empty table gives 1. Keys present but no
        // max-index key found also gives 0 + 1 = 1.
        View rootView = inflater.inflate(
                R.layout.fragement_reg8, container, false);
        sm = SMManager.getInstance(getActivity().getApplicationContext());
        DatabaseHelper helper = new DatabaseHelper(getActivity());
        ArrayList<KeyModel> allKeys = helper.getAllKeys();
        if (allKeys != null && allKeys.size() > 0) {
            KeyModel maxKeyIndexKey = helper.getMaxKeyIndexKey();
            int i = 0;
            if(maxKeyIndexKey != null) {
                i = maxKeyIndexKey.key_index;
            }

            this.keyIndex = i + 1;

        } else {
            keyIndex = 1;
        }
        helper.close();
        imageDone = (ImageView) rootView.findViewById(R.id.imageDone);
        imageDone.setVisibility(View.INVISIBLE);
        // The done image is hidden until provisioning succeeds; tapping it closes the activity
        // early.
        imageDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alreadyRegisteredShowing == false) {
                    getActivity().finish();
                }
            }
        });
        return rootView;
    }

    @SuppressLint("NewApi")
    public void setupBluetooth() {
        // Must run after regMain is assigned, because the receiver is registered through it.
        // Binding is asynchronous, so scanning does not start here but in onServiceConnected.
        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    /* Make use of BLE */
        Intent gattServiceIntent = new Intent(getActivity().getApplicationContext(), BluetoothLeServiceReg.class);
        getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // These are the eight actions the registration service broadcasts; the flag set below
        // tells onDestroy there is a receiver to remove.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pellalia.bluetoothkey.reg.ACTION_GATT_CONNECTED");
        filter.addAction("com.pellalia.bluetoothkey.reg.ACTION_GATT_CONNECTION_FAIL");
        filter.addAction("com.pellalia.bluetoothkey.reg.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.pellalia.bluetoothkey.reg.ACTION_DATA_AVAILABLE");
        filter.addAction("com.pellalia.bluetoothkey.reg.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.pellalia.bluetoothkey.reg.ACTION_READ_RSSI");
        filter.addAction("com.pellalia.bluetoothkey.reg.ACTION_WRITE_DATA");
        filter.addAction("com.pellalia.bluetoothkey.reg.ACTION_WRITE_DESCRIPTOR");
        regMain.registerLocalReceiver(mGattUpdateReceiver, filter);
        registeredGattReceiver = true;
    }

    @SuppressLint("NewApi")
    private void scanLeDevice(boolean enable) {
        // Does nothing until setupBluetooth has fetched the adapter. The scanner is obtained once
        // and reused for both starting and stopping.
        if (mBluetoothAdapter != null) {
            if (mLEScanner == null) {
                mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
            if (enable) {
                // Clearing connecting here lets the first matching result of this new scan start a
                // connection.
                connecting = false;
                ILog.e("Start Scan");
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                // The filter keeps only advertisements that carry manufacturer-specific data under
                // the given id; the empty byte array accepts any payload for that id.
                ArrayList<ScanFilter> filters = new ArrayList<ScanFilter>();
                ScanFilter.Builder builder = new ScanFilter.Builder();
                builder.setManufacturerData(0x000000e0FF, new byte[]{});
                filters.add(builder.build());
                mLEScanner.startScan(filters, settings, mScanCallback);
            } else {
                mLEScanner.stopScan(mScanCallback);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops scanning when the fragment is no longer visible, so scan results are not delivered
        // while it is in the background.
        scanLeDevice(false);
    }

    /**
     * Tears down in this order: receiver, service binding, pending auto-finish, abort timer.
     * Unbind errors are ignored because the binding may already be gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (registeredGattReceiver == true) {
            try {
                getActivity().unregisterReceiver(mGattUpdateReceiver);
            } catch (Exception e) {
                ILog.e("unregisterReceiver" + e.getMessage());
            }
        }

        if (mServiceConnection != null) {
            try {
                getActivity().unbindService(mServiceConnection);
            } catch (Exception e) {
            }
        }

        if (doneHandler != null) {
            doneHandler.removeCallbacks(doneRunnable);
        }

        if (scanTimer != null) {
            // The 60-second timeout would otherwise fire against a destroyed fragment.
            scanTimer.cancel();
        }

    }

    /*
     * Code to manage Service lifecycle.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            ILog.i("onServiceConnectedReg");
            // The service is reached through its local binder. If initialize fails, the activity
            // closes before any scan starts.
            mBluetoothLeServiceReg = ((BluetoothLeServiceReg.LocalBinder) service).getService();
            if (!mBluetoothLeServiceReg.initialize()) {
                ILog.e("Unable to initialize Bluetooth");
                getActivity().finish();
                return;
            }
            // Scanning and the 60000 ms timeout begin together. The provision event cancels the
            // timer, so the timeout only fires if registration does not finish within a minute.
            scanLeDevice(true);
            scanTimer = new Timer();
            // Runs on the timer's own thread: it stops the scan, removes any partial record, and
            // then moves to the UI thread to show the alert. Dismissing the alert closes the
            // activity.
            scanTimer.schedule(new TimerTask() {
                                   @Override
                                   public void run() {
                                       scanLeDevice(false);

                                       // A non-null connectionModel means the 70 event already
                                       // inserted a record with empty counter keys; deleting it by
                                       // module address leaves no half-registered key behind.
                                       if (connectionModel != null) {
                                           DatabaseHelper helper = new DatabaseHelper(getActivity());
                                           KeyModel key = helper.getKey(connectionModel.bdAddress);
                                           if (key != null) {
                                               helper.deleteKey(key);
                                           }
                                           helper.close();
                                       }

                                       // getActivity returns null once the fragment is detached,
                                       // so the dialog is shown only while an activity is still
                                       // attached.
                                       final FragmentActivity activity = getActivity();
                                       if (activity != null) {
                                           activity.runOnUiThread(new Runnable() {
                                               @Override
                                               public void run() {
                                                   final Dialog dialog = DialogManager.showOKDialog(getActivity(), R.string.script_alert_72, R.string.script_9_14_1);
                                                   dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                       @Override
                                                       public void onDismiss(DialogInterface dialog) {
                                                           getActivity().finish();
                                                       }
                                                   });
                                               }
                                           });
                                       }
                                   }
                               }
                    , 60000
            );

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeServiceReg = null;
            ILog.i("onServiceDisconnected");
        }
    };

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A result is considered only if its device name equals the protocol's peripheral
            // name, ignoring case.
            BluetoothDevice btDevice = result.getDevice();


            if (btDevice.getName() != null && btDevice.getName().equalsIgnoreCase(NProtocol.PERIPHERAL_NAME)) {
                List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();

                // The advertising mode is parsed from the first advertised service UUID together
                // with the device name.
                AdvertisingData avtData = AdvertisingData.getAdvertisingData(uuids.get(0).getUuid().toString(), btDevice.getName());
                String serviceUUID = uuids.get(0).getUuid().toString();
                // These two substring checks only control logging; they do not affect which device
                // is chosen.
                if (serviceUUID.contains("8ad0") || serviceUUID.contains("a6cc")) {
                    ILog.d("Advt : " + serviceUUID);
                }

                // Only the registration advertising mode stops the scan and starts a connection;
                // other modes from the same peripheral are ignored.
                if (avtData.mode == AdvertisingData.PhoneAvtMode._02_PACK_REG_AVTMODE) {
                    ILog.i(avtData.toString());
                    scanLeDevice(false);
                    if (connecting == false) {
                        connecting = true;
                        mDeviceAddress = btDevice.getAddress();
                        mBluetoothLeServiceReg.connect(mDeviceAddress);
                    }

                }

            }

        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            // Handled in its own if rather than the else-if chain below. The GATT is disconnected
            // and closed, and a new scan starts unless registration has already completed.
            if ("com.pellalia.bluetoothkey.reg.ACTION_GATT_CONNECTION_FAIL".equals(action)) {
                String addr = intent.getStringExtra("addr");
                ILog.e("ACTION_GATT_CONNECTION_FAIL: " + addr);
                if (mBluetoothLeServiceReg != null) {
                    mBluetoothLeServiceReg.disconnect();
                    mBluetoothLeServiceReg.close();
                    if (doneRegistration == false) {
                        scanLeDevice(true);
                    }
                }

                firstEvent = true;
            }


            if ("com.pellalia.bluetoothkey.reg.ACTION_GATT_CONNECTED".equals(action)) {
                // mConnected is only recorded here; none of the handlers shown read it.
                mConnected = true;
                ILog.i("ACTION_GATT_CONNECTED");
            } else if ("com.pellalia.bluetoothkey.reg.ACTION_GATT_DISCONNECTED".equals(action)) {
                mConnected = false;
                ILog.e("ACTION_GATT_DISCONNECTED");
                // Until regModeFinish is set, an unexpected disconnect closes GATT and reconnects
                // to the same address after 500 ms. Errors are swallowed because the service may
                // already be gone. The first frame of the new link is read without a key.
                firstEvent = true;
                if (regModeFinish == false) {
                    try {
                        mBluetoothLeServiceReg.close();
                    } catch (Exception e) {
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mBluetoothLeServiceReg.connect(mDeviceAddress);
                            } catch (Exception e) {
                            }
                        }
                    }, 500);
                }
            } else if ("com.pellalia.bluetoothkey.reg.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

                ILog.i("ACTION_GATT_SERVICES_DISCOVERED");
                // Looks for the protocol's service and, inside it, the FFE1 characteristic. It
                // then enables notifications both locally and by writing the client configuration
                // descriptor. The loop stops after the first matching service.
                List<BluetoothGattService> gattServices = mBluetoothLeServiceReg.getSupportedGattServices();

                for (BluetoothGattService gatt : gattServices) {
                    ILog.i("Gatt UUID : " + gatt.getUuid().toString());
                    if (gatt.getUuid().toString().equalsIgnoreCase(NProtocol.BLE_N_SERVICE_UUID)) {
                        List<BluetoothGattCharacteristic> chars = gatt.getCharacteristics();
                        for (BluetoothGattCharacteristic aChar : chars) {
                            if (aChar.getUuid().toString().equalsIgnoreCase(NProtocol.CHAR_FFE1)) {
                                ILog.i("Char UUID : " + aChar.getUuid().toString());
                                charFFE1 = aChar;
                                mBluetoothLeServiceReg.mBluetoothGatt.setCharacteristicNotification(charFFE1, true);
                                BluetoothGattDescriptor descriptor = aChar.getDescriptor(UUID
                                        .fromString(BluetoothLeServiceReg.CLIENT_CHARACTERISTIC_CONFIG));
                                // The descriptor write is what leads to the
                                // ACTION_WRITE_DESCRIPTOR broadcast, which in turn sends the
                                // opening message. If the descriptor is missing, that message is
                                // never sent.
                                if (descriptor != null) {
                                    ILog.i("ENABLE_NOTIFICATION");
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    mBluetoothLeServiceReg.mBluetoothGatt.writeDescriptor(descriptor);
                                }
                                ILog.d("Permissions " + charFFE1.getPermissions() + " Properties : " + charFFE1.getProperties());
                            }
                        }
                        break;
                    }
                }

            } else if ("com.pellalia.bluetoothkey.reg.ACTION_DATA_AVAILABLE".equals(action)) {
                // Each notification arrives as a hex string in this extra and goes straight to
                // handleData.
                String data = intent.getStringExtra("com.pellalia.bluetoothkey.reg.EXTRA_DATA");
                handleData(data);
            } else if ("com.pellalia.bluetoothkey.reg.ACTION_READ_RSSI".equals(action)) {
                ILog.i("ACTION_READ_RSSI");

            } else if ("com.pellalia.bluetoothkey.reg.ACTION_WRITE_DATA".equals(action)) {
                String data = intent.getStringExtra("com.pellalia.bluetoothkey.reg.EXTRA_DATA");
                ILog.i("ACTION_WRITE_DATA : " + data);

            } else if ("com.pellalia.bluetoothkey.reg.ACTION_WRITE_DESCRIPTOR".equals(action)) {
                String data = intent.getStringExtra("com.pellalia.bluetoothkey.reg.EXTRA_DATA");
                ILog.i("ACTION_WRITE_DESCRIPTOR : " + data);
                // Once notifications are on, the phone opens the exchange by writing "000002"
                // followed by its own BD address. This is sent as raw hex, without the frame
                // encryption used later.
                String dd = "000002" + sm.getBDAddress();
                writeRequest(dd);


            }
        }
    };

    private void handleData(String stringValue) {
        // Frame parsing depends on firstEvent. The first frame of a link, normally the 72 event,
        // is read with no key and supplies counterData. Every later frame is decoded with the key
        // derived from that counter.
        ILog.d("Data Avail Value : " + stringValue);
        FrameModel model;
        if (firstEvent == true) {
            firstEvent = false;
            model = new FrameModel(stringValue, null);
        } else {
            HexInt keyHex = EncryptionUtil.generateKeyHexFromCounter(counterData);
            model = new FrameModel(stringValue, keyHex);
        }

        ILog.d("handleData Event : " + model.toString());

        switch (model.event) {
            case _72_SUB_AUTHENTICATION_EVENT:

                // The counter is stored first so that the next frame and all level-2 replies can
                // derive their key from it.
                counterData = model.data.stringVal;
                ILog.d("Data to e encoded");
                // The reply encodes the counter with this frame's key and goes through
                // notifyEvent, so it gets only the outer encryption with a null key.
                String encodeCounterData = EncryptionUtil.encodeCounterDataForRegistration(model.data.stringVal, model.frameKey.hexVal);
                SDData sdData = new SDData(Events._72_SUB_AUTHENTICATION_EVENT, encodeCounterData, 500);
                notifyEvent(sdData.getEvent(), sdData.getData());
                break;

            case _70_SUB_CONNECTION_EVENT:
                // A payload of two characters or fewer carries no connection data and is only
                // logged.
                if(model.data.stringVal.length() > 2) {
                    // Parses the module's connection data, acknowledges with the phone-address
                    // source code followed by this phone's address, and inserts a placeholder
                    // record. The placeholder has empty counter keys because keysString is null.
                    connectionModel = new ConnectionDataModel(model.data.stringVal);
                    String phoneID = SMManager.getInstance().getBDAddress();
                    String ackData = String.format("%s%s", ConnectionEnums.BDAddrSource._00_PHONE_BDADDRESS.toString(), phoneID);
                    notifyLevel2Event(Events._70_SUB_CONNECTION_EVENT, ackData);
                    insertToDB(null);
                }else{
                    ILog.d("NO data");
                }
                break;

            case _73_SUB_PROVISION_EVENT:
                // Provisioning means the exchange is complete, so the abort timer is cancelled
                // before anything else.
                scanTimer.cancel();
                // The acknowledgement is keyIndex in HexInt form followed by the literal "12". The
                // flag stored under the module's upper-case address is reset to false.
                _73AckData = HexInt.initHexIntFromInt(keyIndex);
                sm.setBooleanForKey(connectionModel.bdAddress.toUpperCase(), false);
                notifyLevel2Event(Events._73_SUB_PROVISION_EVENT, String.format("%s12", _73AckData.hexVal));
                // Both flags are set before any disconnect can arrive, so neither the reconnect
                // nor the rescan path runs after success.
                doneRegistration = true;
                regModeFinish = true;

                // The payload must be at least six characters long. The last six are a duplicate
                // marker and the rest are the counter keys. For example, "AABBCC000000" gives keys
                // "AABBCC" and marker "000000", meaning not already registered. Any other marker
                // shows the already-registered dialog.
                String keysString = model.data.stringVal.substring(0, model.data.stringVal.length() - 6);
                String duplicateBytes = model.data.stringVal.substring(model.data.stringVal.length() - 6, model.data.stringVal.length());
                ILog.d("Duplicate bytes : " + duplicateBytes);
                if (!duplicateBytes.equalsIgnoreCase("000000")) {
                    // Already registered
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alreadyRegisteredShowing = true;
                            // Dismissing this dialog closes the activity, and
                            // alreadyRegisteredShowing keeps the done image and the auto-finish
                            // from closing it first.
                            alradyDialog = DialogManager.showOKDialog(
                                    getActivity(), R.string.script_alert_72,
                                    R.string.already_registered_phone);
                            alradyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    alradyDialog.dismiss();
                                    getActivity().finish();
                                }
                            });

                        }
                    });
                }

                // The keys are saved whether or not the marker flagged a duplicate. Because the 70
                // event already inserted the record, this call normally takes the update branch.
                insertToDB(keysString);
                regDone = true;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageDone.setVisibility(View.VISIBLE);
                        // Once the done image shows, the activity closes by itself after 5 seconds
                        // unless the user taps it first, or the already-registered dialog ends it.
                        if (!alreadyRegisteredShowing) {
                            doneHandler.postDelayed(doneRunnable, 5000);
                        }
                    }
                });


                break;


            case _34_GET_TIME:
                // Replies with the local time as ten digits in yyMMddHHmm form, followed by the
                // weekday in HexInt form, sent as a level-2 frame.
                SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmm");
                Date d = new Date();
                String dateString = format.format(d);
                // The day of the week (Sunday is 1) is appended as hex after the yyMMddHHmm
                // timestamp.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(d);
                HexInt dayHex = HexInt.initHexIntFromInt(calendar.get(Calendar.DAY_OF_WEEK));
                String data = String.format("%s%s", dateString, dayHex.hexVal);
                notifyLevel2Event(Events._34_GET_TIME, data);
                break;
        }

    }

    protected void insertToDB(String keysString) {
        // Looks up a record by the module's BD address and inserts a new one if none exists,
        // otherwise updates it. A null keysString is stored as an empty string. A regCount of 0 is
        // stored as 1.
        DatabaseHelper helper = new DatabaseHelper(getActivity());
        KeyModel keyModelFromDB = helper.getKey(connectionModel.bdAddress);
        if (keyModelFromDB == null) {

            regKeyModel = new KeyModel();
            regKeyModel.key_id = getKeyID();
            regKeyModel.bridge_bdaddr = "";
            regKeyModel.extra_int1 = 0;
            regKeyModel.extra_int2 = 0;
            regKeyModel.extra_int3 = 0;
            regKeyModel.extra_string1 = "";
            regKeyModel.extra_string2 = "";
            regKeyModel.extra_string3 = "";
            regKeyModel.key_img = getImageBytes();
            regKeyModel.lock_info = "";
            regKeyModel.lock_name = regMain.lockName;
            regKeyModel.lock_name_desc = "";
            regKeyModel.master_code = "";
            regKeyModel.counter_keys = keysString == null ? "" : keysString;
            regKeyModel.master_verified = false;
            regKeyModel.module_bdaddr = connectionModel.bdAddress;
            regKeyModel.reg_count = connectionModel.regCount.intVal != 0 ? connectionModel.regCount.intVal : 1;
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd, HH:mm:ss");
            Date d = new Date();
            regKeyModel.reg_time = format.format(d);
            regKeyModel.key_index = keyIndex;
            regKeyModel.latitude = "";
            regKeyModel.longitude = "";
            regKeyModel.radius = 200;
            regKeyModel.moduleAddress = mDeviceAddress;
            regKeyModel.key_type = "N";
            helper.addKey(regKeyModel);
            helper.close();
            ILog.d("Inserted to DB");

        } else {
            // On update, key_id, bridge_bdaddr, module_bdaddr and the extra fields keep their
            // stored values; lock name, image, keys, counts and time are overwritten.
            regKeyModel = keyModelFromDB;
            regKeyModel.counter_keys = keysString == null ? "" : keysString;
            regKeyModel.lock_name = regMain.lockName;
            regKeyModel.lock_name_desc = "";
            regKeyModel.key_img = getImageBytes();
            regKeyModel.lock_info = "";
            regKeyModel.reg_count = connectionModel.regCount.intVal != 0 ? connectionModel.regCount.intVal : 1;
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd, HH:mm:ss");
            Date d = new Date();
            regKeyModel.reg_time = format.format(d);
            regKeyModel.master_code = "";
            regKeyModel.master_verified = false;
            regKeyModel.key_index = keyIndex;
            regKeyModel.latitude = "";
            regKeyModel.longitude = "";
            regKeyModel.radius = 200;
            regKeyModel.moduleAddress = mDeviceAddress;
            regKeyModel.key_type = "N";
            helper.updateKey(regKeyModel);
            helper.close();
            ILog.d("Updated to DB");
        }

    }

    /**
     * The key ID is the current time as twelve digits, yyMMddHHmmss, so two keys made within the
     * same second would share an ID.
     */
    private String getKeyID() {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyMMddHHmmss");
        Date date = new Date();
        return dateFormatter.format(date);
    }

    private byte[] getImageBytes() {
        byte[] bs;
        // Without a selected bitmap the record gets an empty image array. PNG is lossless, so the
        // quality value 100 has no effect on the output.
        if (regMain.selectedBitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            regMain.selectedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            bs = stream.toByteArray();
        } else {
            bs = new byte[0];
        }

        return bs;
    }

    private void notifyEvent(Events event, String data) {
        // Wraps data in a smartphone-acknowledgement frame numbered by the activity's frame
        // counter. It applies only the outer encryption with a null key, which is what the 72
        // reply uses before the counter key exists.
        FrameModel frameModel = FrameModel.makeSmartPhoneEventFrameWithEvent(event, Sources._A1_SOURCE_SMARTPHONE_ACK, regMain.getFrameCounter(), data);
        ILog.d("Noti after enc : " + frameModel.toString());
        String frameData = EncryptionUtil.encryptNotificationString(frameModel.toString(),null);
        ILog.d("Notifying : " + frameData);
        writeRequest(frameData);
    }

    private void notifyLevel2Event(Events event, String data) {
        // Same frame and outer encryption as notifyEvent, plus a second layer keyed from
        // counterData. It therefore depends on the 72 event having stored the counter.
        FrameModel frameModel = FrameModel.makeSmartPhoneEventFrameWithEvent(event, Sources._A1_SOURCE_SMARTPHONE_ACK, regMain.getFrameCounter(), data);
        ILog.d("Noti after enc : " + frameModel.toString());
        String frameData = EncryptionUtil.encryptNotificationString(frameModel.toString(), null);
        HexInt keyHex = EncryptionUtil.generateKeyHexFromCounter(counterData);
        frameData = EncryptionUtil.encryptAllNotificationString(frameData, keyHex);
        ILog.d("Notifying : " + frameData);
        writeRequest(frameData);
    }


    /**
     * Converts the hex string to bytes, puts them on FFE1 and asks the GATT to write. The result
     * only says whether the write was started; completion arrives later as ACTION_WRITE_DATA.
     */
    private boolean writeRequest(String stringData) {
        charFFE1.setValue(CommonUtils.hexStringToByteArray(stringData));
        return mBluetoothLeServiceReg.mBluetoothGatt.writeCharacteristic(charFFE1);
    }
    /**
     * The background step only captures the SDData. onPostExecute runs on the main thread and
     * schedules notifyEvent after the item's delay time, using a Handler created there.
     */
    private class SendData extends AsyncTask<SDData, Void, Void> {
        private SDData sdData;

        @Override
        protected Void doInBackground(SDData... params) {
            sdData = params[0];
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyEvent(sdData.getEvent(), sdData.getData());
                }
            }, sdData.getDelayTime());
            super.onPostExecute(result);
        }
    }
}
