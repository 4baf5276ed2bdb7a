package com.pellalia.blen.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pellalia.blen.R;

/**
 * Process-wide wrapper around one private SharedPreferences file. Every setter writes
 * synchronously with commit().
 */
public class SMManager {
	public final String STORE_NORMAL = "store_mormal";
	private Context context;
	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;

	private static SMManager manager = null;

	/**
	 * Mode 0 is Context.MODE_PRIVATE. The editor and the reader both open the same file named by a
	 * string resource.
	 */
	private SMManager(Context ctx) {
		context = ctx;
		editor = context.getSharedPreferences(
				context.getResources().getString(R.string.SHARED_PREFERENCE),
				0).edit();
		prefs = context.getSharedPreferences(
				context.getResources().getString(R.string.SHARED_PREFERENCE),
				0);
	}

	/**
	 * Only the first call creates the instance, so its context is kept for the life of the
	 * process. Contexts passed on later calls are ignored.
	 */
	public static SMManager getInstance(Context ctx) {
		if (manager == null) {
			manager = new SMManager(ctx);
		}
		return manager;
	}

	/**
	 * Returns null until getInstance(Context) has been called once.
	 */
	public static SMManager getInstance() {
		return manager;
	}

	// //////////////////////////////Setting////////////////////////////

	private String getID(String subfix) {
		// Every stored key is namespaced, so "first" is stored as "bleN_first". Changing the
		// prefix or any key string makes the values already stored unreachable.
		String ret = "bleN_" + subfix;
		return ret;
	}

	public void setFirstTimeRunning(boolean isFirstTimeRunning) {
		editor.putBoolean(getID("first"), isFirstTimeRunning);
		editor.commit();
	}

	public boolean isFirstTimeRunning() {
		// A fresh install reads true until the flag is set.
		boolean ret = prefs.getBoolean(getID("first"), true);
		return ret;
	}

	public void setAcceptPushNotification(boolean isAcceptPush) {
		editor.putBoolean(getID("gcm_accept"), isAcceptPush);
		editor.commit();
	}

	public boolean isAcceptPushNotification() {
		boolean ret = prefs.getBoolean(getID("gcm_accept"), true);
		return ret;
	}

	public void setSendPushNotification(boolean wantSendPush) {
		editor.putBoolean(getID("sendPush"), wantSendPush);
		editor.commit();
	}

	public boolean isSendPushNotification() {
		boolean ret = prefs.getBoolean(getID("sendPush"), false);
		return ret;
	}
	
	public void setReceivePushNotification(boolean receivePush) {
		editor.putBoolean(getID("ReceivePush"), receivePush);
		editor.commit();
	}

	public boolean isReceivePushNotification() {
		boolean ret = prefs.getBoolean(getID("ReceivePush"), true);
		return ret;
	}

	public void setGCMID(String gcmID) {
		editor.putString(getID("gcm_id"), gcmID);
		editor.commit();
	}

	public String getGCMID() {
		String ret = prefs.getString(getID("gcm_id"), "");
		return ret;
	}

	public void setUserID(int userID) {
		editor.putInt(getID("userID"), userID);
		editor.commit();
	}

	public int getUserID() {
		int ret = prefs.getInt(getID("userID"), 0);
		return ret;
	}

	public void setPasscodeProtection(boolean protect) {
		editor.putBoolean(getID("passcodeProtection"), protect);
		editor.commit();
	}

	public boolean isPasscodeProtection() {
		boolean ret = prefs.getBoolean(getID("passcodeProtection"), false);
		return ret;
	}

	public void setPasscode(String passcode) {
		editor.putString(getID("passcode"), passcode);
		editor.commit();
	}

	public String getPasscode() {
		String ret = prefs.getString(getID("passcode"), "");
		return ret;
	}

	public void setRegistrationMode(boolean regMode) {
		editor.putBoolean(getID("regMode"), regMode);
		editor.commit();
	}

	public boolean isRegistrationMode() {
		boolean ret = prefs.getBoolean(getID("regMode"), false);
		return ret;
	}

