/*
 * Stores app settings and counters as typed entries in one private SharedPreferences file, reached
 * through a lazily created singleton. Each setter writes through the shared editor and commits at
 * once, so the value is on disk before it returns; each getter reads through prefs and falls back
 * to a fixed default when the entry is absent. Every key passes through getID, which prefixes it
 * with "bleN_". getInstance(Context) must run once before the no-argument getInstance, which
 * otherwise returns null.
 */
package com.pellalia.blen.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pellalia.blen.R;

public class SMManager {
	public final String STORE_NORMAL = "store_mormal";
	private Context context;
	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;

	/**
	 * Created by the first getInstance(Context) call and kept in this static field from then on.
	 */
	private static SMManager manager = null;

	/**
	 * The editor and the reader both open the same file named by a string resource.
	 */
	private SMManager(Context ctx) {
		context = ctx;
		editor = context.getSharedPreferences(
				context.getResources().getString(R.string.SHARED_PREFERENCE),
				Context.MODE_PRIVATE).edit();
		prefs = context.getSharedPreferences(
				context.getResources().getString(R.string.SHARED_PREFERENCE),
				Context.MODE_PRIVATE);
	}

	public static SMManager getInstance(Context ctx) {
		// Only the first call creates the instance; any ctx passed later is not used, so the file
		// name resource is resolved once.
		if (manager == null) {
			manager = new SMManager(ctx);
		}
		return manager;
	}

	public static SMManager getInstance() {
		// Returns null if getInstance(Context) has not run yet.
		return manager;
	}

	// //////////////////////////////Setting////////////////////////////

	private String getID(String suffix) {
		// Keys are stored as the prefix plus the suffix, e.g. getID("first") gives "bleN_first";
		// changing the prefix or any suffix orphans values already saved.
		return "bleN_" + suffix;
	}

	public void setFirstTimeRunning(boolean isFirstTimeRunning) {
		editor.putBoolean(getID("first"), isFirstTimeRunning);
		editor.commit();
	}

	/**
	 * Defaults to true, so a fresh install reads as a first run until setFirstTimeRunning(false)
	 * is called.
	 */
	public boolean isFirstTimeRunning() {
		return prefs.getBoolean(getID("first"), true);
	}

	public void setAcceptPushNotification(boolean isAcceptPush) {
		editor.putBoolean(getID("gcm_accept"), isAcceptPush);
		editor.commit();
	}

	public boolean isAcceptPushNotification() {
		return prefs.getBoolean(getID("gcm_accept"), true);
	}

	public void setSendPushNotification(boolean wantSendPush) {
		editor.putBoolean(getID("sendPush"), wantSendPush);
		editor.commit();
	}

	/**
	 * Defaults to false, unlike the neighbouring push flags gcm_accept and ReceivePush, which
	 * default to true.
	 */
	public boolean isSendPushNotification() {
		return prefs.getBoolean(getID("sendPush"), false);
	}
	
	public void setReceivePushNotification(boolean receivePush) {
		editor.putBoolean(getID("ReceivePush"), receivePush);
		editor.commit();
	}

	public boolean isReceivePushNotification() {
		return prefs.getBoolean(getID("ReceivePush"), true);
	}

	public void setGCMID(String gcmID) {
		editor.putString(getID("gcm_id"), gcmID);
		editor.commit();
	}

	public String getGCMID() {
		// An absent string entry returns the empty string here, unlike getRandomService and
		// getMasterCode, which return null.
		return prefs.getString(getID("gcm_id"), "");
	}

	public void setUserID(int userID) {
		editor.putInt(getID("userID"), userID);
		editor.commit();
	}

	public int getUserID() {
		return prefs.getInt(getID("userID"), 0);
	}

	public void setPasscodeProtection(boolean protect) {
		editor.putBoolean(getID("passcodeProtection"), protect);
		editor.commit();
	}

	public boolean isPasscodeProtection() {
		return prefs.getBoolean(getID("passcodeProtection"), false);
	}

	public void setPasscode(String passcode) {
		editor.putString(getID("passcode"), passcode);
		editor.commit();
	}

	public String getPasscode() {
		return prefs.getString(getID("passcode"), "");
	}

