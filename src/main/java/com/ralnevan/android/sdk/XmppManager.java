/*
 * Owns the single XMPP connection, held in one field that is guarded by this object's lock. Every
 * send first calls login, which reuses an authenticated connection or builds a new one, so callers
 * never connect explicitly. Each request is an IQ set that blocks its calling thread until the
 * matching reply arrives or Smack's reply timeout passes. connect and registerUserKey push that
 * blocking work onto the task runner. Pushed notifications arrive on a packet listener, which is
 * attached to each new connection before login.
 */
package com.ralnevan.android.sdk;

import android.content.Intent;
import android.os.Handler;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;

import java.util.List;

/**
 * The one connection to the push server. It logs the device in, registers user keys, sends
 * statistics and locations, and turns each notification the server pushes into a
 * SHOW_NOTIFICATION broadcast to the app registered under its CP Id.
 */
class XmppManager {

	interface ConnectionListener {
		public void onConnected();
		public void onDisconnected();
		public void onConnectionError(Exception e);
	}

	interface SendDeviceStatisticsListener {
		public void onSuccess();
	}

	/**
	 * Hears the server's answer to a user key registration; not called when none came.
	 */
	interface RegistrationListener {
		public void onResult(RegistrationResult result);
	}

	/**
	 * The standard XMPP client port.
	 */
	private static final int PORT = 5222;
	private static final String RESOURCE = "sdk";
	private static final String NOTIFICATION_NAMESPACE = "ralnevan:notification";

	// Element of a pushed notification and the SHOW_NOTIFICATION extra that MainReceiver reads.
	private static final String[][] NOTIFICATION_EXTRAS = {
		{"id", "NOTIFICATION_ID"}, {"cpId", "NOTIFICATION_CP_ID"}, {"ticker", "NOTIFICATION_TICKER"},
		{"title", "NOTIFICATION_TITLE"}, {"details", "NOTIFICATION_DETAILS"}, {"url", "NOTIFICATION_URL"},
		{"actionComponent", "NOTIFICATION_ACTION_COMPONENT"}, {"actionLabel", "NOTIFICATION_ACTION_LABEL"},
		{"actionName", "NOTIFICATION_ACTION_NAME"}, {"actionCategories", "NOTIFICATION_ACTION_CATEGORIES"},
		{"actionData", "NOTIFICATION_ACTION_DATA"}};

	static {
		// Runs once, when the class loads, so that registration replies are parsed by
		// RegistrationResponseProvider. registerUserKey acts only on answers that come out as
		// RegistrationResult.
		ProviderManager.getInstance().addIQProvider("registration", "ralnevan:iq:registration",
				new RegistrationResponseProvider());
	}

	private final MainService service;
	private final ConnectionListener listener;
	private final MainService.TaskRunner taskRunner;
	/**
	 * Null until the first successful login and again after disconnect. It is read and written
	 * only under this object's lock.
	 */
	private XMPPConnection connection;

	public XmppManager(MainService service, ConnectionListener listener, MainService.TaskRunner taskRunner) {
		this.service = service;
		this.listener = listener;
		this.taskRunner = taskRunner;
	}

	/**
	 * Connects and logs in on the task runner, unless already logged in.
	 */
	public void connect() {
		taskRunner.submit(new Runnable() {
			public void run() {
				login(true);
			}
		});
	}

