package com.ralnevan.android.sdk;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class MainServiceTest extends SdkTestCase {

	private final List<String> events = new ArrayList<>();

	private final IRegisterCpIdListener cpIdListener = new IRegisterCpIdListener.Stub() {
		public void onCpIdRegistered(String cpId) {
			events.add("registered " + cpId);
		}
	};

	private final ISetUserKeyListener keyListener = new ISetUserKeyListener.Stub() {
		public void onUserKeySet(String cpId) {
			events.add("set " + cpId);
		}

		public void onUserKeyRegistered(String userKey, boolean preferred, String established) {
			events.add("key " + userKey + " " + preferred + " " + established);
		}
	};

	@Test
	public void registerCpIdThenUserKey() throws Exception {
		createService();
		binder.registerCpId("CP1", app.getPackageName(), cpIdListener);
		binder.setUserKey("CP1", "KEY1", keyListener);
		await(() -> events.size() == 3);
		assertEquals("[registered CP1, set CP1, key KEY1 true KEY1]", events.toString());
		assertEquals("KEY1", binder.getUserKey("CP1"));
		assertEquals("KEY1", server.acceptedKey(service.getSdkDeviceId(), "CP1"));
	}
}
