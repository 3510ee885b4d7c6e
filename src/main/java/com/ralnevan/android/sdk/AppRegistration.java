/*
 * Holds one application's registration (CP Id, a validity flag for it, package name, current and
 * pending user keys) together with its AppSettings, and moves it to and from SharedPreferences.
 * load and save use the same key names with the application's index appended, so a registration
 * saved under index "3" is read back only with "3". Equality and hashing look at the CP Id alone,
 * and list lookups such as contains and indexOf in the registry rely on that.
 */
package com.ralnevan.android.sdk;

import android.content.SharedPreferences;

/**
 * Registration data of one application: its CP Id, package name,
 * user keys and settings. Stored in the shared preferences under
 * keys suffixed with the application's index.
 */
class AppRegistration {
	
	private static final String CP_ID_DEFAULT = null;
	private static final String PACKAGE_NAME_DEFAULT = null;
	private static final String USER_KEY_DEFAULT = null;
	private static final String PENDING_USER_KEY_DEFAULT = null;
	
	private String cpId;
	private boolean cpIdValid;
	private String packageName;
	private String userKey;
	private String pendingUserKey;
	private AppSettings settings;
	
	public AppRegistration() {
		cpId = CP_ID_DEFAULT;
		// A new registration counts as valid until told otherwise, and the registry's aggregation
		// only honours apps whose flag is true.
		cpIdValid = true;
		packageName = PACKAGE_NAME_DEFAULT;
		userKey = USER_KEY_DEFAULT;
        pendingUserKey = PENDING_USER_KEY_DEFAULT;
        settings = new AppSettings();
	}
	
	public String getCpId() {
		return cpId;
	}
	
	public void setCpId(String cpId) {
		this.cpId = cpId;
	}
	
	public boolean isCpIdValid() {
		return cpIdValid;
	}
	
	public void setCpIdValid(boolean cpIdValid) {
		this.cpIdValid = cpIdValid;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	public String getUserKey() {
		return userKey;
	}
	
	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}
	
    public String getPendingUserKey() {
		return pendingUserKey;
	}
	
	public void setPendingUserKey(String pendingUserKey) {
		this.pendingUserKey = pendingUserKey;
	}
	
	public AppSettings getSettings() {
		return settings;
	}
	
	public void setSettings(AppSettings settings) {
		this.settings = settings;
	}

	/**
	 * Hashes only the CP Id, matching equals. A null CP Id gives 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getCpId() == null) ? 0 : getCpId().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof AppRegistration))
			return false;
		AppRegistration other = (AppRegistration) obj;
		// Two registrations with null CP Ids are equal, so addApp treats a second app without a CP
		// Id as already present.
		if (getCpId() == null) {
			return other.getCpId() == null;
		}
		return getCpId().equals(other.getCpId());
	}

	public static AppRegistration load(SharedPreferences preferences, String appIdx) {
		
		AppRegistration appRegistration = null;
		
		AppSettings appSettings = AppSettings.load(preferences, appIdx);

		String cpId = CP_ID_DEFAULT;
		boolean cpIdValid = true;
		String packageName = PACKAGE_NAME_DEFAULT;
		String userKey = USER_KEY_DEFAULT;
        String pendingUserKey = PENDING_USER_KEY_DEFAULT;
		
		// Each missing key falls back to the defaults above. With nothing stored for this index,
		// the result has null strings, a CP Id flag of true and the settings returned by
		// AppSettings.load.
		cpId = preferences.getString("CP_ID"+appIdx, cpId);
		cpIdValid = preferences.getBoolean("CP_ID_IS_VALID"+appIdx, cpIdValid);
		packageName = preferences.getString("PACKAGE_NAME"+appIdx, packageName);
		userKey = preferences.getString("USER_KEY"+appIdx, userKey);
        pendingUserKey = preferences.getString("PENDING_USER_KEY"+appIdx, pendingUserKey);

        appRegistration = new AppRegistration();
        appRegistration.setCpId(cpId);
		appRegistration.setCpIdValid(cpIdValid);
		appRegistration.setPackageName(packageName);
		appRegistration.setUserKey(userKey);
        appRegistration.setPendingUserKey(pendingUserKey);
		appRegistration.setSettings(appSettings);
		
		return appRegistration;
	}

	public void save(SharedPreferences.Editor editor, String appIdx) {
		// Index "0" gives keys such as CP_ID0 and USER_KEY0, the same names load reads.
		editor.putString("CP_ID"+appIdx, this.cpId);
		editor.putBoolean("CP_ID_IS_VALID"+appIdx, this.cpIdValid);
        editor.putString("PACKAGE_NAME"+appIdx, this.packageName);
		editor.putString("USER_KEY"+appIdx, this.userKey);
        editor.putString("PENDING_USER_KEY"+appIdx, this.pendingUserKey);
		// AppSettings.save writes its own index-suffixed keys into this editor and commits them
		// itself; the commit below then covers the keys written here.
		getSettings().save(editor, appIdx);
		editor.commit();
    }
}