	public void setDisableMode(boolean disMode) {
		editor.putBoolean(getID("disMode"), disMode);
		editor.commit();
	}

	public boolean isDisableMode() {
		boolean ret = prefs.getBoolean(getID("disMode"), false);
		return ret;
	}

	public void setConnected(boolean conntected) {
		// The key spelling "conntected" is what is stored on disk, so keep it unchanged.
		editor.putBoolean(getID("conntected"), conntected);
		editor.commit();
	}

	public boolean isConnected() {
		boolean ret = prefs.getBoolean(getID("conntected"), false);
		return ret;
	}

	public void setOnEditing(boolean editing) {
		editor.putBoolean(getID("onEditing"), editing);
		editor.commit();
	}

	public boolean isOnEditing() {
		boolean ret = prefs.getBoolean(getID("onEditing"), false);
		return ret;
	}

	public void setBackgroundMode(boolean stoping) {
		editor.putBoolean(getID("backgrounding"), stoping);
		editor.commit();
	}

	public boolean isBackgroundMode() {
		boolean ret = prefs.getBoolean(getID("backgrounding"), false);
		return ret;
	}

	public void setTabIndex(int index) {
		editor.putInt(getID("tabIndex"), index);
		editor.commit();
	}

	public int getTabIndex() {
		int ret = prefs.getInt(getID("tabIndex"), 0);
		return ret;
	}

	public void setKeyListGuideEnable(boolean editing) {
		editor.putBoolean(getID("KeyListGuideEnable"), editing);
		editor.commit();
	}

	public boolean isKeyListGuideEnable() {
		boolean ret = prefs.getBoolean(getID("KeyListGuideEnable"), true);
		return ret;
	}

	public void setNumberOfKey(int number) {
		editor.putInt(getID("NumberOfKey"), number);
		editor.commit();
	}

	public int getNumberOfKey() {
		int ret = prefs.getInt(getID("NumberOfKey"), 0);
		return ret;
	}

	public void setShakePower(int number) {
		editor.putInt(getID("ShakePower"), number);
		editor.commit();
	}

	public int getShakePower() {
		int ret = prefs.getInt(getID("ShakePower"), 0);
		return ret;
	}

	public void setMovementPower(int power) {
		editor.putInt(getID("MovementPower"), power);
		editor.commit();
	}

	public int getMovementPower() {
		// Unlike the other counters, this one defaults to 1.
		int ret = prefs.getInt(getID("MovementPower"), 1);
		return ret;
	}

	public void setICCID(String iccid) {
		editor.putString(getID("iccid"), iccid);
		editor.commit();
	}

	public String getICCID() {
		String ret = prefs.getString(getID("iccid"), "");
		return ret;
	}

	public void setBDAddress(String bdaddr) {
		editor.putString(getID("bdaddr"), bdaddr);
		editor.commit();
	}

	public String getBDAddress() {
		String ret = prefs.getString(getID("bdaddr"), "");
		return ret;
	}

	public void setNoticeViewCount(int count) {
		editor.putInt(getID("noticeViewCount"), count);
		editor.commit();
	}

	public int getNoticeViewCount() {
		int ret = prefs.getInt(getID("noticeViewCount"), 0);
		return ret;
	}

	public void setNewNotice(boolean newNotice) {
		editor.putBoolean(getID("newNotice"), newNotice);
		editor.commit();
	}

	public boolean hasNewNotice() {
		boolean ret = prefs.getBoolean(getID("newNotice"), true);
		return ret;
	}

	public void setAutoOpen(boolean autoOpen) {
		editor.putBoolean(getID("autoOpen"), autoOpen);
		editor.commit();
	}

	public boolean isAutoOpen() {
		boolean ret = prefs.getBoolean(getID("autoOpen"), false);
		return ret;
	}

	public void setScreenOff(boolean off) {
		editor.putBoolean(getID("screenoff"), off);
		editor.commit();
	}

	public boolean wasScreenOff() {
		boolean ret = prefs.getBoolean(getID("screenoff"), false);
		return ret;
	}