	public void setRegistrationMode(boolean regMode) {
		editor.putBoolean(getID("regMode"), regMode);
		editor.commit();
	}

	public boolean isRegistrationMode() {
		return prefs.getBoolean(getID("regMode"), false);
	}

	public void setDisableMode(boolean disMode) {
		editor.putBoolean(getID("disMode"), disMode);
		editor.commit();
	}

	public boolean isDisableMode() {
		return prefs.getBoolean(getID("disMode"), false);
	}

	public void setConnected(boolean conntected) {
		// The key text "conntected" must stay as written, since saved values are looked up by it.
		editor.putBoolean(getID("conntected"), conntected);
		editor.commit();
	}

	public boolean isConnected() {
		return prefs.getBoolean(getID("conntected"), false);
	}

	public void setOnEditing(boolean editing) {
		editor.putBoolean(getID("onEditing"), editing);
		editor.commit();
	}

	public boolean isOnEditing() {
		return prefs.getBoolean(getID("onEditing"), false);
	}

	public void setBackgroundMode(boolean stoping) {
		editor.putBoolean(getID("backgrounding"), stoping);
		editor.commit();
	}

	public boolean isBackgroundMode() {
		return prefs.getBoolean(getID("backgrounding"), false);
	}

	public void setTabIndex(int index) {
		editor.putInt(getID("tabIndex"), index);
		editor.commit();
	}

	public int getTabIndex() {
		return prefs.getInt(getID("tabIndex"), 0);
	}

	public void setKeyListGuideEnable(boolean editing) {
		editor.putBoolean(getID("KeyListGuideEnable"), editing);
		editor.commit();
	}

	public boolean isKeyListGuideEnable() {
		return prefs.getBoolean(getID("KeyListGuideEnable"), true);
	}

	public void setNumberOfKey(int number) {
		editor.putInt(getID("NumberOfKey"), number);
		editor.commit();
	}

	public int getNumberOfKey() {
		return prefs.getInt(getID("NumberOfKey"), 0);
	}

	public void setShakePower(int number) {
		editor.putInt(getID("ShakePower"), number);
		editor.commit();
	}

	public int getShakePower() {
		return prefs.getInt(getID("ShakePower"), 0);
	}

	public void setMovementPower(int power) {
		editor.putInt(getID("MovementPower"), power);
		editor.commit();
	}

	public int getMovementPower() {
		// Unlike the other int settings, this one defaults to 1 rather than 0.
		return prefs.getInt(getID("MovementPower"), 1);
	}

	public void setICCID(String iccid) {
		editor.putString(getID("iccid"), iccid);
		editor.commit();
	}

	public String getICCID() {
		return prefs.getString(getID("iccid"), "");
	}

	public void setBDAddress(String bdaddr) {
		editor.putString(getID("bdaddr"), bdaddr);
		editor.commit();
	}

	public String getBDAddress() {
		return prefs.getString(getID("bdaddr"), "");
	}

	public void setNoticeViewCount(int count) {
		editor.putInt(getID("noticeViewCount"), count);
		editor.commit();
	}

	public int getNoticeViewCount() {
		return prefs.getInt(getID("noticeViewCount"), 0);
	}

	public void setNewNotice(boolean newNotice) {
		editor.putBoolean(getID("newNotice"), newNotice);
		editor.commit();
	}

	public boolean hasNewNotice() {
		// Defaults to true, so a notice counts as new until setNewNotice(false) is stored.
		return prefs.getBoolean(getID("newNotice"), true);
	}

	public void setAutoOpen(boolean autoOpen) {
		editor.putBoolean(getID("autoOpen"), autoOpen);
		editor.commit();
	}

	public boolean isAutoOpen() {
		return prefs.getBoolean(getID("autoOpen"), false);
	}

	public void setScreenOff(boolean off) {
		editor.putBoolean(getID("screenoff"), off);
		editor.commit();
	}

	public boolean wasScreenOff() {
		return prefs.getBoolean(getID("screenoff"), false);
	}

	public void setScreenOn(boolean on) {
		editor.putBoolean(getID("screenon"), on);
		editor.commit();
	}

