package com.ralnevan.android.sdk;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public final class MainService extends Service implements LocationListener {
	// static fields
	static final String serviceAction = IMainService.class.getName();
	static final String serviceClassName = MainService.class.getName();
	
	// handler messages
	private static final int MSG_CHECK_LOCATION_PROVIDERS = 5;
	private static final int MSG_ONLOCATIONCHANGED = 1;
	private static final int MSG_CHECK_ALL_LOCATION_PROVIDERS = 2;
	private static final int MSG_REFRESH_LOCATION_SETTINGS = 3;
	private static final int MSG_NETWORK_CHANGE = 4;
	
	// delays in milliseconds
	private static final long NETWORK_TIMEOUT = 5 * 60 * 1000;
	private static final long LOCATION_PROVIDER_CHECK_QUICK = 5 * 1000;
	private static final long LOCATION_PROVIDER_CHECK_DELAY = 15 * 1000;
	private static final long LOCATION_PROVIDER_CHECK_OFFLINE = 30 * 60 * 1000;
	private static final long LOCATION_DELTA_MOVE = 5 * 60 * 1000;
	private static final long LOCATION_DELTA_STATIONARY = 30 * 60 * 1000;
	
	// tracking states
	private static final int LOCATION_STATE_MOVE = 0;
	private static final int LOCATION_STATE_STATIONARY = 1;
	private static final int LOCATION_STATE_FLAPPING = 2;
	
	// intent extras and service actions
	private static final String STAT_SERVICE_ACTION = "SERVICE_ACTION";
	private static final String STAT_SERVICE_ACTION_PACKAGE = "SERVICE_ACTION_PACKAGE";
	private static final String STAT_PACKAGE_ACTION = "PACKAGE_ACTION";
	private static final String STAT_PACKAGE_NAME = "PACKAGE_NAME";
	private static final String STAT_SERVICE_ACTION_NOTIFICATION_STATISTICS = "SERVICE_ACTION_NOTIFICATION_STATISTICS";
	private static final String STAT_LIST_SIZE = "STATS_LIST_SIZE";
	private static final String STAT_SERVICE_ACTION_DEVICE_STATISTICS = "SERVICE_ACTION_DEVICE_STATISTICS";
	private static final String STAT_DEVICE_STATISTICS_RATE = "DEVICE_STATISTICS_RATE";
	private static final String DEVICE_STATISTICS_RATE_LIMIT = "DEVICE_STATISTICS_RATE_LIMIT";
	private static final String DEVICE_STATISTICS_GUARANTEED = "DEVICE_STATISTICS_GUARANTEED";
	private static final String STAT_SERVICE_ACTION_LOCATION_UPDATE = "SERVICE_ACTION_LOCATION_UPDATE";
	private static final String STAT_SERVICE_ACTION_HOST = "SERVICE_ACTION_HOST";
	private static final String STAT_SERVICE_ACTION_SEND_SETTINGS = "SERVICE_ACTION_SEND_SETTINGS";
	private static final String STAT_SERVICE_ACTION_SHUTDOWN = "SERVICE_ACTION_SHUTDOWN";
	private static final String STAT_SERVICE_ACTION_REGISTER_CP_ID = "SERVICE_ACTION_REGISTER_CP_ID";
	private static final String STAT_SERVICE_ACTION_CHANGE_CP_ID = "SERVICE_ACTION_CHANGE_CP_ID";
	private static final String STAT_SERVICE_ACTION_SET_USER_KEY = "SERVICE_ACTION_SET_USER_KEY";
	private static final String STAT_SERVICE_ACTION_REGISTER_USER_KEY_REDUNDANTLY = "SERVICE_ACTION_REGISTER_USER_KEY_REDUNDANTLY";
	private static final String STAT_CP_ID = "APP_SETTINGS_CP_ID";
	private static final String STAT_APP_SETTINGS_PACKAGE_NAME = "APP_SETTINGS_PACKAGE_NAME";
	private static final String STAT_APP_SETTINGS_USER_KEY = "APP_SETTINGS_USER_KEY";
	private static final String STAT_APP_SETTINGS_PENDING_USER_KEY = "APP_SETTINGS_PENDING_USER_KEY";
	private static final String STAT_APP_SETTINGS_NOTIFS = "APP_SETTINGS_DELIVER_NOTIFICATIONS";
	private static final String STAT_APP_SETTINGS_TRACKING = "APP_SETTINGS_TRACK_LOCATION";
	private static final String STAT_APP_SETTINGS_TRACKING_FREQ = "APP_SETTINGS_LOCATION_TRACKING_FREQUENCY";
	private static final String STAT_APP_SETTINGS_GPS = "APP_SETTINGS_USE_GPS";
	private static final String STAT_APP_SETTINGS_GPS_FREQ = "APP_SETTINGS_GPS_USAGE_FREQUENCY";
	private static final String STAT_APP_SETTINGS_STATISTICS = "APP_SETTINGS_SEND_APP_STATISTICS";
	private static final String STAT_OLD_CP_ID = "APP_SETTINGS_OLD_CP_ID";
	private static final String STAT_NEW_CP_ID = "APP_SETTINGS_NEW_CP_ID";
	private static final String STAT_NEW_PACKAGE_NAME = "APP_SETTINGS_NEW_PACKAGE_NAME";
	
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	
	
	private long lastLocationUpdateTime = 0;
	private long lastFixTime = 0;
	private int trackingState ;
	private boolean waitingForNetwork = false;
	
	// location tracking
	private LocationManager locationManager;
	private LocationListener locationListener;
	
	// telephony manager for accessing the base station
	private TelephonyManager telephonyManager;
	private WifiManager wifiManager;
	private ConnectivityManager connectivityManager;
	
	private String deviceId;
	private String sdkKey;
	
	private LocationHistory locationHistory;
	private LocationInfo lastLocation;
	
	private XmppManager xmppManager;
	private AppRegistry cpIdStore;
	private StatsRequester statsRequester;
	private UserKeyManager userKeyManager;
	private AppSettings appSettings;
	
	private Set<BroadcastReceiver> receivers = new HashSet<BroadcastReceiver>();
	
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	private TaskRunner taskRunner = new TaskRunner() {
		private List<Future<?>> futures = new ArrayList<Future<?>>();
		private boolean paused = false;
		
		public Future<?> submit(Runnable task) {
			Future<?> future = null;
			
			synchronized (this) {
				removeFinished();
				
				if (!executor.isShutdown() && task != null && !paused) {
					try {
						future = executor.submit(task);
						futures.add(future);
					} catch (RejectedExecutionException e) {
						// do-nothing
					}
				}
			}

			return future;
		}
		
		public void scheduleRefresh() {
			submit(new Runnable() {
				public void run() {
					synchronized (this) {
						removeFinished();
						stopIfUnused();
					}
				}
			});
		}
		
		public synchronized void cancelAll() {
			for (Future<?> future : futures) {
				future.cancel(true);
			}
		}
		
		public void resume() {
			synchronized (this) {
				paused = false;
			}
		}
		
		public void pause() {
			synchronized (this) {
				paused = true;
			}
		}
		
		private synchronized void removeFinished() {
			List<Future<?>> finished = new ArrayList<Future<?>>();
			
			for (Future<?> future : futures) {
				if (future.isDone() || future.isCancelled()) {
					finished.add(future);
				}
			}
			
			futures.removeAll(finished);
		}
	};
	
	private static boolean cdmaSupported;
	
	static {
		try {
			cdmaSupported = SdkUtils.isCdmaSupported();
		} catch (Throwable e) {
			cdmaSupported = false;
		}
	}
	
	private final IMainService.Stub binder = new IMainService.Stub(){

		public void registerCpId(final String cpId, final String packageName, final IRegisterCpIdListener listener) 
				throws RemoteException {
			if (cpId == null || cpId.length() <= 0) {
				return;
			}
			
			AppRegistration cpIdRegistration = cpIdStore.findAppByCpId(cpId);
			
			if (cpIdRegistration == null) {
				cpIdRegistration = new AppRegistration();
			}
			
			cpIdRegistration.setCpId(cpId);
			cpIdRegistration.setPackageName(packageName);
			cpIdStore.addApp(cpIdRegistration);
			
			AppSettings settings = cpIdRegistration.getSettings();
			
			setNotificationsDelivery(cpId, settings.isDeliverNotifications());
			setLocationTracking(cpId, settings.isDoLocationUpdates(), 0);
			setLocationTrackingFrequency(cpId, settings.getLocationUpdatesFrequency());
			setGpsUsage(cpId, settings.isUseGpsProvider());
			setGpsUsageFrequency(cpId, settings.getGpsProviderFrequency());
			
			if (listener != null) {
				listener.onCpIdRegistered(cpId);
			}
		}

		public void changeCpId(String oldCpId, String newCpId, 
				String newPackageName, IRegisterCpIdListener listener)
				throws RemoteException {
			if (oldCpId == null || oldCpId.length() <= 0 || 
					newCpId == null || newCpId.length() <= 0) {
				return;
			}
			
			String callbackCpId = oldCpId;
			
			AppRegistration cpIdRegistration = cpIdStore.findAppByCpId(oldCpId);
			
			if (cpIdRegistration != null) {
				cpIdRegistration.setCpId(newCpId);
				cpIdRegistration.setPackageName(newPackageName);
				cpIdStore.saveApp(cpIdRegistration);
				callbackCpId = newCpId;
			}
			
			if (listener != null) {
				listener.onCpIdRegistered(callbackCpId);
			}
		}

		public void setUserKey(String cpId, String userKey, ISetUserKeyListener listener) throws RemoteException {
			MainService.this.setUserKey(cpId, userKey, false, listener);
		}

		public void setLocationTracking(String cpId, boolean doLocationUpdates, int locationUpdatesFrequency)
				throws RemoteException {
			setLocationTrackingFor(cpId, doLocationUpdates, 0);
			setLocationTrackingFrequency(cpId, locationUpdatesFrequency);
		}
		
		public boolean setLocationTrackingFrequency(String cpId, int frequency) throws RemoteException {
			if (frequency < 5) {
				return false;
			}
			
			AppRegistration cpIdRegistration = cpIdStore.findAppByCpId(cpId);
			
			if (cpIdRegistration != null) {
				AppSettings settings = cpIdRegistration.getSettings();
				settings.setLocationUpdatesFrequency(frequency);
				cpIdStore.saveApp(cpIdRegistration);
				refreshSettings();
				return true;
			}
			
			return false;
		}

		public void setGpsUsage(String cpId, boolean useGpsProvider) throws RemoteException {
			boolean wasUsingGps = appSettings.isUseGpsProvider();
			
			AppRegistration cpIdRegistration = cpIdStore.findAppByCpId(cpId);
			
			if (cpIdRegistration != null) {
				AppSettings settings = cpIdRegistration.getSettings();
				settings.setUseGpsProvider(useGpsProvider);
				cpIdStore.saveApp(cpIdRegistration);
				refreshSettings();
			} else {
				return;
			}
			
			if (appSettings.isDoLocationUpdates() && !wasUsingGps && 
					appSettings.isUseGpsProvider()) {
				requestLocation(false);
			}
		}

		public void setNotificationsDelivery(String cpId, boolean deliverNotifications) throws RemoteException {
			setNotificationsDeliveryFor(cpId, deliverNotifications);
		}
		
		public boolean setGpsUsageFrequency(String cpId, int frequency) throws RemoteException {
			if (frequency < 5) {
				return false;
			}
			
			AppRegistration cpIdRegistration = cpIdStore.findAppByCpId(cpId);
			
			if (cpIdRegistration != null) {
				AppSettings settings = cpIdRegistration.getSettings();
				settings.setGpsProviderFrequency(frequency);
				cpIdStore.saveApp(cpIdRegistration);
				refreshSettings();
				return true;
			}
			
			return false;
		}

		public void setAppStatisticsSending(String cpId, boolean sendAppStatistics) throws RemoteException {
			setAppStatisticsFor(cpId, sendAppStatistics);
		}

		public String getUserKey(String cpId) throws RemoteException {
			String userKey = null;
			AppRegistration reg = cpIdStore.findAppByCpId(cpId);
			
			if (reg != null) {
				userKey = reg.getUserKey();
			}
			
			return userKey;
		}

		public boolean isDeliveringNotifications(String cpId) throws RemoteException {
			boolean deliverNotifications = true;
			AppRegistration reg = cpIdStore.findAppByCpId(cpId);
			
			if (reg != null) {
				deliverNotifications = reg.getSettings().isDeliverNotifications();
			}
			
			return deliverNotifications;
		}

		public boolean isTrackingLocation(String cpId) throws RemoteException {
			boolean doLocationUpdates = true;
			AppRegistration reg = cpIdStore.findAppByCpId(cpId);
			
			if (reg != null) {
				doLocationUpdates = reg.getSettings().isDoLocationUpdates();
			}
			
			return doLocationUpdates;
		}

		public int getLocationTrackingFrequency(String cpId) throws RemoteException {
			int locationUpdatesFrequency = 5;
			AppRegistration reg = cpIdStore.findAppByCpId(cpId);
			
			if (reg != null) {
				locationUpdatesFrequency = reg.getSettings().getLocationUpdatesFrequency();
			}
			
			return locationUpdatesFrequency;
		}

		public boolean isUsingGps(String cpId) throws RemoteException {
			boolean useGpsProvider = false;
			AppRegistration reg = cpIdStore.findAppByCpId(cpId);
			
			if (reg != null) {
				useGpsProvider = reg.getSettings().isUseGpsProvider();
			}
			
			return useGpsProvider;
		}

		public int getGpsUsageFrequency(String cpId) throws RemoteException {
			int gpsProviderFrequency = 20;
			AppRegistration reg = cpIdStore.findAppByCpId(cpId);
			
			if (reg != null) {
				gpsProviderFrequency = reg.getSettings().getGpsProviderFrequency();
			}
			
			return gpsProviderFrequency;
		}

		public boolean isSendingAppStatistics(String cpId) throws RemoteException {
			boolean sendAppStatistics = false;
			AppRegistration reg = cpIdStore.findAppByCpId(cpId);
			
			if (reg != null) {
				sendAppStatistics = reg.getSettings().isSendAppStatistics();
			}
			
			return sendAppStatistics;
		}
		
	};
	
	private void setNotificationsDeliveryFor(String cpId, boolean deliverNotifications) {
		AppRegistration cpIdRegistration = cpIdStore.findAppByCpId(cpId);
		
		if (cpIdRegistration != null) {
			AppSettings settings = cpIdRegistration.getSettings();
			settings.setDeliverNotifications(deliverNotifications);
			cpIdStore.saveApp(cpIdRegistration);
			refreshSettings();
			refreshNotifications();
		} else {
			return;
		}
		
		refreshLocationTracking();
	}

	private void setLocationTrackingFor(String cpId, boolean doLocationUpdates, int compareField) {
		AppRegistration cpIdRegistration = cpIdStore.findApp(cpId, compareField);
		
		if (cpIdRegistration != null) {
			AppSettings settings = cpIdRegistration.getSettings();
			settings.setDoLocationUpdates(doLocationUpdates);
			cpIdStore.saveApp(cpIdRegistration);
			refreshSettings();
		} else {
			return;
		}
		
		refreshLocationTracking();
		
		if (!doLocationUpdates) {
			// cancel any pending location checks
			handler.removeMessages(MSG_CHECK_ALL_LOCATION_PROVIDERS);
			handler.removeMessages(MSG_CHECK_LOCATION_PROVIDERS);
			handler.removeMessages(MSG_NETWORK_CHANGE);
		}
	}
	
	private void setAppStatisticsFor(String cpId, boolean sendAppStatistics) {
		AppRegistration cpIdRegistration = cpIdStore.findAppByCpId(cpId);
		
		if (cpIdRegistration != null) {
			AppSettings settings = cpIdRegistration.getSettings();
			settings.setSendAppStatistics(sendAppStatistics);
			cpIdStore.saveApp(cpIdRegistration);
			refreshSettings();
		} else {
			return;
		}
	}

	private void refreshNotifications() {
		if (appSettings.shouldDeliverNotifications()) {
			startTracking(this);
		} else {
			unregisterListeners();
			xmppManager.disconnect(null);
		}
	}
	
	private void refreshLocationTracking() {
		if (appSettings.isActive()) {
			startService(MainService.createServiceIntent(this));
		} else {
			taskRunner.scheduleRefresh();
		}
	}
	
	private void stopIfUnused() {
		if (!appSettings.isActive()) {
			shutdown();
		}
	}
	
	private void shutdown() {
		stopTracking();
		taskRunner.pause();
		stopSelf();
	}
	
	private void registerListeners() {
		// listens for data connection state changes
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		
		// Register a broadcast receiver for wifi access point changes
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		
		synchronized(receivers) {
			receivers.add(wifiStateReceiver);
			registerReceiver(wifiStateReceiver, filter);
		}
	}
	
	private void unregisterListeners() {
		// stops listening for data connection state changes
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		
		// Unregister the broadcast receiver for wifi access point changes
		try {
			synchronized(receivers) {
				unregisterReceiver(wifiStateReceiver);
				receivers.remove(wifiStateReceiver);
			}
		} catch (IllegalArgumentException e) {
			// do-nothing
		}
	}
	
	static Intent createServiceIntent(Context context) {
		return createVersionedIntent(context, getLatestSdkVersion(context));
	}
	
	static Intent createVersionedIntent(Context context, int version) {
		Intent intent = new Intent(serviceAction);
		intent.addCategory(serviceAction + ".V" + version);
		ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
		if (service != null) {
			intent.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
		}
		return intent;
	}
	
	static int getLatestSdkVersion(Context context) {
		int maxVersion = 1;
		
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(serviceAction);
		intent.addCategory(serviceAction);
		List<ResolveInfo> taggedServices = 
				packageManager.queryIntentServices(intent, PackageManager.GET_INTENT_FILTERS | PackageManager.GET_RESOLVED_FILTER);
		
		for (ResolveInfo resolveInfo : taggedServices) {
			IntentFilter filter = resolveInfo.filter;
			
			if (filter != null) {
				int count = filter.countCategories();
				
				for (int i = 0; i < count; i++) {
					String category = filter.getCategory(i);
					if (category != null && category.matches(serviceAction + ".V[1-9][0-9]*")) {
						int version = Integer.parseInt(category.replace(serviceAction + ".V", ""));
						if (version > maxVersion) {
							maxVersion = version;
						}
					}
				}
			}
		}
		
		return maxVersion;
	}
	
	private void refreshSettings() {
		appSettings = cpIdStore.aggregateSettings(null);
		handler.sendEmptyMessage(MSG_REFRESH_LOCATION_SETTINGS);
	}
	
	private void sendStatusOnNetworkChange() {
		taskRunner.submit(new Runnable() {
			public void run() {
				if (appSettings.shouldDeliverNotifications()) {
					xmppManager.connect();
				}
				
				if (waitingForNetwork) {
					waitingForNetwork = false;
					scheduleLocationCheck(false, LOCATION_PROVIDER_CHECK_DELAY);
				}
			}
		});
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		IBinder usedBinder = null;
			
		if (serviceAction.equals(intent.getAction())) {
			usedBinder = binder;
		}
		
		return usedBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		taskRunner.scheduleRefresh();
		// Return true so that, in the future when the service is reused, it
		// gets passed a fresh Intent in onRebind(Intent)
		return true;
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}
	
	private static void sendSettingsBroadcast(Context context) {
		Intent broadcast = new Intent("com.ralnevan.android.sdk.SEND_SETTINGS");
		broadcast.putExtra("APP_SETTINGS_SERVICE_VERSION", 1050);
		context.sendBroadcast(broadcast);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		final MainService service = this;
		
		prefs = getSharedPreferences("SdkPreferences", 0);
		prefsEditor = prefs.edit();
		
		locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
		locationListener = this;
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		deviceId = telephonyManager.getDeviceId();
		if (deviceId == null || deviceId.trim().length() == 0 || deviceId.matches("0+")) {
			if (prefs.contains("EMULATOR_DEVICE_ID")) {
				deviceId = prefs.getString("EMULATOR_DEVICE_ID", "");
			} else {
				deviceId = "EMU" + new Random(System.currentTimeMillis()).nextLong();
				prefsEditor.putString("EMULATOR_DEVICE_ID", deviceId);
				prefsEditor.commit();
			}
		}
		
		taskRunner.resume();
		
		cpIdStore = new AppRegistry(this, taskRunner);
		xmppManager = new XmppManager(service, xmppListener, taskRunner);
		
		userKeyManager = new UserKeyManager(xmppManager, cpIdStore, deviceId, 
                handler, new SettingsCallback() {
					public void onLocationTrackingChanged(String cpId,
							boolean enable, int compareField) {
						setLocationTrackingFor(cpId, enable, compareField);
					}
			public void onNotificationsChanged(String cpId, boolean enable) {
				setNotificationsDeliveryFor(cpId, enable);
			}
		});
		
		statsRequester = new StatsRequester();
		appSettings = cpIdStore.aggregateSettings(new Runnable() {
			public void run() {
				MainService.sendSettingsBroadcast(service);
			}
		});
		
		requestGpsUpdates();
		
		wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
		connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		
		sdkKey="";
		locationHistory = LocationHistory.getInstance();
		trackingState = LOCATION_STATE_MOVE;
		
		synchronized(receivers) {
			receivers.add(sdkVersionReceiver);
			registerReceiver(sdkVersionReceiver, new IntentFilter("SEND_RUNNING_SDK_VERSION"));
		}
		
		boolean isFirstRun = prefs.getBoolean("IS_FIRST_RUN", true);
		
		if (isFirstRun) {
			prefsEditor.putBoolean("IS_FIRST_RUN", false);
			prefsEditor.putString("xkey", sdkKey);
			prefsEditor.putString("hashToken", "");
			prefsEditor.commit(); 
			handler.postDelayed(new Runnable(){
				public void run() {
					taskRunner.submit(new Runnable() {
						public void run() {
								statsRequester.sendDeviceStatistics(service, deviceId, statsListener,
										false, appSettings.isSendAppStatistics());
						}
					});
				}
			}, 3*60*1000);
			
	
		}
		
		taskRunner.submit(new Runnable() {
			public void run() {
				if (appSettings.shouldDeliverNotifications()) {
					startTracking(service);
				}
				
				if (appSettings.isDoLocationUpdates()) {
					requestLocation(false);
				}
				
				userKeyManager.start();
				registerRedundantUserKeys();
				stopOldServiceVersions(service);
			}
		});
		
	}
	
	private void startTracking(Context context) {
		registerListeners();
		startService(MainService.createServiceIntent(context));
		xmppManager.connect();
	}
	
	private void requestGpsUpdates() {
		if (appSettings.isDoLocationUpdates() && appSettings.isUseGpsProvider()) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
					appSettings.getGpsProviderFrequency() * 60L * 1000, 100, locationListener);
		}
	}

	@Override
	public void onDestroy() {
		stopTracking();
		taskRunner.pause();
		executor.shutdown();
		
		synchronized(receivers) {
			for (BroadcastReceiver receiver : receivers) {
				unregisterReceiver(receiver);
			}
			receivers.clear();
		}
		
		super.onDestroy();
	}
	
	private void stopTracking() {
		locationManager.removeUpdates(locationListener);
		unregisterListeners(); 

		handler.removeMessages(MSG_CHECK_LOCATION_PROVIDERS);
		handler.removeMessages(MSG_ONLOCATIONCHANGED);
		handler.removeMessages(MSG_CHECK_ALL_LOCATION_PROVIDERS);
		handler.removeMessages(MSG_NETWORK_CHANGE);
		taskRunner.cancelAll();
		
		userKeyManager.stop();
		xmppManager.shutdown();
	}

	@Override
	public void onStart(final Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// The request is handled on the task runner instead of the calling thread.
		taskRunner.submit(new Runnable() {
			public void run() {
				Bundle bundle = intent == null ? null : intent.getExtras();
				if (bundle != null) {
					String serviceAction = bundle.getString(STAT_SERVICE_ACTION);
					if (STAT_SERVICE_ACTION_PACKAGE.equals(serviceAction)) {
						
						
						String packageAction = bundle.getString(STAT_PACKAGE_ACTION);
						String packageName = bundle.getString(STAT_PACKAGE_NAME);
						
						if (Intent.ACTION_PACKAGE_ADDED.equals(packageAction)) {
							// Only if the app is new.
							if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
								if (appSettings.isSendAppStatistics()) {
									sendAppStatistics(MainService.this, deviceId, statsListener, 
												Intent.ACTION_PACKAGE_ADDED, packageName, System.currentTimeMillis(), true);
								}
							} else if (appSettings.isSendAppStatistics()) {
								statsRequester.sendDeviceStatistics(MainService.this, deviceId, 
											statsListener, false, true);
							}
						} else if (Intent.ACTION_PACKAGE_REMOVED.equals(packageAction)) {
							// Only if the app is being permanently removed.
							if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
								if (appSettings.isSendAppStatistics()) {
									sendAppStatistics(MainService.this, deviceId, statsListener,
												Intent.ACTION_PACKAGE_REMOVED, packageName, System.currentTimeMillis(), true);
								}
								
								setLocationTrackingFor(packageName, false, 1);
							}
						}
					
					} else if (STAT_SERVICE_ACTION_NOTIFICATION_STATISTICS.equals(serviceAction)) {
						List<Notification> notifStats = new ArrayList<Notification>();
						
						int size = bundle.getInt(STAT_LIST_SIZE, 0);
						for (int i = 0; i < size; i++) {
							notifStats.add(new Notification().readFromBundle(bundle, Integer.toString(i)));
						}
						
						xmppManager.sendNotificationStatistics(notifStats);
					} else if (STAT_SERVICE_ACTION_DEVICE_STATISTICS.equals(serviceAction)) {
						String deviceStatisticsRate = bundle.getString(STAT_DEVICE_STATISTICS_RATE);
						if (DEVICE_STATISTICS_RATE_LIMIT.equals(deviceStatisticsRate)) {
							sendDeviceStatistics(MainService.this, deviceId, statsListener, appSettings.isSendAppStatistics());
						} else if (DEVICE_STATISTICS_GUARANTEED.equals(deviceStatisticsRate)) {
							statsRequester.sendDeviceStatistics(MainService.this, deviceId, statsListener, false, appSettings.isSendAppStatistics());
						}
					} else if (STAT_SERVICE_ACTION_LOCATION_UPDATE.equals(serviceAction)) {
						requestLocation(true);
					} else if (STAT_SERVICE_ACTION_HOST.equals(serviceAction)) {
					} else if (STAT_SERVICE_ACTION_SEND_SETTINGS.equals(serviceAction)) {
						// Updates from all the local package sdk settings
						
						if (bundle.containsKey(STAT_CP_ID) && 
	                			bundle.containsKey(STAT_APP_SETTINGS_PACKAGE_NAME) && 
	                			bundle.containsKey(STAT_APP_SETTINGS_USER_KEY) && 
	                			bundle.containsKey(STAT_APP_SETTINGS_PENDING_USER_KEY) && 
	                			bundle.containsKey(STAT_APP_SETTINGS_NOTIFS) && 
	                			bundle.containsKey(STAT_APP_SETTINGS_TRACKING) && 
	                			bundle.containsKey(STAT_APP_SETTINGS_TRACKING_FREQ) && 
	                			bundle.containsKey(STAT_APP_SETTINGS_GPS) && 
	                			bundle.containsKey(STAT_APP_SETTINGS_GPS_FREQ)) {
							String cpId = bundle.getString(STAT_CP_ID);
	                		String packageName = bundle.getString(STAT_APP_SETTINGS_PACKAGE_NAME);
	                    	String userKey = bundle.getString(STAT_APP_SETTINGS_USER_KEY);
	                    	String pendingUserKey = bundle.getString(STAT_APP_SETTINGS_PENDING_USER_KEY);
	                		boolean deliverNotifications = bundle.getBoolean(STAT_APP_SETTINGS_NOTIFS);
	                    	boolean doLocationUpdates = bundle.getBoolean(STAT_APP_SETTINGS_TRACKING);
	                    	int locationUpdatesFrequency = bundle.getInt(STAT_APP_SETTINGS_TRACKING_FREQ);
	                    	boolean useGpsProvider = bundle.getBoolean(STAT_APP_SETTINGS_GPS);
	                    	int gpsProviderFrequency = bundle.getInt(STAT_APP_SETTINGS_GPS_FREQ);
	                    	boolean sendAppStatistics = bundle.getBoolean(STAT_APP_SETTINGS_STATISTICS, false);
	                    	
	                    	if (cpId == null || cpId.length() <= 0) {
	                    		return;
	                    	}
	                    	
	                    	// Get the registration for this cp id, if it already exists.
	                    	AppRegistration cpIdRegistration = cpIdStore.findAppByCpId(cpId);
	                    	
	                    	boolean exists = cpIdRegistration != null;
	                    	
	                    	if (!exists) {
	                    		cpIdRegistration = new AppRegistration();
	                    	}
	                    	
	                    	cpIdRegistration.setCpId(cpId);
	                    	cpIdRegistration.setPackageName(packageName);
	                    	cpIdRegistration.setUserKey(userKey);
	                    	cpIdRegistration.setPendingUserKey(pendingUserKey);
	                    	
	                    	AppSettings settings = cpIdRegistration.getSettings();
	                    	settings.setDeliverNotifications(deliverNotifications);
	                    	settings.setDoLocationUpdates(doLocationUpdates);
	                    	settings.setLocationUpdatesFrequency(locationUpdatesFrequency);
	                    	settings.setUseGpsProvider(useGpsProvider);
							settings.setGpsProviderFrequency(gpsProviderFrequency);
							settings.setSendAppStatistics(sendAppStatistics);
							
							if (!exists) {
								cpIdStore.addApp(cpIdRegistration);
							}
							
							cpIdStore.saveApp(cpIdRegistration);
	                    	refreshSettings();
	                    	
	                    	try {
		                		if (pendingUserKey != null && pendingUserKey.length() > 0 && !pendingUserKey.equals(userKey)) {
		                			setUserKey(cpId, pendingUserKey, true, null);
		                		} else if (userKey != null && userKey.length() > 0) {
		                			
		                			setUserKey(cpId, userKey, true, null);
		                		}
	                    		
		                		binder.setNotificationsDelivery(cpId, deliverNotifications);
		                		binder.setLocationTracking(cpId, doLocationUpdates, 0);
		                		binder.setLocationTrackingFrequency(cpId, locationUpdatesFrequency);
		                		binder.setGpsUsage(cpId, useGpsProvider);
		                		binder.setGpsUsageFrequency(cpId, gpsProviderFrequency);
		                		binder.setAppStatisticsSending(cpId, sendAppStatistics);
	                    	} catch (RemoteException e) {
	                    	}
						}
					} else if (STAT_SERVICE_ACTION_SHUTDOWN.equals(serviceAction)) {
						prefsEditor.putBoolean("HAS_APPS_SETTINGS", false);
						prefsEditor.commit();

						shutdown();
					} else if (STAT_SERVICE_ACTION_REGISTER_CP_ID.equals(serviceAction)) {
						String cpId = bundle.getString(STAT_CP_ID);
	            		String packageName = bundle.getString(STAT_APP_SETTINGS_PACKAGE_NAME);
	            		
	            		IRegisterCpIdListener.Stub listener = new IRegisterCpIdListener.Stub() {
							public void onCpIdRegistered(String callbackCpId) throws RemoteException {
								Intent broadcastUpdate = new Intent("com.ralnevan.android.sdk.SAVE_REGISTERED_CP_ID");
								broadcastUpdate.putExtra(STAT_CP_ID, callbackCpId);
								broadcastUpdate.setData(
										Uri.parse("notif://notification.example/" + callbackCpId + "/" + System.currentTimeMillis()));
								sendBroadcast(broadcastUpdate);
							}
	            		};
	            		
	            		try {
	            			binder.registerCpId(cpId, packageName, listener);
	            		} catch (RemoteException e) {
	            			// Packaged service -- Never happens
	            		}
					} else if (STAT_SERVICE_ACTION_CHANGE_CP_ID.equals(serviceAction)) {
						String oldCpId = bundle.getString(STAT_OLD_CP_ID);
	            		String newCpId = bundle.getString(STAT_NEW_CP_ID);
	            		String newPackageName = bundle.getString(STAT_NEW_PACKAGE_NAME);
	            		
	            		IRegisterCpIdListener.Stub listener = new IRegisterCpIdListener.Stub() {
							public void onCpIdRegistered(String callbackCpId) throws RemoteException {
								Intent broadcastUpdate = new Intent("com.ralnevan.android.sdk.SAVE_REGISTERED_CP_ID");
								broadcastUpdate.putExtra(STAT_CP_ID, callbackCpId);
								broadcastUpdate.setData(
										Uri.parse("notif://notification.example/" + callbackCpId + "/" + System.currentTimeMillis()));
								sendBroadcast(broadcastUpdate);
							}
	            		};
	            		
	            		try {
	            			binder.changeCpId(oldCpId, newCpId, newPackageName, listener);
	            		} catch (RemoteException e) {
	            			// Packaged service -- Never happens
	            		}
					} else if (STAT_SERVICE_ACTION_SET_USER_KEY.equals(serviceAction)) {
						final String cpId = bundle.getString(STAT_CP_ID);
						String userKey = bundle.getString(STAT_APP_SETTINGS_USER_KEY);
						
						ISetUserKeyListener.Stub listener = new ISetUserKeyListener.Stub() {
							public void onUserKeySet(String callbackCpId) throws RemoteException {

							}
							
							public void onUserKeyRegistered(String callbackCpId, boolean isPreferredUserKey, String establishedUserKey) throws RemoteException {
								if (isPreferredUserKey) {
									Intent broadcastUpdate = new Intent("com.ralnevan.android.sdk.SAVE_USER_KEY");
									broadcastUpdate.putExtra(STAT_CP_ID, cpId);
									broadcastUpdate.putExtra(STAT_APP_SETTINGS_USER_KEY, callbackCpId);
									broadcastUpdate.setData(
											Uri.parse("notif://notification.example/" + cpId + "/" + System.currentTimeMillis()));
									sendBroadcast(broadcastUpdate);
								}
							}
						};
						
						try {
							setUserKey(cpId, userKey, false, listener);
						} catch (RemoteException e) {
							
						}
					} else if (STAT_SERVICE_ACTION_REGISTER_USER_KEY_REDUNDANTLY.equals(serviceAction)) {
						String cpId = bundle.getString(STAT_CP_ID);
						AppRegistration cpIdRegistration = cpIdStore.findAppByCpId(cpId);
						
						if (cpIdRegistration != null) {
							registerUserKeyIfNeeded(cpIdRegistration);
						}
					}
				}
			}
		});
	}

	private void scheduleLocationCheck(boolean isQuickCheck, long delayMs) {
		handler.removeMessages(MSG_CHECK_ALL_LOCATION_PROVIDERS);
		handler.removeMessages(MSG_CHECK_LOCATION_PROVIDERS);
		handler.removeMessages(MSG_NETWORK_CHANGE);

		if (!isQuickCheck) {
			handler.sendEmptyMessageDelayed(MSG_CHECK_LOCATION_PROVIDERS, delayMs);
		} else {
			handler.sendEmptyMessageDelayed(MSG_CHECK_ALL_LOCATION_PROVIDERS, delayMs);
		}
	}
	
	private void requestLocation(boolean isQuickCheck) {
		scheduleLocationCheck(isQuickCheck, 0);
	}
	
	private static String getProviderType(Location location) {
		String type = "";
		
		if (location != null) {
			type = location.getProvider();
			if (LocationManager.NETWORK_PROVIDER.equals(type)) {
				type = "cell";
				Bundle bundle = location.getExtras();
				if (bundle != null && bundle.containsKey("networkLocationType")) {
					String networkLocationType = bundle.getString("networkLocationType");
					
					if ("wifi".equalsIgnoreCase(networkLocationType)) {
						type = networkLocationType;
					}
				}
			}
		}
		
		return type;
	}
	
	// record the new location fix immediately
	private void recordLocation(final Location location, final LocationCallback callback) {
		final LocationInfo info = new LocationInfo();
		
		String type = getProviderType(location);
		
		info.setDeviceId(deviceId);
		info.setSdkKey(sdkKey);
		
		if (LocationManager.GPS_PROVIDER.equals(type)) {
			info.setGpsFix(LocationFix.fromLocation(location));
			
			// For a GPS fix, also record the last known network fix as wifi or cell.
			Location networkLocation = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			String networkType = getProviderType(networkLocation);
			
			if ("wifi".equalsIgnoreCase(networkType)) {
				info.setWifiFix(LocationFix.fromLocation(networkLocation));
			} else if ("cell".equalsIgnoreCase(networkType)) {
				info.setCellFix(LocationFix.fromLocation(networkLocation));
			}
		} else {
			if ("wifi".equalsIgnoreCase(type)) {
				info.setWifiFix(LocationFix.fromLocation(location));
			} else if ("cell".equalsIgnoreCase(type)) {
				info.setCellFix(LocationFix.fromLocation(location));
			}
			
			info.setGpsFix(LocationFix.fromLocation(this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)));
		}
		
		// A cell fix is reported as "gprs" or "cdma" depending on the phone type.
		String lastFixType = info.getLastFixType();
		
		info.setLastFixType(lastFixType);
		
		if ("cell".equalsIgnoreCase(lastFixType)) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
				info.setLastFixType("gprs");
			} else {
				info.setLastFixType("cdma");
			}
		}
		LocationFix lastFix = info.getLastFix();
		
		if (lastFix != null) {
			info.setTimestamp(lastFix.getTimestamp().longValue());
		}
		
		addCellInfo(info);
		
		addWifiInfo(info, new Runnable() {
			public void run() {
				lastFixTime = System.currentTimeMillis();
				setLastLocation(info);
				callback.onLocation(info);
			}
		});
	}
	
	private void recordCurrentLocation(final LocationCallback callback) {
		final LocationInfo info = new LocationInfo();
		
		info.setDeviceId(deviceId);
		info.setSdkKey(sdkKey);
		
		addCellInfo(info);
		
		addWifiInfo(info, new Runnable() {
			public void run() {
				info.setTimestamp(System.currentTimeMillis());
				setLastLocation(info);
				callback.onLocation(info);
			}
		});
	}
	
	private void addCellInfo(LocationInfo info) {
		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
			String operator = telephonyManager.getNetworkOperator();
			String mcc = "";
			String mnc = "";
			
			if (operator.length() > 3) {
				mcc = operator.substring(0, 3);
				mnc = operator.substring(3);
			}
			
			CellLocation cellLocation = telephonyManager.getCellLocation();
			
			if (cellLocation instanceof GsmCellLocation) {
				final GsmCellLocation location = (GsmCellLocation)cellLocation;
				
				try {
					GsmCellInfo currentCell = new GsmCellInfo();
					currentCell.setMcc(Integer.parseInt(mcc));
					currentCell.setMnc(Integer.parseInt(mnc));
					currentCell.setLac(location.getLac());
					
					if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS) {
						// On UMTS only the lower 16 bits of the CID are kept.
						currentCell.setCellId(location.getCid() & 0xFFFF);
					} else {
						currentCell.setCellId(location.getCid());
					}
					
					currentCell.setCurrent(true);
					info.getCells().add(currentCell);
				} catch (NumberFormatException e) {
					// ignore.  Something happened getting information about the current cell.
				}

				// If cell type is UMTS (WCDMA also), or EDGE, then add neighboring BTSs
				if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS
						|| telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE) {

					for (final NeighboringCellInfo neighbor : telephonyManager.getNeighboringCellInfo()) {
						try {
							GsmCellInfo neighboringCell = new GsmCellInfo();
							neighboringCell.setMcc(Integer.parseInt(mcc));
							neighboringCell.setMnc(Integer.parseInt(mnc));
							neighboringCell.setLac(location.getLac());
							int cid = neighbor.getCid();

						      if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS) {
				                  // On UMTS the neighbour id is built from the upper bits of the
				                  // serving CID and the lower 9 bits of the neighbour's id.
				                  neighboringCell.setCellId(((location.getCid() & 0xFFFF) >> 9 << 9) + (cid & 0x1FF));
						      } else if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE) {
						    	  neighboringCell.setCellId(cid);
						      }
						      
							  info.getCells().add(neighboringCell);
							} catch (NumberFormatException e) {
								// ignore.  Something happened adding the
								// current or neighboring cells.  Should not
								// stop a location from being reported.
							}
						}
					}
			}
		} else {
			// Not a GSM phone: read CDMA cell data where supported.
			if (cdmaSupported) {
				CellLocation cellLocation = telephonyManager.getCellLocation();
				
				Integer cid = SdkUtils.getBaseStationId(cellLocation);
				Integer sid = SdkUtils.getSystemId(cellLocation);
				Integer nid = SdkUtils.getNetworkId(cellLocation);
				
				if (cid != null && sid != null && nid != null) {
					CellLocationInfo cdmaInfo = new CellLocationInfo(cid, sid, nid);
					info.getCells().add(cdmaInfo);
				}
			}
		}
	}
	
	private void addWifiInfo(final LocationInfo info, final Runnable callback) {
		if (wifiManager.isWifiEnabled()) {
			// Add the current access point first
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			final WifiAccessPoint current;
			if (wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
				current = new WifiAccessPoint();
				current.setBssid(wifiInfo.getBSSID());
				current.setCurrent(true);
				
				info.getAccessPoints().add(current);
			} else {
				current = null;
			}
			
			BroadcastReceiver wifiBroadcastReceiver = new BroadcastReceiver() {
				private final Object lock = new Object();
				private boolean scanDone = false;
				public void onReceive(Context c, Intent i) {
					// Only unregister the receiver for the first result received;
					// unregistering it again would throw an IllegalArgumentException.

					synchronized (lock) {
						if (!scanDone) {
							scanDone = true;

							synchronized(receivers) {
								// Best effort to reduce the number of IllegalArgumentExceptions.
								unregisterReceiver(this);
								receivers.remove(this);
							}
						}
					}
					try {
						for (ScanResult result : wifiManager.getScanResults()) {
							WifiAccessPoint ap = new WifiAccessPoint();
							ap.setBssid(result.BSSID);
							
							if (!ap.equals(current) && !info.getAccessPoints().contains(ap)) {
								info.getAccessPoints().add(ap);
							}
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
					callback.run();
				}
			};
			
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			
			synchronized(receivers) {
				receivers.add(wifiBroadcastReceiver);
				registerReceiver(wifiBroadcastReceiver, filter);
			}
			
			wifiManager.startScan();
		} else {
			callback.run();
		}
	}
	
	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onDataConnectionStateChanged(int state) {
			super.onDataConnectionStateChanged(state);
			if (state == TelephonyManager.DATA_CONNECTED) {
				sendStatusOnNetworkChange();
			}
		}
	};
	
	private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Parcelable extra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			
			boolean connected;
			if (extra instanceof NetworkInfo) {
				NetworkInfo info = (NetworkInfo) extra;
				NetworkInfo.State state = info.getState();
				connected = state != null && NetworkInfo.State.CONNECTED.equals(state);
			} else {
				connected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
			}

			if (connected) {
				sendStatusOnNetworkChange();
			}
		}
	};
	
	// Answers queries for the running SDK version.
	private BroadcastReceiver sdkVersionReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if ("SEND_RUNNING_SDK_VERSION".equals(intent.getAction())) {
				Intent reply = new Intent("RECEIVE_RUNNING_SDK_VERSION");
				reply.putExtra("SDK_VERSION", 1050);
				context.sendBroadcast(reply);
			}
		}
	};

	private synchronized void setLastLocation(LocationInfo location) {
		this.lastLocation = location;
	}
	
	private void scheduleNextCheck(long delayMs) {
		handler.removeMessages(MSG_CHECK_ALL_LOCATION_PROVIDERS);
		handler.removeMessages(MSG_CHECK_LOCATION_PROVIDERS);
		handler.removeMessages(MSG_NETWORK_CHANGE);

		if (appSettings.isDoLocationUpdates()) {
			handler.sendEmptyMessageDelayed(MSG_CHECK_LOCATION_PROVIDERS, delayMs);
		}
	}
	
	private void scheduleNextUpdate() {
		scheduleNextCheck(getTrackingInterval());
	}
	
	private long getTrackingInterval() {
		long interval;
		
		switch (trackingState) {
			case LOCATION_STATE_MOVE :
                interval = LOCATION_DELTA_MOVE;
                break;
			case LOCATION_STATE_STATIONARY :
                interval = LOCATION_DELTA_STATIONARY;
                break;
			case LOCATION_STATE_FLAPPING :
                interval = LOCATION_DELTA_STATIONARY;
                break;
            default :
                interval = LOCATION_DELTA_MOVE;
		}
		
		return interval;
	}
	
	private String getTrackingStateName() {
		switch (trackingState) {
			case LOCATION_STATE_MOVE :
                return "Move";
			case LOCATION_STATE_STATIONARY :
                return "Stationary";
			case LOCATION_STATE_FLAPPING :
                return "Flapping";
            default :
			    return "";
		}
	}
	
	private void publishLocation(LocationInfo location) {
		if (appSettings.isDoLocationUpdates()) {
			// Add it to the history
			locationHistory.add(location);
			location.setTrackingState(getTrackingStateName());
			
			location.setCpIds(cpIdStore.getLocationCpIds());
			String locationXml = location.toXml();
			
			StringBuffer locationInfo = new StringBuffer();
			locationInfo.append("locinfo=").append(locationXml).append("\n");
			String hashToken = prefs.getString("hashToken","");
			xmppManager.sendLocation(locationInfo.toString(),hashToken);
			
			this.lastLocationUpdateTime = System.currentTimeMillis();
			scheduleNextUpdate();
		}
	}

	public void onLocationChanged(Location location) {
		taskRunner.submit(new Runnable() {
			public void run() {
				LocationCallback onRecord = new LocationCallback() {
					public void onLocation(LocationInfo info) {
						if (!handler.hasMessages(MSG_ONLOCATIONCHANGED))
							handler.sendEmptyMessage(MSG_ONLOCATIONCHANGED);
					}
				};

				recordLocation(location, onRecord);
			}
		});
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	private void registerRedundantUserKeys() {
		for (AppRegistration reg : cpIdStore.getApps()) {
			registerUserKeyIfNeeded(reg);
		}
	}
	
	private void registerUserKeyIfNeeded(AppRegistration reg) {
		final String cpId = reg.getCpId();
		
		if (cpId == null || cpId.length() < 0) {
			return;
		}
		
		boolean firstRun = prefs.getBoolean("FIRST_REDUNDANT_REGISTRATION" + cpId, true);
		
		if (firstRun) {
			prefsEditor.putBoolean("FIRST_REDUNDANT_REGISTRATION" + cpId, false);
			prefsEditor.putLong("LAST_USER_KEY_REGISTRATION_TIMESTAMP" + cpId, System.currentTimeMillis());
			prefsEditor.commit();
			return;
		}
		
		long lastRegistration = prefs.getLong("LAST_USER_KEY_REGISTRATION_TIMESTAMP" + cpId, 0);
		long current = System.currentTimeMillis();
		
		if (current - lastRegistration > 24 * 60 * 60 * 1000) {
			String userKey = reg.getPendingUserKey();
			
			if (userKey == null || userKey.length() <= 0) {
				userKey = reg.getUserKey();
			}
			
			try {
				if (cpId != null && cpId.length() > 0 && userKey != null && userKey.length() > 0) {
					setUserKey(cpId, userKey, false, new ISetUserKeyListener.Stub() {
						public void onUserKeySet(String callbackCpId) throws RemoteException {

						}

						public void onUserKeyRegistered(String userKey, boolean isPreferredUserKey, String establishedUserKey) throws RemoteException {
							prefsEditor.putLong("LAST_USER_KEY_REGISTRATION_TIMESTAMP" + cpId, System.currentTimeMillis());
							prefsEditor.commit();
						}
					});
				}
			} catch (RemoteException e) {
			}
		}
	}
	
	private interface LocationCallback {
		public void onLocation(LocationInfo info);
	}
	
	interface TaskRunner {
		public Future<?> submit(Runnable task);
		public void scheduleRefresh();
		public void cancelAll();
		public void pause();
		public void resume();
	}
	
	interface SettingsCallback {
		public void onLocationTrackingChanged(String cpId, boolean doLocationUpdates, int compareField);
		public void onNotificationsChanged(String cpId, boolean deliverNotifications);
	}
	
	interface StatsCallback {
		public void onStats(StatsData stats);
	}
	
	private XmppManager.ConnectionListener xmppListener = new XmppManager.ConnectionListener() {
		public void onConnected() {
			if (userKeyManager != null) {
				userKeyManager.onConnected();
			}
		}
		public void onDisconnected() {
		}
		
		public void onConnectionError(Exception e) {
			String exceptionMessage = e.getMessage();
			
			if (exceptionMessage != null && exceptionMessage.contains("401")) {
				List<AppRegistration> regs = cpIdStore.getApps();
				
				if (regs != null) {
					for (AppRegistration reg : regs) {
						String cpId = reg.getCpId();
						String userKey = reg.getUserKey();
						xmppManager.registerUserKey(cpId, userKey, deviceId, false, null, null);
					}
				}
			}
		}
	};
	
	private StatsCallback statsListener = new StatsCallback() {
		public void onStats(StatsData stats) {
			xmppManager.sendDeviceStatistics(stats, deviceStatsListener);
		}
	};
	
	private XmppManager.SendDeviceStatisticsListener deviceStatsListener = new XmppManager.SendDeviceStatisticsListener() {
		public void onSuccess() {
			prefsEditor.putLong("LAST_DEVICE_STATISTICS_TIMESTAMP",
					System.currentTimeMillis());
			prefsEditor.commit();
		}
	};
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

				case MSG_CHECK_LOCATION_PROVIDERS: {
					// Ensure we have a connection before we try to request a location update
					NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					
					boolean connected = (wifiNetInfo != null && wifiNetInfo.isConnected());
					
					if (!connected) {
						connected = (mobNetInfo != null) && mobNetInfo.isConnected();
					}
					
					if (!connected) {
						handler.removeMessages(MSG_CHECK_ALL_LOCATION_PROVIDERS);
						handler.removeMessages(MSG_CHECK_LOCATION_PROVIDERS);
						waitingForNetwork = true;
						handler.removeMessages(MSG_NETWORK_CHANGE);
						handler.sendEmptyMessageDelayed(MSG_NETWORK_CHANGE, NETWORK_TIMEOUT);
						break;
					}
					
					if ((System.currentTimeMillis() - lastFixTime) > (appSettings.getLocationUpdatesFrequency() * 60L * 1000)) {
						if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
								locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
							scheduleLocationCheck(true, LOCATION_PROVIDER_CHECK_DELAY);
						} else {
							scheduleLocationCheck(true, LOCATION_PROVIDER_CHECK_OFFLINE);
						}
						
						break;
					}
					
					long lastFixAge = System.currentTimeMillis() - lastLocationUpdateTime;
					
					if (lastFixAge > LOCATION_PROVIDER_CHECK_DELAY) {
						long cellAge = 600000 + 1, maxCellAge = 600000;
						long now = System.currentTimeMillis();
						
						if (!(lastLocation == null || lastLocation.getLastFix() == null)) {
							cellAge = now - lastLocation.getLastFix().getTimestamp();
						}
						
						if (cellAge > maxCellAge) {
							scheduleNextCheck(LOCATION_DELTA_MOVE);
						} else {
							taskRunner.submit(new Runnable() {
								public void run() {
									LocationCallback onRecord = new LocationCallback() {
										public void onLocation(LocationInfo info) {
											publishLocation(info);
											scheduleNextUpdate();
										}
									};

									if (lastLocation == null) {
										// No fix yet: record the current cell and wifi data
										recordCurrentLocation(onRecord);
									} else {
										
										// We want to always send location fixes, so go
										// ahead and send the last location we received
										onRecord.onLocation(lastLocation);
									}
								}
							});

							break;
						}
					} else {
						scheduleNextCheck(LOCATION_PROVIDER_CHECK_DELAY - lastFixAge + 1000);
					}
					
					break;
				}
				
				case MSG_ONLOCATIONCHANGED: {
					if (((System.currentTimeMillis() - lastLocationUpdateTime) > LOCATION_DELTA_MOVE) &&
						!(trackingState == LOCATION_STATE_STATIONARY && 
							Comparer.isSameLocation(lastLocation, locationHistory.getLatest()))
					) {
						scheduleLocationCheck(false, LOCATION_PROVIDER_CHECK_QUICK);
						break;
					}
					break;
				}

				case MSG_CHECK_ALL_LOCATION_PROVIDERS: {
					taskRunner.submit(new Runnable() {
						public void run() {
							LocationCallback onRecord = new LocationCallback() {
								public void onLocation(LocationInfo info) {
									scheduleLocationCheck(false, LOCATION_PROVIDER_CHECK_QUICK);
								}
							};
							
							if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
								Location location = locationManager
										.getLastKnownLocation(LocationManager.GPS_PROVIDER);

								if (location != null) {
									recordLocation(location, onRecord);
								}
							}

							if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
								Location location = locationManager
										.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

								if (location != null) {
									recordLocation(location, onRecord);
								}
							}
						}
					});
					break;
				}

				case MSG_REFRESH_LOCATION_SETTINGS: {
					locationManager.removeUpdates(locationListener);
					requestGpsUpdates();
					break;
				}

				case MSG_NETWORK_CHANGE: {
					NetworkInfo mobNetInfo = connectivityManager
							.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					
					NetworkInfo wifiNetInfo = connectivityManager
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					
					boolean connected = (wifiNetInfo != null && wifiNetInfo
							.isConnected());
					if (!connected) {
						connected = (mobNetInfo != null) && mobNetInfo.isConnected();
					}

					if (connected) {
						scheduleLocationCheck(false, LOCATION_PROVIDER_CHECK_DELAY);
					} else {
						handler.sendEmptyMessageDelayed(MSG_NETWORK_CHANGE, NETWORK_TIMEOUT);
					}
					break;
				}
				
				default: {
					super.handleMessage(msg);
				}
			}
		}
	};
	
	String getSdkDeviceId() {
		return deviceId;
	}
	
	public void setUserKey(String cpId, String userKey, boolean pending, ISetUserKeyListener listener) throws RemoteException {
		userKeyManager.setUserKey(cpId, userKey, pending, listener);
	}
	
	private void sendDeviceStatistics(Context context, String deviceId,
			StatsCallback callback, boolean apps) {
		long lastSent = prefs.getLong("LAST_DEVICE_STATISTICS_TIMESTAMP", 0);

		long now = System.currentTimeMillis();

		long week = 7 * 24 * 60 * 60 * 1000;

		if (now - lastSent > week) {
			statsRequester.sendDeviceStatistics(this, deviceId, callback, false, apps);
		} else {
			statsRequester.sendDeviceStatistics(this, deviceId, callback, true, apps);
		}
	}
	
	private void sendAppStatistics(Context context, String deviceId, StatsCallback callback,
			String packageAction, String packageName, long timestamp, boolean apps) {
		statsRequester.sendPackageStatistics(this, deviceId, callback, packageAction,
				packageName, timestamp, apps);
	}
	
	private void stopOldServiceVersions(Context context) {
		int latestSdkVersion = getLatestSdkVersion(context);
		
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		
		List<ComponentName> runningServices = new ArrayList<ComponentName>();
		List<ActivityManager.RunningServiceInfo> activeServices = activityManager.getRunningServices(Integer.MAX_VALUE);
		
		for (ActivityManager.RunningServiceInfo active : activeServices) {
			if (active == null || active.service == null) {
				continue;
			}
			
			String activeServiceClassName = active.service.getClassName();
			if (serviceClassName.equals(activeServiceClassName)) {
				runningServices.add(active.service);
			}
		}
		
		Intent intent;
		String svcPackageName = null;
		String svcClassName = null;
		PackageManager manager = context.getPackageManager();
		
		for (ComponentName activeServiceName : runningServices) {
			intent = new Intent(serviceAction);
			intent.addCategory(serviceAction);
			List<ResolveInfo> result = manager.queryIntentServices(intent, PackageManager.GET_INTENT_FILTERS | PackageManager.GET_RESOLVED_FILTER);
			
			for (ResolveInfo r : result) {
				if (r.serviceInfo != null) {
					svcPackageName = r.serviceInfo.packageName;
					svcClassName = r.serviceInfo.name;
				}
				
				if (svcPackageName != null && svcPackageName.equals(activeServiceName.getPackageName()) &&
						svcClassName != null && svcClassName.equals(activeServiceName.getClassName())) {
					IntentFilter filter = r.filter;
					if (filter != null) {
						for (int i = 0, l = filter.countCategories(); i < l; i++) {
							String category = filter.getCategory(i);
							if (category != null && category.matches(serviceAction + ".V[1-9][0-9]*")) {
								int version = Integer.parseInt(category.replace(serviceAction + ".V", ""));
								if (version < latestSdkVersion) {
									Intent shutdown = new Intent();
									shutdown.setComponent(activeServiceName);
									shutdown.putExtra(STAT_SERVICE_ACTION, STAT_SERVICE_ACTION_SHUTDOWN);
									context.startService(shutdown);
								}
							}
						}
					}
				}
			}
		}
	}
	
	static class StatsSender {
		private Context context;
		
		public StatsSender(Context ctx) {
			this.context = ctx;
		}
		
		public void sendNotificationStats(List<Notification> stats) {
			Intent intent = MainService.createServiceIntent(this.context);
			Bundle bundle = new Bundle();
			
			bundle.putString(STAT_SERVICE_ACTION, STAT_SERVICE_ACTION_NOTIFICATION_STATISTICS);
			int size = stats.size();
			bundle.putInt(STAT_LIST_SIZE, size);
			for (int i = 0; i < size; i++) {
				Notification notifStat = stats.get(i);
				notifStat.writeToBundle(bundle, Integer.toString(i));
			}
			
			intent.putExtras(bundle);
			this.context.startService(intent);
		}
	}
}
