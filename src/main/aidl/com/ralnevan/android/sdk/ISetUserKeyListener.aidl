package com.ralnevan.android.sdk;

interface ISetUserKeyListener {
	void onUserKeySet(String cpId);
	void onUserKeyRegistered(String userKey, boolean isPreferredUserKey, String establishedUserKey);
}