	public boolean isScreenOn() {
		return prefs.getBoolean(getID("screenon"), false);
	}

	public void setKeyCount(int count) {
		editor.putInt(getID("keyCount"), count);
		editor.commit();
	}

	public int getKeyCount() {
		return prefs.getInt(getID("keyCount"), 0);
	}

	public void setRandomService(String randomNumber) {
		editor.putString(getID("randomService"), randomNumber);
		editor.commit();
	}

	public String getRandomService() {
		// Returns null when unset, so callers must check for null rather than for an empty string.
		return prefs.getString(getID("randomService"), null);
	}

	public void setMasterCode(String masterCode) {
		editor.putString(getID("masterCode"), masterCode);
		editor.commit();
	}

	public String getMasterCode() {
		return prefs.getString(getID("masterCode"), null);
	}
	
	/**
	 * The parameter is named masterCode, but the value is stored under the nickname key, separate
	 * from setMasterCode.
	 */
	public void setNickname(String masterCode) {
		editor.putString(getID("nickname"), masterCode);
		editor.commit();
	}

	public String getNickname() {
		return prefs.getString(getID("nickname"), "");
	}
	
	public void setManufacturer(String mf) {
		editor.putString(getID("manufacturer"), mf);
		editor.commit();
	}

	public String getManufacturer() {
		return prefs.getString(getID("manufacturer"), "");
	}
	
	public void setLongConnectionEnable(boolean enable) {
		editor.putBoolean(getID("longConnection"), enable);
		editor.commit();
	}
	public boolean isLongConnectionEnable() {
		return prefs.getBoolean(getID("longConnection"), false);
	}

	public void setActionClick(boolean clicked){
		editor.putBoolean(getID("ActionClick"), clicked);
		editor.commit();
	}
	
	public boolean wasActionClick(){
		return prefs.getBoolean(getID("ActionClick"), false);
	}
	
	/**
	 * Saves the current count as OldEnterCount, then stores the current count plus count with no
	 * upper bound; e.g. from 5, increaseEnterCount(3) leaves old 5 and new 8.
	 */
	public void increaseEnterCount(int count) {
		setOldEnterCount(getEnterCount());
		// This second getEnterCount read still returns the pre-increment value, because
		// setOldEnterCount wrote only the OldEnterCount entry.
		editor.putInt(getID("EnterCount"), getEnterCount() + count);
		editor.commit();
	}
	
	/**
	 * Works like increaseEnterCount but clamps at zero: with a stored 3, decreaseEnterCount(5)
	 * computes -2, stores 0 and leaves OldEnterCount at 3.
	 */
	public void decreaseEnterCount(int count) {
		setOldEnterCount(getEnterCount());
		int newCount = getEnterCount() - count;
		if(newCount<0) newCount = 0;
		editor.putInt(getID("EnterCount"), newCount);
		editor.commit();
	}
	
	/**
	 * Also records the previous value in OldEnterCount, so all three writers keep the old/new pair
	 * in step.
	 */
	public void setEnterCount(int count) {
		setOldEnterCount(getEnterCount());
		editor.putInt(getID("EnterCount"), count);
		editor.commit();
	}

	public int getEnterCount() {
		return prefs.getInt(getID("EnterCount"), 0);
	}
	
	public void setOldEnterCount(int count) {
		editor.putInt(getID("OldEnterCount"), count);
		editor.commit();
	}

	public int getOldEnterCount() {
		return prefs.getInt(getID("OldEnterCount"), 0);
	}
	
	public void setSettingMode(boolean flag){
		editor.putBoolean(getID("SettingMode"), flag);
		editor.commit();
	}
	
	public boolean wasSettingMode(){
		return prefs.getBoolean(getID("SettingMode"), false);
	}
	
	/**
	 * key passes through getID like every fixed setting, so a key such as "autoOpen" reads and
	 * writes the same entry as setAutoOpen and isAutoOpen.
	 */
	public void setBooleanForKey(String key, boolean flag){
		editor.putBoolean(getID(key), flag);
		editor.commit();
	}
	
	/**
	 * Missing keys read as false.
	 */
	public boolean getBooleanForKey(String key){
		return prefs.getBoolean(getID(key), false);
	}
	
}