	public void setScreenOn(boolean on) {
		editor.putBoolean(getID("screenon"), on);
		editor.commit();
	}

	public boolean isScreenOn() {
		boolean ret = prefs.getBoolean(getID("screenon"), false);
		return ret;
	}

	public void setKeyCount(int count) {
		editor.putInt(getID("keyCount"), count);
		editor.commit();
	}

	public int getKeyCount() {
		int ret = prefs.getInt(getID("keyCount"), 0);
		return ret;
	}

	public void setRandomService(String randomNumber) {
		editor.putString(getID("randomService"), randomNumber);
		editor.commit();
	}

	public String getRandomService() {
		// Returns null, not an empty string, when nothing has been stored.
		String ret = prefs.getString(getID("randomService"), null);
		return ret;
	}

	public void setMasterCode(String masterCode) {
		editor.putString(getID("masterCode"), masterCode);
		editor.commit();
	}

	public String getMasterCode() {
		String ret = prefs.getString(getID("masterCode"), null);
		return ret;
	}
	
	public void setNickname(String masterCode) {
		editor.putString(getID("nickname"), masterCode);
		editor.commit();
	}

	public String getNickname() {
		String ret = prefs.getString(getID("nickname"), "");
		return ret;
	}
	
	public void setManufacturer(String mf) {
		editor.putString(getID("manufacturer"), mf);
		editor.commit();
	}

	public String getManufacturer() {
		String ret = prefs.getString(getID("manufacturer"), "");
		return ret;
	}
	
	public void setLongConnectionEnable(boolean enable) {
		editor.putBoolean(getID("longConnection"), enable);
		editor.commit();
	}
	public boolean isLongConnectionEnable() {
		boolean ret = prefs.getBoolean(getID("longConnection"), false);
		return ret;
	}

	public void setActionClick(boolean clicked){
		editor.putBoolean(getID("ActionClick"), clicked);
		editor.commit();
	}
	
	public boolean wasActionClick(){
		boolean ret = prefs.getBoolean(getID("ActionClick"), false);
		return ret ;
	}
	
	/**
	 * The current count is saved as the old count before the stored value changes, so
	 * getOldEnterCount() always gives the value before the latest change.
	 */
	public void increaseEnterCount(int count) {
		setOldEnterCount(getEnterCount());
		editor.putInt(getID("EnterCount"), getEnterCount() + count);
		editor.commit();
	}
	
	/**
	 * The count is floored at zero. For example, a count of 3 decreased by 5 stores 0, and the old
	 * count becomes 3.
	 */
	public void decreaseEnterCount(int count) {
		setOldEnterCount(getEnterCount());
		int newCount = getEnterCount() - count;
		if(newCount<0) newCount = 0;
		editor.putInt(getID("EnterCount"), newCount);
		editor.commit();
	}
	
	public void setEnterCount(int count) {
		setOldEnterCount(getEnterCount());
		editor.putInt(getID("EnterCount"), count);
		editor.commit();
	}

	public int getEnterCount() {
		int ret = prefs.getInt(getID("EnterCount"), 0);
		return ret;
	}
	
	public void setOldEnterCount(int count) {
		editor.putInt(getID("OldEnterCount"), count);
		editor.commit();
	}

	public int getOldEnterCount() {
		int ret = prefs.getInt(getID("OldEnterCount"), 0);
		return ret;
	}
	
	public void setSettingMode(boolean flag){
		editor.putBoolean(getID("SettingMode"), flag);
		editor.commit();
	}
	
	public boolean wasSettingMode(){
		boolean ret = prefs.getBoolean(getID("SettingMode"), false);
		return ret;
	}
	
	/**
	 * Generic keys share the "bleN_" namespace with the named settings. For example, the key
	 * "first" reads and writes the same entry as setFirstTimeRunning().
	 */
	public void setBooleanForKey(String key, boolean flag){
		editor.putBoolean(getID(key), flag);
		editor.commit();
	}
	
	public boolean getBooleanForKey(String key){
		// An unset key reads as false.
		boolean ret = prefs.getBoolean(getID(key), false);
		return ret ;
	}
	
}