	/**
	 * Logs the device in with its id at the configured host. The listener hears of the connection,
	 * and of an error only when reportError is set: its answer to an error sends again.
	 * @return whether the device is logged in
	 */
	private boolean login(boolean reportError) {
		synchronized (this) {
			// An existing authenticated connection returns true without calling onConnected again.
			if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
				return true;
			}
			ConnectionConfiguration config = new ConnectionConfiguration(PreferenceKeys.getHost(service), PORT);
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			// With Smack's own reconnection off, a dropped connection is rebuilt only by the next
			// connect or send calling login.
			config.setReconnectionAllowed(false);
			config.setRosterLoadedAtLogin(false);
			XMPPConnection newConnection = new XMPPConnection(config);
			try {
				newConnection.connect();
				// The listener is attached before login, so a notification pushed as soon as the
				// session starts already has a handler.
				newConnection.addPacketListener(notificationListener,
						new PacketExtensionFilter("notification", NOTIFICATION_NAMESPACE));
				// The SDK device id serves as both username and password.
				newConnection.login(service.getSdkDeviceId(), service.getSdkDeviceId(), RESOURCE);
			} catch (XMPPException e) {
				// The failed connection is dropped, and the field keeps its previous value.
				newConnection.disconnect();
				if (reportError) {
					listener.onConnectionError(e);
				}
				return false;
			}
			connection = newConnection;
		}
		// Called outside the lock, so listener work such as UserKeyManager re-registering keys
		// does not hold this manager's monitor.
		listener.onConnected();
		return true;
	}

	/**
	 * Passing a presence sends it while closing. onDisconnected fires only when a connection
	 * existed.
	 */
	public synchronized void disconnect(Presence unavailablePresence) {
		if (connection != null) {
			if (unavailablePresence != null) {
				connection.disconnect(unavailablePresence);
			} else {
				connection.disconnect();
			}
			connection = null;
			listener.onDisconnected();
		}
	}

	public void shutdown() {
		disconnect(null);
	}

	/**
	 * Registers the user key of an app with the server, on the task runner. The answer reaches the
	 * listener through the handler, or directly when the handler is null.
	 */
	public void registerUserKey(final String cpId, final String userKey, final String deviceId, final boolean pending,
			final Handler handler, final RegistrationListener registrationListener) {
		taskRunner.submit(new Runnable() {
			public void run() {
				// Example: cpId CP1, userKey "K&1", deviceId D and pending true give <registration
				// ...><cpId>CP1</cpId><userKey>K&amp;1</userKey><deviceId>D</deviceId><pending>true</pending></registration>.
				String xml = "<registration xmlns=\"ralnevan:iq:registration\">" + element("cpId", cpId)
						+ element("userKey", userKey) + element("deviceId", deviceId)
						+ element("pending", Boolean.toString(pending)) + "</registration>";
				// Sent to the address held under the registration key in preferences.
				final IQ answer = send(xml, PreferenceKeys.getRegistrationKey(service));
				// With no answer (failed login or timeout), or an answer of another type, the
				// listener is never called. UserKeyManager then leaves the key pending.
				if (answer instanceof RegistrationResult && registrationListener != null) {
					Runnable callback = new Runnable() {
						public void run() {
							registrationListener.onResult((RegistrationResult) answer);
						}
					};
					// Posting moves the callback from the task runner's thread onto the handler's
					// thread.
					if (handler != null) {
						handler.post(callback);
					} else {
						callback.run();
					}
				}
			}
		});
	}

	public void sendNotificationStatistics(List<Notification> notifications) {
		// Runs on the caller's thread and blocks until the answer or the timeout; the answer is
		// ignored.
		send(new NotificationStatisticsPacket(notifications), PreferenceKeys.getStatsDetailKey(service));
	}

	public void sendDeviceStatistics(StatsData stats, SendDeviceStatisticsListener statisticsListener) {
		IQ answer = send("<statistics xmlns=\"ralnevan:iq:statistics\">" + stats.toXml() + "</statistics>",
				PreferenceKeys.getStatsKey(service));
		// Only a RESULT answer counts as success. An error IQ or no answer gives no callback.
		if (answer != null && answer.getType() == IQ.Type.RESULT && statisticsListener != null) {
			statisticsListener.onSuccess();
		}
	}

	public void sendLocation(String locationInfo, String hash) {
		// The hash is XML-escaped. The location text goes into CDATA unchanged.
		send("<locationupdate xmlns=\"ralnevan:iq:locationupdate\" hash=\"" + StringUtils.escapeForXML(hash)
				+ "\"><![CDATA[" + locationInfo + "]]></locationupdate>", PreferenceKeys.getLocationUpdateKey(service));
	}

	private IQ send(final String childElementXml, String to) {
		return send(new IQ() {
			public String getChildElementXML() {
				return childElementXml;
			}
		}, to);
	}

	/**
	 * Sends an IQ set, logging in first when needed, and waits for the answer.
	 * @return the answer, or null when the device could not log in or no answer came in time
	 */
	private IQ send(IQ packet, String to) {
		// Uses login(false), so a failed send is not reported as a connection error and just
		// yields null.
		if (!login(false)) {
			return null;
		}
		XMPPConnection current;
		// Copied under the lock, so the rest of the send uses one connection object even if
		// another thread replaces the field.
		synchronized (this) {
			current = connection;
		}
		packet.setTo(to);
		packet.setType(IQ.Type.SET);
		// The collector, filtered by packet id, is created before sending so that a fast reply is
		// not missed.
		PacketCollector collector = current.createPacketCollector(new PacketIDFilter(packet.getPacketID()));
		current.sendPacket(packet);
		// Returns null when the reply timeout passes first.
		Packet answer = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		// Cancelling stops the collector from holding later packets.
		collector.cancel();
		return (IQ) answer;
	}

	/**
	 * Writes {@code <name>value</name>} with the value escaped, or {@code <name/>} for null.
	 */
	static String element(String name, String value) {
		if (value == null) {
			return "<" + name + "/>";
		}
		return "<" + name + ">" + StringUtils.escapeForXML(value) + "</" + name + ">";
	}

	/**
	 * Broadcasts a pushed notification to the package of the app registered under its CP Id.
	 */
	private final PacketListener notificationListener = new PacketListener() {
		public void processPacket(Packet packet) {
			DefaultPacketExtension notification = (DefaultPacketExtension) packet.getExtension("notification",
					NOTIFICATION_NAMESPACE);
			// A fresh AppRegistry is read for each packet, so the current registrations are used.
			// A notification for an unknown CP Id is dropped.
			AppRegistration app = new AppRegistry(service, taskRunner).findAppByCpId(notification.getValue("cpId"));
			if (app == null) {
				return;
			}
			Intent intent = new Intent("com.ralnevan.android.sdk.SHOW_NOTIFICATION");
			// Restricts the broadcast to the app registered under that CP Id.
			intent.setPackage(app.getPackageName());
			for (String[] extra : NOTIFICATION_EXTRAS) {
				intent.putExtra(extra[1], notification.getValue(extra[0]));
			}
			service.sendBroadcast(intent);
		}
	};
}
