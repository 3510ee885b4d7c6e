package com.ralnevan.android.sdk;

interface IRegisterCpIdListener {
	void onCpIdRegistered(String cpId);
}
