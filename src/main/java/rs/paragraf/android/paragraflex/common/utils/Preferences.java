/*
 * Reads and writes app settings as typed key-value pairs in the private SharedPreferences file
 * named by PREFS_NAME, fetched anew from Lex.getContext() on each access. Each setter writes with
 * commit(), which stores synchronously on the calling thread and drops the success flag it
 * returns. Getters fall back to null, false, SUBSCRIBER or RS when a key has never been written,
 * and contains lets callers tell an unwritten key from a stored default.
 */
package rs.paragraf.android.paragraflex.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

import rs.paragraf.android.paragraflex.Lex;

/**
 * Predstavlja upotrebu SharedPrefences klase za persistenciju podataka u
 * konfiguracionom fajlu
 */
public class Preferences {
	/**
	 * These key strings are persisted in the file, so renaming one leaves earlier stored values
	 * unreadable under the new key.
	 */
	public static final String KEY_APP_VERSION = "appVersion";
	public static final String KEY_DOMAIN = "domain";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_SESSION_USERNAME = "susername";
	public static final String KEY_SESSION_PASSWORD = "spassword";
	public static final String KEY_ACCOUNT_TYPE = "account_type";
    public static final String KEY_FCM_ID = "fcmRegId";
	public static final String KEY_NOTIF_APP_EXISTED = "existed";
	public static final String KEY_LETTER = "letter";
	public static final String PREFS_NAME = "lexdroid";

	public static final void setUsername(String username) {
		getPreferences().edit().putString(KEY_USERNAME, username).commit();
	}

	public static final String getUsername() {
		return getPreferences().getString(KEY_USERNAME, null);
	}

	public static final void setAccountType(AccountType type) {
		// Null is stored as SUBSCRIBER, the same default getAccountType uses for an absent key, so
		// a null argument and a missing key read back alike.
		type = type == null ? AccountType.SUBSCRIBER : type;
		getPreferences().edit().putInt(KEY_ACCOUNT_TYPE, type.id()).commit();
	}

	public static final AccountType getAccountType() {
		return AccountType.getById(getPreferences().getInt(KEY_ACCOUNT_TYPE, AccountType.SUBSCRIBER.id()));
	}

	public static final void setPassword(String pass) {
		getPreferences().edit().putString(KEY_PASSWORD, pass).commit();
	}

	public static final String getPassword() {
		return getPreferences().getString(KEY_PASSWORD, null);
	}

	public static final void setSessionUsername(String username) {
		getPreferences().edit().putString(KEY_SESSION_USERNAME, username).commit();
	}

	public static final String getSessionUsername() {
		return getPreferences().getString(KEY_SESSION_USERNAME, null);
	}

	public static final void setSessionPassword(String pass) {
		getPreferences().edit().putString(KEY_SESSION_PASSWORD, pass).commit();
	}

	public static final String getSessionPassword() {
		return getPreferences().getString(KEY_SESSION_PASSWORD, null);
	}

	public static final void setCyr(boolean cyr) {
		getPreferences().edit().putBoolean(KEY_LETTER, cyr).commit();
	}

	public static final boolean getCyr() {
		return getPreferences().getBoolean(KEY_LETTER, false);
	}

	public static final void setNotifAppExisted(boolean existed) {
		getPreferences().edit().putBoolean(KEY_NOTIF_APP_EXISTED, existed).commit();
	}

	public static final boolean getNotifAppExisted() {
		return getPreferences().getBoolean(KEY_NOTIF_APP_EXISTED, false);
	}

	public static final void setServerDomain(ServerEndpoint domain) {
		// Stores the constant's name(), not its URL; a null domain throws NullPointerException
		// here.
		getPreferences().edit().putString(KEY_DOMAIN, domain.name()).commit();
	}

	public static final ServerEndpoint getServerDomain() {
		// valueOf throws IllegalArgumentException if the stored string no longer matches a
		// ServerEndpoint constant name, so renaming a constant breaks reads of values stored
		// before the rename.
		return ServerEndpoint.valueOf(getPreferences().getString(KEY_DOMAIN, ServerEndpoint.RS.name()));
	}

	public static final boolean contains(String key) {
		return getPreferences().contains(key);
	}

	public static final void setAppVersion(String version) {
		getPreferences().edit().putString(KEY_APP_VERSION, version).commit();
	}

	public static final String getAppVersion() {
		return getPreferences().getString(KEY_APP_VERSION, null);
	}

	public static final void setFcmId(String id) {
		getPreferences().edit().putString(KEY_FCM_ID, id).commit();
	}

	public static final String getFcmId() {
		return getPreferences().getString(KEY_FCM_ID, null);
	}

	/**
	 * Every accessor goes through here; Context.MODE_PRIVATE keeps the file readable only by this
	 * app.
	 */
	private static SharedPreferences getPreferences() {
		return Lex.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The same listener instance must be passed to unregisterListener to remove it; it is notified
	 * of changes to any key in this file.
	 */
	public static void registerListener(OnSharedPreferenceChangeListener listener) {
		getPreferences().registerOnSharedPreferenceChangeListener(listener);
	}

	public static void unregisterListener(OnSharedPreferenceChangeListener listener) {
		getPreferences().unregisterOnSharedPreferenceChangeListener(listener);
	}

}
