/*
 * Runs as a long-lived Android service that collects device signals into static fields, which
 * other classes read through the static getters. The signals are motion, light, pressure,
 * temperature, humidity and proximity sensors, screen touches, front-camera faces, battery, Wi-Fi,
 * connectivity, GPS and Wi-Fi Direct service records. onStartCommand acquires the system services,
 * registers listeners and receivers, builds the overlay windows and then starts two worker
 * threads. sensorLoopRunnable turns the accelerometer variance and the touch, hold, face and
 * proximity timestamps into activity and session state that it pushes to StateMachineService.
 * metricsRunnable cycles GPS, syncs clock offset, manages P2P discovery, adjusts brightness and
 * writes periodic rows through TheApp's metric loggers. The threads share volatile fields and boolean
 * dirty flags that any thread may set and only the metrics loop clears after writing; both loops
 * stop when onDestroy clears running and joins them.
 */
package net.pelrevex.display4.services;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.device.DeviceSettings;
import app.device.RoundedWebView;

import app.logging.DailyCounters;
import app.logging.PlaybackStats;
import app.logging.PrefsManager;
import app.logging.SessionTimes;
import app.logging.SyncCounters;

import net.pelrevex.display4.activities.MainActivity;
import net.pelrevex.display4.activities.MediaPlayerActivity;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.data.PreferencesSSID;
import net.pelrevex.display4.util.SntpClient;
import net.pelrevex.displaypro.R;

import observer.SettingsObserver;

import app.compat.PermissionCompat;

public class SensorService extends Service implements SensorEventListener, View.OnTouchListener {
	private static WindowManager.LayoutParams touchLayoutParams;
	private static WindowManager.LayoutParams bubbleLayoutParams;
	private static WindowManager.LayoutParams webLayoutParams;
	private static int overlayId;
	private static long lastTouchTime;
	/**
	 * Content id whose web overlay has been parsed and shown; 0 or less means none. It is volatile
	 * because the loader thread in setWebOverlayVisible writes it and the main thread reads it.
	 */
	private static volatile int webOverlayId;
	private static ArrayList<OverlayInfo> overlayList;
	/**
	 * Holds the single overlay-parsing thread while it runs; the thread sets this back to null
	 * when done, and setWebOverlayVisible starts no second loader while it is non-null.
	 */
	private static volatile Thread overlayLoadThread;
	private static double altitude;
	private static double latitude;
	private static double longitude;
	/**
	 * GPS duty-cycle marks in wall-clock ms. gpsRequestStart is non-zero while updates are
	 * requested, and gpsStopStart records when they were last removed; 0 in both means neither has
	 * happened yet.
	 */
	private static long gpsStopStart;
	private static long gpsRequestStart;
	private static boolean locationAvailable;
	private static LocationManager locationManager;
	private static SensorManager sensorManager;
	private static WindowManager windowManager;
	private static PowerManager powerManager;
	private static WifiManager wifiManager;
	private static ConnectivityManager connectivityManager;
	/**
	 * p2pActive is true for the 30-minute window opened when StateMachineService.isEnabled()
	 * changes. The p2p* flags mirror the asynchronous results of the WifiP2pManager calls in
	 * updateP2pServices.
	 */
	private static boolean p2pActive;
	/**
	 * Starts true, so the first tick only opens a P2P window if isEnabled() is already false.
	 */
	private static boolean lastAppState = true;
	private static long p2pWindowStart;
	private static boolean p2pEnabled;
	private static boolean p2pServiceAdded;
	private static boolean p2pRequestAdded;
	private static boolean p2pDiscovering;
	private static long p2pLastActionTime;
	private static WifiP2pManager p2pManager;
	private static WifiP2pManager.Channel p2pChannel;
	private static WifiP2pDnsSdServiceInfo localServiceInfo;
	private static WifiP2pDnsSdServiceRequest serviceRequest;
	private static Sensor accelerometer;
	private static Sensor lightSensor;
	private static Sensor pressureSensor;
	private static Sensor temperatureSensor;
	private static volatile boolean running;
	private static Sensor humiditySensor;
	/**
	 * Either 0 or 600000 ms. interpolateAppStart sets it when the device appears to have
	 * restarted, and computeDailyMetrics adds it to the uptime it reports.
	 */
	private static volatile long uptimeCorrection;
	private static Sensor proximitySensor;
	private static Thread sensorThread;
	private static SettingsObserver settingsObserver;
	private static Thread metricsThread;
	private static View touchView;
	private static View bubbleView;
	private static View webView;
	private static CameraDevice cameraDevice;
	private static CameraCaptureSession captureSession;
	private static CaptureRequest.Builder cameraRequest;
	private static Surface surface;
	private static boolean touchViewAdded;
	private static boolean bubbleAdded;
	private static volatile boolean webAdded;
	/**
	 * Records received by txtRecordListener, keyed by the first 12 characters of their "d" value
	 * so that a newer record with the same prefix replaces the older one.
	 */
	private static ConcurrentHashMap<String, String> p2pDevices = new ConcurrentHashMap<>();
	/**
	 * Finished sessions queued by the sensor loop and drained at most five per pass by the metrics
	 * loop and flushMetrics; the concurrent queue lets both threads touch it without locks.
	 */
	private static ConcurrentLinkedQueue<SessionTimes> pendingEvents = new ConcurrentLinkedQueue<>();
	/**
	 * Activity marks in wall-clock ms, where 0 means inactive. The *Start and *Time fields hold
	 * the last event time, and the *Total fields hold durations accumulated for the current
	 * session.
	 */
	private static volatile long sessionStart = 0L;
	private static volatile long bothActiveStart = 0L;
	private static volatile long bothActiveTotal = 0L;
	private static volatile long motionStart = 0L;
	private static volatile long motionTotal = 0L;
	private static volatile long faceTime = 0L;
	private static volatile long activityTime = 0L;
	private static volatile long touchStart = 0L;
	private static volatile long touchTotal = 0L;
	private static volatile long holdTime = 0L;
	private static volatile long proximityTime = 0L;
	/**
	 * Charge-tracking state used only by adjustScreenBrightness. The level fields are in the
	 * battery's own units (0..batteryScale), and levelStep is 5% of that scale.
	 */
	private static long levelStableStart = 0L;
	private static long chargingStart = 0L;
	private static long levelRiseStart = 0L;
	private static volatile long levelFallStart = 0L;
	private static long referenceLevel = 0L;
	private static long currentLevel = 0L;
	private static long levelStep = 0L;
	private static volatile boolean screenInteractive = true;
	private static boolean chargeTracking = false;
	private static boolean accelInitialized = false;
	private static boolean humidityInitialized = false;
	private static boolean pressureInitialized = false;
	private static boolean temperatureInitialized = false;
	private static boolean proximityInitialized = false;
	private static boolean lightInitialized = false;
	private static long accelTimestamp = 0L;
	/**
	 * Low-pass-filtered accelerometer axes written by onSensorChanged on the sensor thread and
	 * sampled twice a second by computeVariance.
	 */
	private static volatile float accelX = 0.0F;
	private static volatile float accelY = 0.0F;
	private static volatile float accelZ = 0.0F;
	private static volatile float temperatureRaw = 0.0F;
	private static volatile float proximityRaw = 0.0F;
	private static volatile float humidityRaw = 0.0F;
	private static volatile float pressureRaw = 0.0F;
	private static volatile float lightRaw = 0.0F;
	/**
	 * Mean of the three per-axis variances over the last five samples; the sensor loop treats
	 * values above 0.1 as motion.
	 */
	private static float motionVariance = 0.0F;
	private static float varianceX = 0.0F;
	private static float varianceY = 0.0F;
	private static float varianceZ = 0.0F;
	private static float temperatureValue = 0.0F;
	private static float proximityValue = 0.0F;
	private static float humidityValue = 0.0F;
	private static float pressureValue = 0.0F;
	private static float lightValue = 0.0F;
	private static long lastMetricTime = 0L;
	/**
	 * Counts computeVariance calls after the first accelerometer sample; motionVariance is only
	 * updated once it exceeds 5.
	 */
	private static int varianceWarmup = 0;
	private static int accelIndex = 0;
	/**
	 * Five-slot ring buffers. The accelerometer rings are refilled every 500 ms tick, and the
	 * environment rings once a minute by the metrics loop, each with its own write index.
	 */
	private static float[] accelXValues = new float[5];
	private static float[] accelYValues = new float[5];
	private static float[] accelZValues = new float[5];
	private static int lightIndex = 0;
	private static float[] lightValues = new float[5];
	private static int pressureIndex = 0;
	private static float[] pressureValues = new float[5];
	private static int temperatureIndex = 0;
	private static float[] temperatureValues = new float[5];
	private static int humidityIndex = 0;
	private static float[] humidityValues = new float[5];
	private static int proximityIndex = 0;
	private static float[] proximityValues = new float[5];
	private static volatile int batteryLevel = 0;
	private static volatile int batteryScale = 0;
	private static volatile int batteryPlugged = 0;
	private static volatile boolean batteryPresent = false;
	private static volatile int batteryStatus = 0;
	private static volatile int batteryTemperature = 0;
	private static volatile int batteryVoltage = 0;
	private static volatile String batteryTechnology = null;
	private static volatile int wifiRssi = 0;
	private static volatile int wifiIpAddress = 0;
	private static volatile int wifiGateway = 0;
	private static volatile int wifiSsidSource = 0;
	private static volatile String wifiSsid = "";
	/**
	 * -1 until updateWifiState or the WIFI_STATE_CHANGED broadcast supplies a real WifiManager
	 * state.
	 */
	private static volatile int wifiState = -1;
	private static volatile boolean wifiConnected = false;
	private static volatile int wifiApState = -1;
	private static volatile int networkType = -1;
	private static volatile boolean networkConnected = true;
	/**
	 * Dirty flags raised by receivers, callbacks and the sensor loop; the metrics loop checks each
	 * one every tick, clears it and writes the matching log row.
	 */
	private static boolean statsChanged = false;
	private static boolean batteryChanged = false;
	private static boolean sessionsChanged = false;
	private static boolean storeChanged = false;
	private static boolean wifiChanged = false;
	private static boolean tenMinuteRowsDue = false;
	private static boolean flushDue = false;

	/**
	 * Stores the latest fix from the GPS provider. Updates are only requested during the
	 * five-minute windows opened by the metrics loop, so between windows these values hold the
	 * last fix, and they stay 0.0 until a first fix arrives.
	 */
	private static final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			try {
				longitude = location.getLongitude();
				latitude = location.getLatitude();
				altitude = location.getAltitude();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Filters Wi-Fi Direct DNS-SD TXT records to those whose "k" entry matches this installation's
	 * location key, and keeps their "d" payload for getP2pDevices.
	 */
	private static final WifiP2pManager.DnsSdTxtRecordListener txtRecordListener = new WifiP2pManager.DnsSdTxtRecordListener() {
		@Override
		public void onDnsSdTxtRecordAvailable(String fullDomainName, Map<String, String> txtRecord, WifiP2pDevice device) {
			Log.e("WIFIP2P", "DnsSdTxtRecord available - " + txtRecord.toString());
			try {
				// Compares "k" against getLocationKey() from its eighth character on, ignoring
				// case. A key shorter than seven characters or a record without "d" throws, and
				// the catch below discards that record.
				if (DeviceSettings.isLocationConfigured() &&
					txtRecord.containsKey("k") &&
					txtRecord.get("k").equalsIgnoreCase(DeviceSettings.getLocationKey().substring(7))) {

					String data = txtRecord.get("d");
					// Payloads of 12 characters or fewer are dropped, so every stored value is
					// longer than its 12-character map key.
					if (data.length() <= 12)
						return;

					String key = data.substring(0, 12);
					p2pDevices.put(key, data);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private static final WifiP2pManager.DnsSdServiceResponseListener serviceResponseListener = new WifiP2pManager.DnsSdServiceResponseListener() {
		@Override
		public void onDnsSdServiceAvailable(String instanceName, String registrationType, WifiP2pDevice device) {
			Log.e("WIFIP2P", "onBonjourServiceAvailable - " + instanceName);
		}
	};

	/**
	 * Keeps p2pEnabled in step with the Wi-Fi Direct radio state; updateP2pServices does nothing
	 * but tear-down while it is false.
	 */
	private static final BroadcastReceiver p2pStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
				int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
				if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
					Log.e("WIFIP2P", "WIFI_P2P_PEERS_CHANGED_ACTION - enabled");
					p2pEnabled = true;
				} else {
					Log.e("WIFIP2P", "WIFI_P2P_PEERS_CHANGED_ACTION - not enabled");
					p2pEnabled = false;
				}
			} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
				Log.e("WIFIP2P", "WIFI_P2P_PEERS_CHANGED_ACTION");
			}
		}
	};

	/**
	 * Only WIFI_AP_STATE_CHANGED updates wifiApState; tether broadcasts are registered too but
	 * fall through. A missing extra yields 14, the same fallback that updateWifiApState uses.
	 */
	public static final BroadcastReceiver wifiApReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				if(!intent.getAction().equals("android.net.conn.TETHER_STATE_CHANGED")
						&& intent.getAction().equals("android.net.wifi.WIFI_AP_STATE_CHANGED")){
					wifiApState = intent.getIntExtra("wifi_state", 14);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	/**
	 * Fed by the sticky ACTION_BATTERY_CHANGED broadcast, and called once directly from
	 * onStartCommand with the sticky intent to seed the fields. A null intent there throws inside
	 * the try and is discarded.
	 */
	public static final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				if(intent.getAction().equals("android.intent.action.BATTERY_CHANGED")){
					// Only level, scale, plugged and status changes raise batteryChanged.
					// Temperature and voltage are updated silently and reach the log on the next
					// row triggered by something else or by the five-minute mark.
					if(batteryLevel != intent.getIntExtra("level", 0)) {
						batteryLevel = intent.getIntExtra("level", 0);
						batteryChanged = true;
					}
					if(batteryScale != intent.getIntExtra("scale", 0)) {
						batteryScale = intent.getIntExtra("scale", 0);
						batteryChanged = true;
					}
					if(batteryPlugged != intent.getIntExtra("plugged", 0)) {
						batteryPlugged = intent.getIntExtra("plugged", 0);
						batteryChanged = true;
					}
					batteryPresent = intent.getBooleanExtra("present", false);
					if(batteryStatus != intent.getIntExtra("status", 0)) {
						batteryStatus = intent.getIntExtra("status", 0);
						batteryChanged = true;
					}
					if(batteryTemperature != intent.getIntExtra("temperature", 0))
						batteryTemperature = intent.getIntExtra("temperature", 0);
					if(batteryVoltage != intent.getIntExtra("voltage", 0))
						batteryVoltage = intent.getIntExtra("voltage", 0);
					batteryTechnology = intent.getStringExtra("technology");
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	/**
	 * Handles three Wi-Fi broadcasts: RSSI changes, network state changes (connected or not, with
	 * SSID resolution) and radio on/off state.
	 */
	private static final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				if(intent.getAction().equals("android.net.wifi.RSSI_CHANGED")){
					// Returns early on an unchanged RSSI so that wifiChanged only fires on a real
					// change.
					if(wifiRssi == intent.getIntExtra("newRssi", 0))
						return;
					wifiRssi = intent.getIntExtra("newRssi", 0);
					wifiChanged = true;

				}else if(intent.getAction().equals("android.net.wifi.STATE_CHANGE")){
					NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
					if(networkInfo != null && networkInfo.isConnected()) {
						WifiInfo wifiInfo = intent.getParcelableExtra("wifiInfo");
						// Counts the link as connected when WifiInfo has a real network id (not
						// -1), or on API 30 and up when the first clause holds. Otherwise it falls
						// to the disconnected branch below.
						if (wifiInfo != null && ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && PermissionCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) || wifiInfo.getNetworkId() != -1)) {
							wifiConnected = true;
							int gateway = 0;
							if(wifiManager != null) {
								DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
								if (dhcpInfo != null)
									gateway = dhcpInfo.gateway;
							}
							int ip = wifiInfo.getIpAddress();
							String ssid = wifiInfo.getSSID();
							saveSsid(ssid, ip, gateway);
							// The reported SSID may be empty or "<unknown ssid>", so resolveSsid
							// may replace it from saved configurations or stored IP and gateway
							// pairs, and it also sets wifiSsidSource.
							ssid = resolveSsid((ssid == null) ? "" : ssid, ip, gateway);
							if (!wifiSsid.equals(ssid)) {
								// An SSID that resolves to empty clears the address fields, but
								// wifiSsid itself still becomes "", so later broadcasts with the
								// same empty result skip this block.
								if (ssid.isEmpty()) {
									wifiIpAddress = 0;
									wifiGateway = 0;
									wifiSsidSource = 0;
									wifiRssi = 0;
									wifiChanged = true;
								} else {
									wifiIpAddress = ip;
									wifiGateway = gateway;
								}
								wifiSsid = ssid;
							}
						}else{
							wifiConnected = false;
							if (!wifiSsid.isEmpty()) {
								wifiIpAddress = 0;
								wifiGateway = 0;
								wifiSsidSource = 0;
								wifiRssi = 0;
								wifiSsid = "";
								wifiChanged = true;
							}
						}
					}else{
						wifiConnected = false;
						if (!wifiSsid.isEmpty()) {
							wifiIpAddress = 0;
							wifiGateway = 0;
							wifiSsidSource = 0;
							wifiRssi = 0;
							wifiSsid = "";
							wifiChanged = true;
						}
					}

				}else if(intent.getAction().equals("android.net.wifi.WIFI_STATE_CHANGED")){
					wifiState = intent.getIntExtra("wifi_state", WifiManager.WIFI_STATE_UNKNOWN);
				}

			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	/**
	 * Takes the network type from the broadcast extra when one is present. updateNetworkState then
	 * re-reads the active network and overwrites both networkType and networkConnected.
	 */
	private static final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					int type = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
					if(type > -1)
						networkType = type;
					updateNetworkState();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Posted to MainActivity.handler because requestLocationUpdates without a Looper argument
	 * needs a thread with a Looper, and the metrics worker thread has none.
	 */
	private static final Runnable startGpsRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, locationListener);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	/**
	 * Posted through the same handler as the start runnable, so a start and a stop are applied in
	 * the order the metrics loop issued them.
	 */
	private static final Runnable stopGpsRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				locationManager.removeUpdates(locationListener);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	/**
	 * Ticks every 500 ms while a location is configured, and every 10 s otherwise. It decides when
	 * motion, touch, hold, face and proximity activity start and expire, and it closes sessions
	 * into pendingEvents.
	 */
	private static final Runnable sensorLoopRunnable = new Runnable() {
		@Override
		public void run() {
			long now;
			int idleTimeoutMs;
			// Counts down the warm-up ticks: 20 ticks at 500 ms each skip about 10 s. It is set to
			// 0 when the location is unconfigured, so no warm-up repeats after the configuration
			// returns.
			int warmupTicks = 20;
			while (running) {
				if(DeviceSettings.isLocationConfigured()) {
					try {
						computeVariance();
					}catch(Exception e){
						e.printStackTrace();
					}

					try {
						updateInteractiveState();
					} catch (Exception e) {
						e.printStackTrace();
					}

					now = System.currentTimeMillis();
					// The idle timeout converted to ms, used as the expiry for every activity
					// type; for example, a setting of 30 gives 30000.
					idleTimeoutMs = DeviceSettings.getIdleTimeout() * 1000;
					// skip the first ticks so the variance window fills up
					if(warmupTicks > 0 && warmupTicks <= 20) {
						warmupTicks--;
					} else {
						// Every tick above the threshold refreshes motionStart, and each refresh
						// adds the gap since the previous moving tick to motionTotal (about 500
						// ms). The first such tick opens motion and, if needed, a session.
						if (motionVariance > 0.1F) {
							if (motionStart == 0L) {
								if (sessionStart == 0L)
									sessionStart = now;
								StateMachineService.setMotionDetected(true);
								storeChanged = true;
							} else if (now > motionStart)
								motionTotal += now - motionStart;
							motionStart = now;
							if (activityTime == 0L)
								StateMachineService.setPaused(true);
							activityTime = motionStart;
							StateMachineService.setMoving(true);
						} else if (motionStart != 0L && (now < motionStart || now - motionStart > idleTimeoutMs)) {
							if (now > motionStart)
								motionTotal += now - motionStart;
							motionStart = 0L;
							StateMachineService.setMotionDetected(false);
							StateMachineService.setMoving(false);
							storeChanged = true;
						} else {
							StateMachineService.setMoving(false);
						}

						// Touch ends the same way once no touch event has arrived for the idle
						// timeout. The gap counted here can be as long as that timeout.
						if (touchStart != 0L && (now < touchStart || now - touchStart > idleTimeoutMs)) {
							if (now > touchStart)
								touchTotal += now - touchStart;
							touchStart = 0L;
							StateMachineService.setTouchDetected(false);
							StateMachineService.setTouching(false);
							storeChanged = true;
						}

						// The short "touching" state drops after one second without a new touch,
						// while touch detection itself lasts until the idle timeout.
						if (touchStart != 0L && (now < touchStart || now - touchStart > 1000L)) {
							StateMachineService.setTouching(false);
						}

						// Hold, face and proximity only expire here; unlike motion and touch, they
						// never open sessions or add to any total.
						if (holdTime != 0L && (now < holdTime || now - holdTime > idleTimeoutMs)) {
							holdTime = 0L;
							StateMachineService.setHoldDetected(false);
							storeChanged = true;
						}

						if (faceTime != 0L && (now < faceTime || now - faceTime > idleTimeoutMs)) {
							faceTime = 0L;
							StateMachineService.setFaceDetected(false);
							storeChanged = true;
						}

						if (proximityTime != 0L && (now < proximityTime || now - proximityTime > idleTimeoutMs)) {
							proximityTime = 0L;
							StateMachineService.setProximityDetected(false);
							storeChanged = true;
						}

						// time during which motion and touch were active together
						if (bothActiveStart == 0L && motionStart != 0L && touchStart != 0L) {
							bothActiveStart = now;
						} else if (bothActiveStart != 0L && ((motionStart == 0L && touchStart != 0L) || (motionStart != 0L && touchStart == 0L) || (motionStart == 0L && touchStart == 0L))) {
							if (now > bothActiveStart)
								bothActiveTotal += now - bothActiveStart;
							bothActiveStart = 0L;
						}

						// session ends once neither touch nor motion is active
						if (sessionStart != 0L && touchStart == 0L && motionStart == 0L) {
							// Builds the session row when both touch and motion are idle. length
							// holds the session length. The motion total goes into motionTime, the
							// touch total into touchTime and the overlap total into
							// bothActiveTime; each flag (motion, touch, bothActive) is 1 when its
							// total is non-zero, and enabled comes from
							// StateMachineService.isEnabled().
							SessionTimes session = new SessionTimes();
							session.startTime = sessionStart;
							session.length = 0L;
							if (now > sessionStart)
								session.length = now - sessionStart;
							sessionStart = 0L;
							storeChanged = true;
							session.enabled = StateMachineService.isEnabled() ? 1 : 0;
							session.motion = (motionTotal > 0L) ? 1 : 0;
							session.motionTime = motionTotal;
							session.touch = (touchTotal > 0L) ? 1 : 0;
							session.touchTime = touchTotal;
							session.bothActive = (bothActiveTotal > 0L) ? 1 : 0;
							session.bothActiveTime = bothActiveTotal;
							// The totals are reset after queuing, so each session carries only its
							// own durations.
							pendingEvents.add(session);
							bothActiveTotal = 0L;
							motionTotal = 0L;
							touchTotal = 0L;
						}

						// The paused state expires 5 s sooner than the other activity types when
						// the timeout exceeds 5 s. For example, 30000 becomes 25000, while 5000 or
						// less is used unchanged.
						if (activityTime != 0L) {
							if (idleTimeoutMs > 5000)
								idleTimeoutMs -= 5000;
							if (now < activityTime || now - activityTime > idleTimeoutMs) {
								activityTime = 0L;
								StateMachineService.setPaused(false);
							}
						}
					}

					try {
						Thread.sleep(500L);
					} catch (InterruptedException interruptedException) {
						break;
					}
				}else{
					// With no location configured, every active state is dropped at once and its
					// StateMachineService flag cleared. No session row is emitted, and the
					// accumulated totals are discarded.
					if (warmupTicks != 0)
						warmupTicks = 0;

					if (motionStart != 0L) {
						motionStart = 0L;
						StateMachineService.setMotionDetected(false);
						storeChanged = true;
					}

					if (touchStart != 0L) {
						touchStart = 0L;
						StateMachineService.setTouchDetected(false);
						StateMachineService.setTouching(false);
						storeChanged = true;
					}

					if (bothActiveStart != 0L)
						bothActiveStart = 0L;

					if (sessionStart != 0L) {
						sessionStart = 0L;
						bothActiveTotal = 0L;
						motionTotal = 0L;
						touchTotal = 0L;
					}

					if (holdTime != 0L) {
						holdTime = 0L;
						StateMachineService.setHoldDetected(false);
						storeChanged = true;
					}

					if (faceTime != 0L) {
						faceTime = 0L;
						StateMachineService.setFaceDetected(false);
						storeChanged = true;
					}

					if (proximityTime != 0L) {
						proximityTime = 0L;
						StateMachineService.setProximityDetected(false);
						storeChanged = true;
					}

					if (activityTime != 0L) {
						activityTime = 0L;
						StateMachineService.setPaused(false);
					}

					try {
						Thread.sleep(10000L);
					} catch (InterruptedException interruptedException) {
						break;
					}
				}
			}
		}
	};

	/**
	 * ntpCount is the number of metrics ticks to wait before the next sync attempt; ntpUpdate is
	 * true while a sync thread is running, which blocks a second one.
	 */
	private static int ntpCount = 0;
	private static boolean ntpUpdate = false;
	private static Random ntpRandom = new Random();
	private static SntpClient ntpClient = new SntpClient();
	private static String ntpServer = null;

	/**
	 * On start, rebuilds the daily counters from today's log files. It then ticks about once per
	 * second while a location is configured, and every 10 s otherwise.
	 */
	private static final Runnable metricsRunnable = new Runnable() {
		@Override
		public void run() {
			long now = System.currentTimeMillis();
			Calendar cal = Calendar.getInstance();
			cal.setTimeZone(TimeZone.getTimeZone("UTC"));
			cal.setTimeInMillis(now);
			// Finds the next five-minute mark, the next ten-minute mark and the last ten-minute mark
			// at or before now. For 12:03 UTC: min=0, nextFiveMinuteMark=12:05,
			// nextTenMinuteMark=12:10, lastTenMinuteMark=12:00. For 12:07: min=5,
			// nextFiveMinuteMark=12:10, nextTenMinuteMark=12:10, lastTenMinuteMark=12:00.
			int min = cal.get(Calendar.MINUTE) / 5 * 5;
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), min, 0);
			cal.add(Calendar.MINUTE, 5);
			long nextFiveMinuteMark = cal.getTimeInMillis();
			if((min % 10) == 0){
				cal.add(Calendar.MINUTE, 5);
			}
			long nextTenMinuteMark = cal.getTimeInMillis();
			cal.add(Calendar.MINUTE, -10);
			long lastTenMinuteMark = cal.getTimeInMillis();
			// True when more time has passed since the last ten-minute mark than
			// TheApp.getElapsedTime() reports. In that case interpolateAppStart runs once on the
			// first configured tick.
			boolean interpolatePending = now - lastTenMinuteMark > TheApp.getElapsedTime();
			try {
				cal.setTimeInMillis(now);
				int day = cal.get(Calendar.DAY_OF_MONTH);
				int month = cal.get(Calendar.MONTH) + 1;
				int year = cal.get(Calendar.YEAR);
				// Reads today's "Pa" metrics file (UTC date) and keeps only the last row for each
				// id found in column 2. Each returned line starts with that id, so cols[0] below
				// is the id and cols[1..5] are the following original columns.
				String data = readDedupedRows(new File(TheApp.getInstance().getFilesDir(), String.format("%04d%02d%02d-metrics-%s-%s.log", year, month, day, "Pa", DeviceSettings.getScid())), "^'[^']+', \\d+, \\d+, \\d+, \\d+, \\d+, \\d+, \\d+, \\d+, \\d+, \\d+$");
				if(!data.isEmpty()){
					ConcurrentHashMap<Integer, SyncCounters> stats = PrefsManager.getInstance().getStats();
					String[] lines = data.split("\\n");
					for(String line : lines){
						String[] cols = line.split(",");
						int id = Integer.parseInt(cols[0].trim());
						long successCount = Long.parseLong(cols[1].trim());
						long emptyReplyCount = Long.parseLong(cols[2].trim());
						long failureCount = Long.parseLong(cols[3].trim());
						long lastSuccessTime = Long.parseLong(cols[4].trim());
						long lastRoundTripMs = Long.parseLong(cols[5].trim());

						// A new id copies all six values into the shared stats map. An existing id
						// only adds the three counts and keeps its own last success time and
						// round trip.
						SyncCounters counters = stats.get(id);
						if(counters == null){
							counters = new SyncCounters();
							counters.id = id;
							counters.successCount = successCount;
							counters.emptyReplyCount = emptyReplyCount;
							counters.failureCount = failureCount;
							counters.lastSuccessTime = lastSuccessTime;
							counters.lastRoundTripMs = lastRoundTripMs;
							stats.put(id, counters);
						}else{
							counters.successCount += successCount;
							counters.emptyReplyCount += emptyReplyCount;
							counters.failureCount += failureCount;
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				cal.setTimeInMillis(now);
				int day = cal.get(Calendar.DAY_OF_MONTH);
				int month = cal.get(Calendar.MONTH) + 1;
				int year = cal.get(Calendar.YEAR);
				// Takes the last well-formed row of today's "Pk" file. With no such row, split
				// yields a single empty element, cols[5] throws, and the daily counters are left
				// as it was.
				String[] cols = readLastMatchingLine(new File(TheApp.getInstance().getFilesDir(), String.format("%04d%02d%02d-metrics-%s-%s.log", year, month, day, "Pk", DeviceSettings.getScid())), "^'[^']+', \\d+, \\d+, \\d+, \\d+, \\d+, \\d+, \\d+, \\d+, \\d+, \\d+, \\d+, \\d+, \\d+, \\d+, \\d+, \\d+, \\d+, \\d+, \\d+$").split(",");

				int bootCount;
				try {
					bootCount = Settings.Global.getInt(TheApp.getInstance().getContentResolver(), Settings.Global.BOOT_COUNT);
				}catch(Exception e){
					e.printStackTrace();
					bootCount = 0;
				}

				DailyCounters state = PrefsManager.getInstance().getDailyCounters();
				// Copies columns 5 and 7–16 of that row; the slot between them is filled from the
				// system boot count instead of from the file.
				state.column5 = Integer.parseInt(cols[5].trim());
				state.bootCount = bootCount;
				state.column7 = Integer.parseInt(cols[7].trim());
				state.column8 = Integer.parseInt(cols[8].trim());
				state.column9 = Integer.parseInt(cols[9].trim());
				state.column10 = Integer.parseInt(cols[10].trim());
				state.column11 = Integer.parseInt(cols[11].trim());
				state.column12 = Integer.parseInt(cols[12].trim());
				state.column13 = Integer.parseInt(cols[13].trim());
				state.column14 = Integer.parseInt(cols[14].trim());
				state.column15 = Integer.parseInt(cols[15].trim());
				state.column16 = Integer.parseInt(cols[16].trim());

			} catch (Exception e) {
				e.printStackTrace();
			}

			while (running) {
				now = System.currentTimeMillis();

				// GPS is requested for 5 minutes once per hour
				if(gpsRequestStart == 0){
					// Opens a GPS window when none has run yet, when an hour has passed since the
					// last stop, or when the clock moved backwards. removeCallbacks drops any
					// start still queued so only one is posted.
					if(gpsStopStart == 0 || now < gpsStopStart || now - gpsStopStart > 3600000L) {
						try {
							MainActivity.handler.removeCallbacks(startGpsRunnable);
							MainActivity.handler.post(startGpsRunnable);
						} catch (Exception e) {
							e.printStackTrace();
						}
						gpsRequestStart = now;
						gpsStopStart = 0;
					}
				}else{
					// Closes the window after five minutes (or on a backward clock jump) and
					// starts the hour-long pause.
					if(now < gpsRequestStart || now - gpsRequestStart > 300000L) {
						try {
							MainActivity.handler.removeCallbacks(stopGpsRunnable);
							MainActivity.handler.post(stopGpsRunnable);
						} catch (Exception e) {
							e.printStackTrace();
						}
						gpsRequestStart = 0;
						gpsStopStart = now;
					}
				}

				if(DeviceSettings.isLocationConfigured()) {

					// Runs once per thread start, on the first tick that has a configured
					// location.
					if(interpolatePending) {
						interpolateAppStart(lastTenMinuteMark, now);
						interpolatePending = false;
					}

					syncNtpTime();

					updateP2pServices();

					adjustScreenBrightness();

					// sample the environment sensors once a minute
					if (lastMetricTime == 0 || now < lastMetricTime || (now - lastMetricTime) >= 60000L) {
						lastMetricTime = now;
						// Environment readings enter the rings only after their sensor has
						// delivered at least one event; sensors the device lacks keep all-zero
						// rings.
						if (lightInitialized) {
							lightValue = lightRaw;
							lightValues[lightIndex] = lightValue;
							lightIndex++;
							if (lightIndex >= 5) {
								lightIndex = 0;
							}
						}

						if (humidityInitialized) {
							humidityValue = humidityRaw;
							humidityValues[humidityIndex] = humidityValue;
							humidityIndex++;
							if (humidityIndex >= 5) {
								humidityIndex = 0;
							}
						}

						if (pressureInitialized) {
							pressureValue = pressureRaw;
							pressureValues[pressureIndex] = pressureValue;
							pressureIndex++;
							if (pressureIndex >= 5) {
								pressureIndex = 0;
							}
						}

						if (temperatureInitialized) {
							temperatureValue = temperatureRaw;
							temperatureValues[temperatureIndex] = temperatureValue;
							temperatureIndex++;
							if (temperatureIndex >= 5) {
								temperatureIndex = 0;
							}
						}
					}

					// Runs at each five-minute mark. Every second mark (the ten-minute one) also
					// raises tenMinuteRowsDue, and both recompute the next marks the same way as at
					// startup.
					if(now >= nextFiveMinuteMark){
						cal.setTimeInMillis(now);
						if(now >= nextTenMinuteMark) {
							tenMinuteRowsDue = true;

							// reset the daily counters right after midnight UTC
							if(cal.get(Calendar.HOUR_OF_DAY) == 0 && (cal.get(Calendar.MINUTE) == 0 || cal.get(Calendar.MINUTE) == 1)) {
								// Only a tick landing in minute 0 or 1 of hour 0 UTC clears the
								// shared stats and daily counters, which starts the new day's
								// counters.
								try {
									PrefsManager.getInstance().getStats().clear();
								} catch (Exception e) {
									e.printStackTrace();
								}

								try {
									PrefsManager.getInstance().getDailyCounters().reset();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						min = cal.get(Calendar.MINUTE) / 5 * 5;
						cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), min, 0);
						cal.add(Calendar.MINUTE, 5);
						nextFiveMinuteMark = cal.getTimeInMillis();
						if ((min % 10) == 0) {
							cal.add(Calendar.MINUTE, 5);
						}
						nextTenMinuteMark = cal.getTimeInMillis();

						// The five-minute mark forces every periodic row to be written on this
						// tick, and flushDue flushes them together.
						statsChanged = true;
						batteryChanged = true;
						storeChanged = true;
						wifiChanged = true;
						flushDue = true;
					}

					// Writes the ten-minute rows in a fixed order: battery, daily metrics, per-session
					// playback stats, up to five queued sessions, sync counters, then the daily
					// counters. Each logger is flushed right after its rows.
					if(tenMinuteRowsDue){
						tenMinuteRowsDue = false;
						TheApp.getInstance().getBatteryMetricLogger().log(now, getBatteryPercent(), batteryVoltage, batteryTemperature, batteryStatus, batteryPlugged);
						TheApp.getInstance().getBatteryMetricLogger().flush();
						try {
							computeDailyMetrics(now, SystemClock.uptimeMillis(), TheApp.getElapsedTime());
							TheApp.getInstance().getUptimeMetricLogger().flush();
						}catch(Exception e){
							e.printStackTrace();
						}

						try {
							ConcurrentHashMap<Integer, PlaybackStats> stats = PrefsManager.getInstance().getSessions();
							if(stats != null && stats.size() > 0) {
								for (PlaybackStats metrics : stats.values()) {
									TheApp.getInstance().getPlaylistMetricLogger()
											.log(now, metrics.openCount, metrics.openTime, metrics.closeTime, metrics.pauseCount, metrics.pauseTime, metrics.playbackStart, metrics.playbackPlaying, metrics.playerCount, metrics.playbackPaused, metrics.playlistTotal, metrics.playlistSize, metrics.screenBrightness, metrics.activityExpired);
								}
							}
							TheApp.getInstance().getPlaylistMetricLogger().flush();
						}catch(Exception e){
							e.printStackTrace();
						}

						// At most five sessions are drained here; any remaining ones wait for the
						// next storeChanged pass or ten-minute mark.
						for (int i = 0; i < 5 && !pendingEvents.isEmpty(); i++) {
							SessionTimes session = pendingEvents.poll();
							TheApp.getInstance().getSessionMetricLogger().log(session.startTime, session.enabled, session.length, session.motion, session.motionTime, session.touch, session.touchTime, session.bothActive, session.bothActiveTime);
							TheApp.getInstance().getSessionMetricLogger().flush();
						}

						try {
							ConcurrentHashMap<Integer, SyncCounters> stats = PrefsManager.getInstance().getStats();
							if(stats != null && stats.size() > 0) {
								for (SyncCounters counters : stats.values()) {
									TheApp.getInstance().getSyncMetricLogger()
											.log(now, counters.id, counters.successCount, counters.emptyReplyCount, counters.failureCount, counters.lastSuccessTime, counters.lastRoundTripMs);
								}
							}
							TheApp.getInstance().getSyncMetricLogger().flush();
						}catch(Exception e){
							e.printStackTrace();
						}

						try {
							DailyCounters state = PrefsManager.getInstance().getDailyCounters();
							TheApp.getInstance().getPerformanceMetricLogger()
									.log(now, state.column2, state.column3, state.column4, state.column5, state.bootCount, state.column7, state.column8, state.column9, state.column10, state.column11, state.column12, state.column13, state.column14, state.column15, state.column16);
							TheApp.getInstance().getPerformanceMetricLogger().flush();
						}catch(Exception e){
							e.printStackTrace();
						}
					}

					if(batteryChanged) {
						batteryChanged = false;
						TheApp.getInstance().getBatteryChangeMetricLogger().log(now, getBatteryPercent(), batteryVoltage, batteryTemperature, getBatteryTechnology(), batteryStatus, batteryPlugged);
					}

					if(statsChanged) {
						statsChanged = false;
						TheApp.getInstance().getDailyMetricLogger().log(now, 0);
					}

					if(storeChanged) {
						storeChanged = false;

						for (int i = 0; i < 5 && !pendingEvents.isEmpty(); i++) {
							SessionTimes session = pendingEvents.poll();
							TheApp.getInstance().getSessionMetricLogger().log(session.startTime, session.enabled, session.length, session.motion, session.motionTime, session.touch, session.touchTime, session.bothActive, session.bothActiveTime);
							TheApp.getInstance().getSessionMetricLogger().flush();
						}

						// A row of alarm state: idle is 1 when no session is open, and moving or
						// touched are 1 while motion or touch is active.
						int idle = sessionStart == 0L ? 1 : 0;
						int moving = motionStart > 0L ? 1 : 0;
						int touched = touchStart > 0L ? 1 : 0;
						TheApp.getInstance().getAlarmStateMetricLogger().log(now, idle, moving, touched, StateMachineService.isPaused() ? 1 : 0, StateMachineService.isReady() ? 1 : 0);
					}

					if(wifiChanged) {
						wifiChanged = false;
						// The ring index points at the next slot to be filled, which holds the
						// oldest of the five per-minute samples once the ring has wrapped. The
						// proximity and face flags are 1 while those detections are active.
						TheApp.getInstance().getSensorMetricLogger().log(now, lightValues[lightIndex], humidityValues[humidityIndex], pressureValues[pressureIndex], temperatureValues[temperatureIndex], wifiRssi, (proximityTime > 0L) ? 1 : 0, (faceTime > 0L) ? 1 : 0);
					}

					if(sessionsChanged) {
						sessionsChanged = false;
						// Set by touch or hold activity; it forwards the current time to
						// MediaPlayerActivity once per tick, however many events arrived in
						// between.
						MediaPlayerActivity.onScreenTimeout(now);
					}

					if(flushDue) {
						flushDue = false;
						// Flushes the loggers written by the battery, stats, store and wifi rows;
						// flushDue only rises at the five-minute mark, so between marks those
						// rows are flushed only then.
						TheApp.getInstance().getBatteryChangeMetricLogger().flush();
						TheApp.getInstance().getDailyMetricLogger().flush();
						TheApp.getInstance().getAlarmStateMetricLogger().flush();
						TheApp.getInstance().getSensorMetricLogger().flush();
						TheApp.getInstance().getDeviceMetricLogger().flush();
					}

					try {
						Thread.sleep(1000L);
					} catch (InterruptedException interruptedException) {
						// An interrupt while running is still true only cuts the sleep short.
						// onDestroy clears running before interrupting, so this return ends the
						// thread during shutdown.
						if (!running)
							return;
					}
				}else{
					if(interpolatePending)
						interpolatePending = false;

					// Without a configured location, charge tracking restarts from scratch next
					// time and any low-battery mode set by adjustScreenBrightness is cleared.
					if (chargingStart != 0L)
						chargingStart = 0L;

					if (chargeTracking)
						chargeTracking = false;

					if(StateMachineService.lowBatteryMode)
						StateMachineService.lowBatteryMode = false;

					try {
						Thread.sleep(10000L);
					} catch (InterruptedException interruptedException) {
						return;
					}
				}
			}
		}
	};

	/**
	 * Checks both partial and complete capture results. Any frame reporting at least one face,
	 * while face detection is enabled in settings, refreshes faceTime through onFaceDetected.
	 */
	private static CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
		private volatile long lastFaceTime = 0L;

		private void handleResult(CaptureResult result) {
			Integer faceDetectMode = result.get(CaptureResult.STATISTICS_FACE_DETECT_MODE);
			Face[] faces = result.get(CaptureResult.STATISTICS_FACES);

			if (faces != null && faceDetectMode != null && faces.length > 0 && DeviceSettings.getFaceDetection() > 0) {
				onFaceDetected();
			}
		}

		@Override
		public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
			handleResult(result);
		}

		@Override
		public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
			handleResult(partialResult);
		}
	};

	/**
	 * Like readDedupedRows, but requires at least 18 columns and an id above 0, and keeps columns
	 * 2–14 (13 fields). For example, two matching rows with id 7 leave only the later one,
	 * starting with its column 2.
	 */
	public static String readDedupedRowsWide(File file, String regex){
		String line;
		Pattern pattern;
		Matcher matcher;
		String[] cols;
		try (Reader reader = new FileReader(file)) {
			StringBuilder sb = new StringBuilder();
			HashMap<Integer, String> uniqueRows = new HashMap<Integer, String>();
			pattern = Pattern.compile(regex);
			BufferedReader br = new BufferedReader(reader);
			while ((line = br.readLine()) != null){
				matcher = pattern.matcher(line);
				if(matcher.find()){
					if(!line.isEmpty()){
						cols = line.split(",");
						// A non-numeric column 2 throws NumberFormatException, which aborts the
						// whole read and returns "", even if earlier rows were good.
						if(cols.length >= 18 && Integer.parseInt(cols[2].trim()) > 0){
							sb.setLength(0);
							for(int i = 2; i < 15; i++) {
								if(i > 2){
									sb.append(",");
								}
								sb.append(cols[i]);
							}
							uniqueRows.put(Integer.parseInt(cols[2].trim()), sb.toString());
						}
					}
				}
			}
			reader.close();

			sb.setLength(0);
			// The rows come out in HashMap order, not file order, so callers must not depend on
			// their sequence.
			Iterator itr = uniqueRows.values().iterator();
			while (itr.hasNext()) {
				if(sb.length() > 0)
					sb.append("\n");
				sb.append(itr.next());
			}
			return sb.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns one line per distinct integer id in column 2, keeping the last matching row for each
	 * id. Each line joins columns 2–10 with commas and keeps their original spacing, which is why
	 * callers trim each field. Ids of 0 are accepted; a missing file or any parse error yields "".
	 */
	public static String readDedupedRows(File file, String regex){
		String line;
		Pattern pattern;
		Matcher matcher;
		String[] cols;
		try (Reader reader = new FileReader(file)) {
			StringBuilder sb = new StringBuilder();
			HashMap<Integer, String> uniqueRows = new HashMap<Integer, String>();
			pattern = Pattern.compile(regex);
			BufferedReader br = new BufferedReader(reader);
			while ((line = br.readLine()) != null){
				matcher = pattern.matcher(line);
				if(matcher.find()){
					if(!line.isEmpty()){
						cols = line.split(",");
						if(cols.length >= 11 && Integer.parseInt(cols[2].trim()) >= 0){
							sb.setLength(0);
							for(int i = 2; i < 11; i++) {
								if(i > 2){
									sb.append(",");
								}
								sb.append(cols[i]);
							}
							uniqueRows.put(Integer.parseInt(cols[2].trim()), sb.toString());
						}
					}
				}
			}
			reader.close();

			sb.setLength(0);
			Iterator itr = uniqueRows.values().iterator();
			while (itr.hasNext()) {
				if(sb.length() > 0)
					sb.append("\n");
				sb.append(itr.next());
			}
			return sb.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns the last line that matches regex and is longer than 10 characters; it returns ""
	 * when no line qualifies or the file can't be read.
	 */
	public static String readLastMatchingLine(File file, String regex){
		String line;
		Pattern pattern;
		Matcher matcher;
		String result = "";
		try {
			pattern = Pattern.compile(regex);
			Reader reader = new FileReader(file);
			BufferedReader br = new BufferedReader(reader);
			while ((line = br.readLine()) != null){
				matcher = pattern.matcher(line);
				if(matcher.find()){
					if(line.length() > 10){
						result = line;
					}
				}
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the raw, untrimmed columns of the last row with at least 18 columns whose column 2
	 * equals id. It returns null when there is none; a parse error keeps whatever was found before
	 * it.
	 */
	public static String[] findRowById(File file, int id, String regex){
		String line;
		Pattern pattern;
		Matcher matcher;
		String[] cols;
		String[] result = null;
		try (Reader reader = new FileReader(file)) {
			pattern = Pattern.compile(regex);
			BufferedReader br = new BufferedReader(reader);
			while ((line = br.readLine()) != null){
				matcher = pattern.matcher(line);
				if(matcher.find()){
					if(!line.isEmpty()){
						cols = line.split(",");
						if(cols.length >= 18 && id == Integer.parseInt(cols[2].trim())){
							result = cols;
						}
					}
				}
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static double getLatitude(){
		return latitude;
	}

	/**
	 * Returns the latest unfiltered lux reading, not the per-minute ring value.
	 */
	public static double getLightLevel(){
		return lightRaw;
	}

	public static boolean isLocationAvailable(){
		return locationAvailable;
	}

	public static double getLongitude(){
		return longitude;
	}

	public static boolean isNetworkConnected() {
		return networkConnected;
	}

	/**
	 * Returns a live view of the map's values, so later records and clearP2pDevices show through
	 * to callers that keep it.
	 */
	public static Collection<String> getP2pDevices(){
		return p2pDevices.values();
	}

	public static boolean isScreenInteractive(){
		return screenInteractive;
	}

	/**
	 * The content id whose bubble image updateBubbleView last loaded; it is 0 when no overlay
	 * content exists for the current state.
	 */
	public static int getOverlayId(){
		return overlayId;
	}

	public static boolean isWifiConnected() {
		return wifiConnected;
	}

	public static int getWifiGateway() {
		return wifiGateway;
	}

	public static int getWifiIpAddress() {
		return wifiIpAddress;
	}

	public static int getWifiRssi() {
		return wifiRssi;
	}

	public static String getWifiSsid() {
		return wifiSsid;
	}

	public static int getWifiState() {
		return wifiState;
	}

	public static int getWifiSsidSource() {
		return wifiSsidSource;
	}

	/**
	 * Opening the camera and creating the capture session are two asynchronous steps that need
	 * both an open CameraDevice and the preview Surface. Whichever arrives second, onOpened or
	 * surfaceCreated, calls back in here to finish. The same API level and manufacturer gate is
	 * used in releaseCamera.
	 */
	private static void initCamera(){
		if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !Build.MANUFACTURER.equalsIgnoreCase("motorola")) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Log.e("CAMERA", "SensorService.initCamera()");
			if(DeviceSettings.getFaceDetection() < 1)
				return;

			if(cameraDevice == null) {
				try {
					CameraManager cameraManager = (CameraManager)TheApp.getInstance().getSystemService(Context.CAMERA_SERVICE);
					// Prefers the first front-facing lens; if none reports LENS_FACING_FRONT, the
					// first listed camera is used.
					String cameraId = null, cameraIds[] = cameraManager.getCameraIdList();
					if (cameraIds.length > 0){
						for (int idx = 0; idx < cameraIds.length; idx++) {
							Integer facing = cameraManager.getCameraCharacteristics(cameraIds[idx]).get(CameraCharacteristics.LENS_FACING);
							if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
								cameraId = cameraIds[idx];
								break;
							}
						}
						if (cameraId == null) {
							cameraId = cameraIds[0];
						}
					}
					// With a null handler, the open callbacks run on the calling thread's Looper;
					// onError clears cameraDevice so that a later call opens it again.
					if(cameraId != null && PermissionCompat.checkSelfPermission(TheApp.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
						cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
							@Override
							public void onOpened(CameraDevice camera) {
								Log.e("CAMERA", "SensorService.initCamera() onOpened");
								cameraDevice = camera;
								if (surface != null) {
									initCamera();
								}
							}

							@Override
							public void onDisconnected(CameraDevice camera) {
								Log.e("CAMERA", "SensorService.initCamera() onDisconnected");
							}

							@Override
							public void onError(CameraDevice camera, int error) {
								Log.e("CAMERA", "SensorService.initCamera() onError");
								cameraDevice = null;
							}
						}, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// cameraRequest doubles as the "session requested" marker, so repeated calls create
			// only one session; onConfigureFailed and releaseCamera clear it to allow a retry.
			if (cameraDevice != null && surface != null && cameraRequest == null) {
				try {
					cameraRequest = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
					cameraRequest.addTarget(surface);
					cameraRequest.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
					cameraRequest.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
					cameraRequest.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL);
					// FULL face-detect mode is requested on the preview template, and the
					// repeating request starts only after the session reports configured.
					cameraDevice.createCaptureSession(Arrays.asList(surface), new CameraCaptureSession.StateCallback() {
						@Override
						public void onConfigured(CameraCaptureSession session) {
							Log.e("CAMERA", "SensorService.initCamera() onConfigured");
							captureSession = session;
							try {
								captureSession.setRepeatingRequest(cameraRequest.build(), captureCallback, null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onConfigureFailed(CameraCaptureSession session) {
							Log.e("CAMERA", "SensorService.initCamera() onConfigureFailed");
							cameraRequest = null;
						}
					}, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Forces an alarm-state row and a drain of queued sessions on the next metrics tick.
	 */
	public static void requestStoreUpdate(){
		storeChanged = true;
	}

	/**
	 * Reads each overlay HTML file, finds its sc-overlay-type and sc-overlay-priority meta values,
	 * and returns the files sorted by ascending priority. It returns null if any file fails to
	 * read or parse.
	 */
	private static ArrayList<OverlayInfo> parseOverlayFiles(File[] files) {
		try{
			StringBuilder html = new StringBuilder();
			ArrayList<OverlayInfo> overlays = new ArrayList<>(files.length);
			Pattern typeRegex = Pattern.compile("<meta\\s+name=\"sc-overlay-type\"\\s+content=\"(\\d+)\"");
			Pattern typeRegexReversed = Pattern.compile("<meta\\s+content=\"(\\d+)\"\\s+name=\"sc-overlay-type\"");
			Pattern priorityRegex = Pattern.compile("<meta\\s+name=\"sc-overlay-priority\"\\s+content=\"(\\d+)\"");
			Pattern priorityRegexReversed = Pattern.compile("<meta\\s+content=\"(\\d+)\"\\s+name=\"sc-overlay-priority\"");
			for (File file : files){
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line;
				while ((line = br.readLine()) != null)
					html.append(line);
				br.close();
				String htmlString = html.toString();
				html.setLength(0);
				Matcher typeMatcher = typeRegex.matcher(htmlString);
				Integer overlayType;
				Integer priority;
				// Accepts either attribute order for each meta tag; the first match wins, and a
				// missing value becomes 0.
				if(typeMatcher.find()){
					overlayType = Integer.parseInt(typeMatcher.group(1));
				}else {
					Matcher typeMatcherReversed = typeRegexReversed.matcher(htmlString);
					if(typeMatcherReversed.find()){
						overlayType = Integer.parseInt(typeMatcherReversed.group(1));
					}else{
						overlayType = null;
					}
				}
				Matcher priorityMatcher = priorityRegex.matcher(htmlString);
				if(priorityMatcher.find()){
					priority = Integer.parseInt(priorityMatcher.group(1));
				}else {
					Matcher priorityMatcherReversed = priorityRegexReversed.matcher(htmlString);
					if(priorityMatcherReversed.find()){
						priority = Integer.parseInt(priorityMatcherReversed.group(1));
					}else{
						priority = null;
					}
				}
				overlays.add(new OverlayInfo(file, overlayType != null ? overlayType : 0, priority != null ? priority : 0));
			}
			// OverlayInfo compares by priority, so index 0 holds the smallest priority value;
			// setWebOverlayVisible loads that entry.
			Collections.sort(overlays);
			return overlays;

		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Called from the camera callback for every frame that contains a face. With the
	 * face-detection setting at 2, a face also counts as a touch, which opens or extends a
	 * session.
	 */
	public static void onFaceDetected() {
		if(DeviceSettings.getFaceDetection() == 2) {
			onTouchActivity();
		}

		// Only the first detection in a run turns face detection on and raises wifiChanged, so that
		// the sensor row with the face flag is written; later frames only refresh faceTime.
		if (faceTime == 0L) {
			StateMachineService.setFaceDetected(true);
			wifiChanged = true;
		}

		faceTime = System.currentTimeMillis();
		// activityTime is shared by every activity source. Whichever source fires first pauses the
		// state machine, and the sensor loop un-pauses it once no source has refreshed the time
		// for the shortened idle timeout.
		if (activityTime == 0L) {
			StateMachineService.setPaused(true);
		}

		activityTime = faceTime;
	}

	private static void onProximityDetected() {
		// Follows the same pattern as onFaceDetected; the sensor loop clears proximityTime and the
		// detection flag after the idle timeout.
		if (proximityTime == 0L) {
			StateMachineService.setProximityDetected(true);
			wifiChanged = true;
		}
		proximityTime = System.currentTimeMillis();
		if (activityTime == 0L) {
			StateMachineService.setPaused(true);
		}
		activityTime = proximityTime;
	}

	public static void onTouchActivity() {
		// Each touch adds the gap since the previous touch to touchTotal. Touches at t=0 s and t=8
		// s, for example, add 8000 ms; the sensor loop adds the final gap when touch expires.
		long now = System.currentTimeMillis();
		if (touchStart == 0L) {
			if (sessionStart == 0L) {
				sessionStart = now;
			}
			StateMachineService.setTouchDetected(true);
			storeChanged = true;
		} else if (now > touchStart) {
			touchTotal += now - touchStart;
		}
		touchStart = now;
		if (activityTime == 0L) {
			StateMachineService.setPaused(true);
		}
		activityTime = touchStart;
		sessionsChanged = true;
		StateMachineService.setTouching(true);
	}

	public static void onHoldActivity() {
		// Marks a hold, pauses the state machine if nothing else is active, and requests a
		// screen-timeout update; the sensor loop expires it after the idle timeout.
		if (holdTime == 0L) {
			StateMachineService.setHoldDetected(true);
			storeChanged = true;
		}
		holdTime = System.currentTimeMillis();
		if (activityTime == 0L) {
			StateMachineService.setPaused(true);
		}
		activityTime = holdTime;
		sessionsChanged = true;
	}

	// variance of the last five filtered accelerometer samples per axis
	private static void computeVariance() {
		// Writes the newest filtered sample at accelIndex and advances it. The two loops then
		// cover all five slots starting from the new index: with accelIndex=2, for example, the
		// first loop reads slots 2–4 and the wrap loop reads 0–1.
		accelXValues[accelIndex] = accelX;
		accelYValues[accelIndex] = accelY;
		accelZValues[accelIndex] = accelZ;
		int next = ++accelIndex;
		int wrapIdx = 0;
		if (next >= 5) {
			accelIndex = 0;
		}
		int startIdx = accelIndex - 5;
		if (startIdx < 0) {
			startIdx += 5;
		}
		int count = 5 - startIdx;
		int wrapCount;
		int endIdx;
		if (count < 5) {
			wrapCount = 5 - count;
			endIdx = 5;
		} else {
			endIdx = startIdx + 5;
			wrapCount = 0;
		}
		float sumVarX = 0.0F;
		float sumX = 0.0F;
		float sumY = 0.0F;
		float sumZ = 0.0F;
		for (int idx = startIdx; idx < endIdx; idx++) {
			sumX += accelXValues[idx];
			sumY += accelYValues[idx];
			sumZ += accelZValues[idx];
		}
		for (int idx = 0; idx < wrapCount; idx++) {
			sumX += accelXValues[idx];
			sumY += accelYValues[idx];
			sumZ += accelZValues[idx];
		}
		// The variance is computed as mean(x²) − mean². For the samples 1,1,1,1,6: mean=2, Σx²=40,
		// 40−5·4=20, and 20/5=4.
		float meanX = sumX / 5.0F;
		float meanY = sumY / 5.0F;
		float meanZ = sumZ / 5.0F;
		float meanXSquared = meanX * meanX;
		float meanYSquared = meanY * meanY;
		float meanZSquared = meanZ * meanZ;
		float sumVarY = 0.0F;
		float sumVarZ = 0.0F;
		for (; startIdx < endIdx; startIdx++) {
			float x = accelXValues[startIdx];
			sumVarX += x * x - meanXSquared;
			float y = accelYValues[startIdx];
			sumVarY += y * y - meanYSquared;
			float z = accelZValues[startIdx];
			sumVarZ += z * z - meanZSquared;
		}
		for (; wrapIdx < wrapCount; wrapIdx++) {
			float x = accelXValues[wrapIdx];
			sumVarX += x * x - meanXSquared;
			float y = accelYValues[wrapIdx];
			sumVarY += y * y - meanYSquared;
			float z = accelZValues[wrapIdx];
			sumVarZ += z * z - meanZSquared;
		}
		int warmup = varianceWarmup;
		// The first six calls only count up, so motionVariance first changes on the seventh call,
		// once all five slots hold real samples.
		if (warmup > 5) {
			motionVariance = ((varianceX = sumVarX / 5.0F) + (varianceY = sumVarY / 5.0F) + (varianceZ = sumVarZ / 5.0F)) / 3.0F;
		} else {
			warmup++;
			varianceWarmup = warmup;
		}
	}

	public static void resetActivityTimers() {
		// Zeroes the timestamps without calling the StateMachineService setters or adding to the
		// totals. On its next tick the sensor loop sees touch and motion idle and closes any open
		// session.
		motionStart = 0L;
		touchStart = 0L;
		holdTime = 0L;
		activityTime = 0L;
	}

	public static void updateBubbleView(boolean visible) {
		try {
			// All window work runs on MainActivity.handler; when that handler doesn't exist yet,
			// the request is dropped.
			Handler handler = MainActivity.handler;
			if(handler == null)
				return;
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					try {
						if (bubbleView == null)
							return;

						// The value from StateMachineService.getActiveCampaignId() is used as the
						// content id. When it changes to a positive value, the bubble image is
						// reloaded from that content's assets/sc-overlay.png, or the built-in
						// drawable is used when the file can't be opened.
						if (overlayId != StateMachineService.getActiveCampaignId() && StateMachineService.getActiveCampaignId() > 0){
							overlayId = StateMachineService.getActiveCampaignId();
							if(MediaPlayerActivity.toFileUrl(DownloadUploadService.getContentDir(TheApp.getInstance(), overlayId), "overlay") != null) {

								try {
									File contentDir = DownloadUploadService.getContentDir(TheApp.getInstance(), overlayId);
									File overlayImage = new File(contentDir, "assets/sc-overlay.png");

									FileInputStream is = null;
									FileDescriptor fileDescriptor;
									try {
										is = new FileInputStream(overlayImage);
										fileDescriptor = is.getFD();
									}catch(Exception e){
										e.printStackTrace();
										fileDescriptor = null;
									}
									if(is != null && fileDescriptor != null) {
										// The first decode reads only the bounds so that
										// inSampleSize can shrink the bitmap toward the 60 dp
										// bubble size before the full decode.
										BitmapFactory.Options options = new BitmapFactory.Options();
										options.inJustDecodeBounds = true;
										BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
										options.inJustDecodeBounds = false;
										options.inSampleSize = MediaPlayerActivity.calculateInSampleSize(options, bubbleLayoutParams.width, bubbleLayoutParams.height);
										Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
										// Child 1 is the ImageView; child 0 is the 1×1 camera
										// preview, as added in onStartCommand.
										ImageView imageView = (ImageView) ((RelativeLayout) bubbleView).getChildAt(1);
										imageView.setImageBitmap(bitmap);
									}else{
										ImageView imageView = (ImageView) ((RelativeLayout) bubbleView).getChildAt(1);
										imageView.setImageResource(R.drawable.pelrevex_displayds_256_blue);
									}
									if(is != null)
										is.close();
								}catch(Exception e){
									e.printStackTrace();
									ImageView imageView = (ImageView) ((RelativeLayout) bubbleView).getChildAt(1);
									imageView.setImageResource(R.drawable.pelrevex_displayds_256_blue);
								}

							}else{
								overlayId = 0;
							}
						}
						// With no overlay content, or when hiding, the camera is released before
						// the view is removed; it restarts when the bubble is added again.
						if(overlayId == 0){
							if(!bubbleAdded)
								return;

							releaseCamera();
							windowManager.removeView(bubbleView);
						}else if(visible){
							if(!bubbleAdded){
								bubbleLayoutParams.x = 0;
								bubbleLayoutParams.y = 100;
								windowManager.addView(bubbleView, bubbleLayoutParams);
								bubbleAdded = true;
								initCamera();
							}
							return;
						}else if(!bubbleAdded) {
							return;
						}else{
							releaseCamera();
							windowManager.removeView(bubbleView);
						}
						// Reached only after one of the two removeView calls; the show and no-op
						// paths return earlier.
						bubbleAdded = false;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			},0L);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setWebOverlayVisible(boolean visible) {
		Handler handler;
		Runnable runnable;
		if(visible && !webAdded){
			// A new positive content id needs its overlay files parsed off the main thread. The
			// loader posts the add-and-load step back to the handler and records webOverlayId only
			// after a non-empty, successfully parsed list.
			final int campaignId = StateMachineService.getActiveCampaignId();
			if(webOverlayId != campaignId && campaignId > 0){
				// While a loader runs, further show requests return without queuing anything; they
				// take effect only on a call made after it finishes.
				if(overlayLoadThread == null) {
					overlayLoadThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								overlayList = parseOverlayFiles(DownloadUploadService.listOverlayFiles(DownloadUploadService.getContentDir(TheApp.getInstance(), campaignId)));
								if(overlayList != null && overlayList.size() > 0){
									MainActivity.handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											if(!webAdded) {
												webLayoutParams.x = 0;
												webLayoutParams.y = 0;
												windowManager.addView(webView, webLayoutParams);
												webAdded = true;
												((RoundedWebView) ((RelativeLayout) webView).getChildAt(1))
														.loadUrl("file://" + overlayList.get(0).file.getAbsolutePath());
											}
											// Set even when the view was already added, so later
											// show calls for the same id take the direct-add path
											// below.
											webOverlayId = campaignId;
										}
									}, 0L);
								}else{
									webOverlayId = 0;
									overlayList = null;
								}
							}catch(Exception e){
								e.printStackTrace();
								webOverlayId = 0;
								overlayList = null;
							}
							overlayLoadThread = null;
						}
					});
					overlayLoadThread.start();
				}
				return;
			}
			// No overlay has been loaded yet, so there is nothing to show.
			if(webOverlayId <= 0){
				return;
			}
			handler = MainActivity.handler;
			runnable = new Runnable() {
				@Override
				public void run() {
					if(!webAdded) {
						webLayoutParams.x = 0;
						webLayoutParams.y = 0;
						windowManager.addView(webView, webLayoutParams);
						webAdded = true;
					}
				}
			};
		}else{
			// Hiding only does work when the view is currently attached.
			if(visible || !webAdded){
				return;
			}
			handler = MainActivity.handler;
			runnable = new Runnable(){
				@Override
				public void run() {
					if(webAdded){
						windowManager.removeView(webView);
						webAdded = false;
					}
				}
			};
		}
		handler.postDelayed(runnable, 0L);
	}

	// lowers the screen brightness while the battery drains and raises it again while it charges
	private static void adjustScreenBrightness() {
		// Without charge tracking, this only switches low-battery mode by battery percentage. With
		// tracking, it follows the battery level against a reference and moves the brightness
		// adjustment in steps of 10 once the level has risen or fallen by levelStep for more than
		// 10 minutes.
		try{
			long now = System.currentTimeMillis();

			// Plugging in or unplugging restarts charge tracking; the charger must stay connected
			// for 30 s before the reference level is captured.
			if (batteryPlugged > 0 && chargingStart == 0L) {
				chargingStart = now;
				chargeTracking = false;
			}else if (batteryPlugged == 0 && chargingStart != 0L) {
				chargingStart = 0L;
				chargeTracking = false;
			}

			if (!chargeTracking) {
				if (chargingStart > 0L && (now < chargingStart || now - chargingStart > 30000L)) {
					levelStableStart = 0L;
					levelRiseStart = 0L;
					levelFallStart = 0L;
					referenceLevel = batteryLevel;
					currentLevel = batteryLevel;
					// levelStep is 5% of the battery scale: with a scale of 100 it is 5 levels,
					// and with a scale of 50 it is 2 (integer division).
					levelStep = batteryScale * 5L / 100L;
					chargeTracking = true;
				}

				// With smart brightness, low-battery mode turns on below 20%. Only when low-battery mode is on
				// and the level is back at or above 30% does control fall through to clear it, so
				// a device at 25% stays in low-battery mode.
				if (DeviceSettings.isSmartBrightness()) {
					if (batteryScale > 0 && batteryLevel * 100 / batteryScale < 20 && !StateMachineService.lowBatteryMode) {
						StateMachineService.lowBatteryMode = true;
					}
					if (!StateMachineService.lowBatteryMode || batteryScale <= 0 || batteryLevel * 100 / batteryScale < 30) {
						return;
					}
				}else if(!StateMachineService.lowBatteryMode){
					return;
				}
			} else {
				// A drop below the current level marks a fall once it goes below the reference;
				// during a fall, a rise back to at least the reference switches to rising. Equal
				// levels only start the stable mark.
				if (levelFallStart == 0L && batteryLevel < currentLevel) {
					levelStableStart = 0L;
					currentLevel = batteryLevel;
					if (currentLevel < referenceLevel) {
						levelRiseStart = 0L;
						levelFallStart = now;
					}
				}else if (levelFallStart > 0L && batteryLevel > currentLevel) {
					levelStableStart = 0L;
					currentLevel = batteryLevel;
					if (currentLevel >= referenceLevel) {
						levelRiseStart = now;
						levelFallStart = 0L;
					}
				}else if (levelStableStart == 0L && batteryLevel == currentLevel) {
					levelStableStart = now;
				}else if (currentLevel != batteryLevel) {
					levelStableStart = 0L;
					currentLevel = batteryLevel;
				}

				if(DeviceSettings.isSmartBrightness()) {
					if (!StateMachineService.isReady()) {
						return;
					}

					if (levelFallStart > 0L && batteryScale > 0 && batteryLevel * 100 / batteryScale < 20 && !StateMachineService.lowBatteryMode) {
						StateMachineService.lowBatteryMode = true;
					}

					if (StateMachineService.lowBatteryMode && batteryScale > 0 && batteryLevel * 100 / batteryScale >= 30) {
						StateMachineService.lowBatteryMode = false;
					}

					// Raising the brightness needs more than 10 minutes of rising and a gain of at
					// least levelStep. For example, an adjustment of 60 becomes 70, capped at 100
					// and at the screen brightness setting; the reference then moves to the
					// current level.
					if (levelRiseStart > 0L && (now < levelRiseStart || now - levelRiseStart > 600000L) && currentLevel >= referenceLevel + levelStep) {
						int adjust = DeviceSettings.getScreenBrightnessAdjust();
						if (adjust > 0) {
							int raised = 100;
							int next = adjust + 10;
							if (next <= 100) {
								raised = next;
							}
							DeviceSettings.setScreenBrightnessAdjust(raised > DeviceSettings.getScreenBrightness() ? DeviceSettings.getScreenBrightness() : raised);
							levelRiseStart = now;
							referenceLevel = currentLevel;
						}
					}

					// After 10 minutes of falling by at least levelStep, an existing adjustment
					// drops by 10 but never to 10 or below. With no adjustment yet, the starting
					// value comes from the screen brightness: 73 gives (82/10·10)−10=70, then
					// 70−10=60, and 15 gives 10, raised to 20, then 10.
					if (levelFallStart > 0L && (now < levelFallStart || now - levelFallStart > 600000L) && currentLevel <= referenceLevel - levelStep) {
						int adjust = DeviceSettings.getScreenBrightnessAdjust();
						if (adjust > 0) {
							if (adjust <= 10) {
								return;
							}
							DeviceSettings.setScreenBrightnessAdjust(adjust - 10);
							levelFallStart = now;
						} else {
							int lowered = (DeviceSettings.getScreenBrightness() + 9) / 10 * 10 - 10;
							DeviceSettings.setScreenBrightnessAdjust((lowered >= 20 ? lowered : 20) - 10);
							levelFallStart = now;
						}
						referenceLevel = currentLevel;
					}
					return;
				}
				// Without smart brightness, a tracking pass only falls through to clear low-battery
				// mode.
				if(!StateMachineService.lowBatteryMode){
					return;
				}
			}
			StateMachineService.lowBatteryMode = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs Wi-Fi Direct advertising and discovery for 30 minutes after each change of
	 * StateMachineService.isEnabled(). The local service is advertised only while there is no
	 * network or SettingsLoaderService is active. Every five minutes after the last P2P action,
	 * everything is torn down, and the next tick sets it up again.
	 */
	private static void updateP2pServices() {
		try{
			long now = System.currentTimeMillis();
			boolean appState = StateMachineService.isEnabled();
			boolean changed = lastAppState != appState;
			if(changed) {
				lastAppState = appState;
			}
			long windowStart = p2pWindowStart;
			// A change while no window is open starts one; an open window closes after 30 minutes
			// or on a backward clock jump, and a change during an open window doesn't extend it.
			if(windowStart == 0L && changed){
				p2pWindowStart = now;
				p2pActive = true;
			}else if(windowStart != 0L && (now < windowStart || (now - windowStart) > 1800000L)){
				p2pWindowStart = 0L;
				p2pActive = false;
			}

			if(p2pEnabled && p2pActive && DeviceSettings.isLocationConfigured()){
				// Advertising is needed while there is no network connection and no Wi-Fi, or
				// while SettingsLoaderService reports active.
				boolean p2pServiceRequired = (!networkConnected && !wifiConnected) || SettingsLoaderService.isActive();

				if(p2pServiceRequired && localServiceInfo == null) {
					// Advertises a "_sc" DNS-SD service whose TXT record is built by
					// SettingsLoaderService.buildTelemetryParams(); localServiceInfo is set before
					// the asynchronous result arrives, so the service isn't added twice.
					WifiP2pDnsSdServiceInfo serviceInfo = localServiceInfo = WifiP2pDnsSdServiceInfo.newInstance("_sc", "_presence._tcp", SettingsLoaderService.buildTelemetryParams());
					p2pManager.addLocalService(p2pChannel, serviceInfo, new WifiP2pManager.ActionListener() {
						@Override
						public void onSuccess() {
							Log.e("WIFIP2P", "addLocalService - success");
							p2pServiceAdded = true;
						}

						@Override
						public void onFailure(int reason) {
							Log.e("WIFIP2P", "addLocalService - failure");
							p2pServiceAdded = false;
						}
					});

					p2pLastActionTime = now;

				}else if(!p2pServiceRequired && localServiceInfo == null && !p2pServiceAdded){
					p2pServiceAdded = true;
				}else if(!p2pServiceRequired){
					WifiP2pDnsSdServiceInfo serviceInfo = localServiceInfo;
					if(serviceInfo != null) {
						p2pManager.removeLocalService(p2pChannel, serviceInfo, new WifiP2pManager.ActionListener() {
							@Override
							public void onSuccess() {
								Log.e("WIFIP2P", "removeLocalService - success");
							}

							@Override
							public void onFailure(int reason) {
								Log.e("WIFIP2P", "removeLocalService - failure");
							}
						});
						localServiceInfo = null;
					}
				}

				// Registers the response listeners and one service request for the same service
				// type; discovery waits for the request's success callback.
				if(serviceRequest == null) {
					p2pManager.setDnsSdResponseListeners(p2pChannel, serviceResponseListener, txtRecordListener);
					WifiP2pDnsSdServiceRequest request = serviceRequest = WifiP2pDnsSdServiceRequest.newInstance("_sc", "_presence._tcp");
					p2pManager.addServiceRequest(p2pChannel, request, new WifiP2pManager.ActionListener() {
						@Override
						public void onSuccess() {
							Log.e("WIFIP2P", "addServiceRequest - success");
							p2pRequestAdded = true;
						}

						@Override
						public void onFailure(int reason) {
							Log.e("WIFIP2P", "addServiceRequest - failure");
							p2pRequestAdded = false;
						}
					});

					p2pLastActionTime = now;
				}

				// Starts discovery once per cycle; p2pDiscovering is only reset by the tear-down
				// below.
				if(p2pRequestAdded && !p2pDiscovering){
					p2pManager.discoverServices(p2pChannel, new WifiP2pManager.ActionListener() {
						@Override
						public void onSuccess() {
							Log.e("WIFIP2P", "discoverServices - success");
						}

						@Override
						public void onFailure(int code) {
							Log.e("WIFIP2P", "discoverServices - failure");
						}
					});
					p2pDiscovering = true;
					p2pLastActionTime = now;
				}
			}

			if(p2pEnabled && p2pActive){
				long lastAction = p2pLastActionTime;
				// Keeps the current setup while P2P is enabled, the window is open and the last
				// action is no more than 5 minutes old. lastAction 0 also returns, which happens
				// when no location is configured and nothing was started.
				if(lastAction == 0L || (now >= lastAction && (now - lastAction) <= 300000L)){
					return;
				}
			}

			// The tear-down also runs on every tick after the window closes; each step checks its
			// own field, so repeated runs issue no duplicate removals.
			if(p2pDiscovering) {
				p2pDiscovering = false;
			}

			WifiP2pDnsSdServiceRequest request = serviceRequest;
			if(request != null) {
				p2pManager.removeServiceRequest(p2pChannel, request, new WifiP2pManager.ActionListener() {
					@Override
					public void onSuccess() {
						Log.e("WIFIP2P", "removeServiceRequest - success");
					}

					@Override
					public void onFailure(int reason) {
						Log.e("WIFIP2P", "removeServiceRequest - failure");
					}
				});
				serviceRequest = null;
			}

			if(p2pRequestAdded) {
				p2pRequestAdded = false;
			}

			WifiP2pDnsSdServiceInfo serviceInfo = localServiceInfo;
			if(serviceInfo != null) {
				p2pManager.removeLocalService(p2pChannel, serviceInfo, new WifiP2pManager.ActionListener() {
					@Override
					public void onSuccess() {
						Log.e("WIFIP2P", "removeLocalService - success");
					}

					@Override
					public void onFailure(int reason) {
						Log.e("WIFIP2P", "removeLocalService - failure");
					}
				});
				localServiceInfo = null;
			}

			if(p2pServiceAdded) {
				p2pServiceAdded = false;
			}

			if(p2pLastActionTime != 0L) {
				p2pLastActionTime = 0L;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private static void syncNtpTime() {
		// Called about once per second from the metrics loop. While ntpCount is between 1 and
		// 2100 (the sync thread sets at most 2099), this only counts down; at 0 (or out of range)
		// it starts one background sync thread, and that thread sets the next countdown.
		int count = ntpCount;
		if(count > 0 && count <= 2100) {
			ntpCount = count - 1;
		} else {
			if(ntpUpdate) {
				return;
			}
			// When StateMachineService.isSensing() is false, the sync is postponed by 10 ticks
			// instead of contacting a server.
			if(!StateMachineService.isSensing()){
				ntpCount = 10;
				return;
			}
			if(ntpServer == null)
				ntpServer = "0.us.pool.ntp.org";
			ntpUpdate = true;
			new Thread(new Runnable(){
				@Override
				public void run(){
					long offset = 0L;
					int successes = 0;
					for(int i = 0; i < 10; i++){
						try{
							try{
								// Each attempt first sleeps a random 5–64 s, so a full run of 10
								// attempts can take several minutes.
								Thread.sleep((Math.abs(ntpRandom.nextInt()) % 60 + 5) * 1000);
							}catch(Exception e){
								e.printStackTrace();
							}
							if(ntpClient.requestTime(ntpServer, 10000)){
								successes++;
								offset += ntpClient.getClockOffset();
							}
							// Stops after 3 successful replies; fewer than 3 successes count as a
							// failure and the offsets gathered are discarded.
							if(successes >= 3){
								break;
							}
						}catch(Exception e){
						}
					}
					int nextCount;
					// On failure, moves to the next server in the fixed list and retries after
					// 5–64 ticks; after the last server it returns to the first and waits 180–479
					// ticks.
					if(successes < 3){
						if(ntpServer.equals("0.us.pool.ntp.org")){
							ntpServer = "1.us.pool.ntp.org";
							nextCount = Math.abs(ntpRandom.nextInt()) % 60 + 5;
						}else if(ntpServer.equals("1.us.pool.ntp.org")){
							ntpServer = "0.ca.pool.ntp.org";
							nextCount = Math.abs(ntpRandom.nextInt()) % 60 + 5;
						}else if(ntpServer.equals("0.ca.pool.ntp.org")){
							ntpServer = "0.de.pool.ntp.org";
							nextCount = Math.abs(ntpRandom.nextInt()) % 60 + 5;
						}else if(ntpServer.equals("0.de.pool.ntp.org")){
							ntpServer = "1.de.pool.ntp.org";
							nextCount = Math.abs(ntpRandom.nextInt()) % 60 + 5;
						}else if(ntpServer.equals("1.de.pool.ntp.org")){
							ntpServer = "0.fr.pool.ntp.org";
							nextCount = Math.abs(ntpRandom.nextInt()) % 60 + 5;
						}else if(ntpServer.equals("0.fr.pool.ntp.org")){
							ntpServer = "0.br.pool.ntp.org";
							nextCount = Math.abs(ntpRandom.nextInt()) % 60 + 5;
						}else if(ntpServer.equals("0.br.pool.ntp.org")){
							ntpServer = "1.br.pool.ntp.org";
							nextCount = Math.abs(ntpRandom.nextInt()) % 60 + 5;
						}else if(ntpServer.equals("1.br.pool.ntp.org")){
							ntpServer = "2.ar.pool.ntp.org";
							nextCount = Math.abs(ntpRandom.nextInt()) % 60 + 5;
						}else{
							ntpServer = "0.us.pool.ntp.org";
							nextCount = Math.abs(ntpRandom.nextInt()) % 300 + 60 * 3;
						}
					}else{
						// The offset is the plain average of the successful replies: 120, 80 and
						// 100 ms give 100 ms. It is stored in TheApp.timeOffset and persisted
						// through DeviceSettings.
						TheApp.timeOffset = offset / successes;
						DeviceSettings.setTimeOffset(TheApp.timeOffset);
						// Success on one of the first three servers schedules the next sync
						// 1800–2099 ticks later; success on any other server resets to the first
						// server and checks again after 180–479 ticks.
						if(ntpServer.equals("0.us.pool.ntp.org") ||
						   ntpServer.equals("1.us.pool.ntp.org") ||
						   ntpServer.equals("0.ca.pool.ntp.org")){
							nextCount = Math.abs(ntpRandom.nextInt()) % 300 + 60 * 30;
						}else{
							ntpServer = "0.us.pool.ntp.org";
							nextCount = Math.abs(ntpRandom.nextInt()) % 300 + 60 * 3;
						}
					}
					ntpCount = nextCount;
					ntpUpdate = false;
				}
			}).start();
		}
	}

	public static void updateWifiApState(){
		// Reads the AP state through reflection on WifiManager.getWifiApState and shifts values
		// below 10 up by 10, so 3 is stored as 13. Without a hotspot setting, or on any failure,
		// 14 is stored.
		if (DeviceSettings.isWifiHotspot()) {
			try {
				if (wifiManager == null)
					throw new Exception("mWiFiManager is null");

				Log.w("UNDOC", "android.net.wifi.WifiManager.getWifiApState");
				Method getWifiApState = wifiManager.getClass().getMethod("getWifiApState");
				if (getWifiApState == null)
					throw new Exception("getWifiApState not found");

				int apState = (Integer) getWifiApState.invoke(wifiManager);
				wifiApState = apState < 10 ? apState + 10 : apState;
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		wifiApState = 14;
	}

	// restores the app start time when the device restarted shortly after the last record
	private static void interpolateAppStart(long time, long now0) {
		// Shifts the last ten-minute mark into local time and reads that local day's "Pc" file. If
		// its last row was written at that mark (within 10 s) or up to 10 minutes after it, the
		// app start time is rebuilt from that row or from the device uptime.
		Log.e("INTRPL", "appUptimeIntepolate");
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		if (DeviceSettings.isTimezoneReceived()) {
			time += (long) (DeviceSettings.getTimezoneOffset() * 60000);
			DeviceSettings.getTimezoneOffset();
		}
		cal.setTimeInMillis(time);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		long lastTime;
		try {
			File file = new File(TheApp.getInstance().getFilesDir(), String.format("%04d%02d%02d-metrics-%s-%s.log", year, month, day, "Pc", DeviceSettings.getScid()));
			if (file.isFile() && file.exists()) {
				String line = readLastMatchingLine(file, "^'[^']+', \\d+, \\d+\\.\\d+, \\d+\\.\\d+, \\d+\\.\\d+, \\d+\\.\\d+, \\d+, \\d+, \\d+, \\d+$");
				if (!line.isEmpty()) {
					String[] cols = line.split(",");
					if (cols.length >= 9) {
						lastTime = Long.parseLong(cols[1].trim());
					} else {
						lastTime = 0L;
					}
				} else {
					lastTime = 0L;
				}
			} else {
				lastTime = 0L;
			}
		} catch (Exception e) {
			e.printStackTrace();
			lastTime = 0L;
		}
		long rebootTime = DeviceSettings.getRebootTime();
		long uptime = SystemClock.uptimeMillis();
		long now = System.currentTimeMillis();
		long diff = now - rebootTime;
		Log.e("INTRPL", "Test uptime " + uptime + ", diff " + diff + ", last (not UTC) " + lastTime + ", interpolate time (not UTC) " + time);
		// A restart is assumed when that row matches, uptime is under 5 minutes, the time since
		// the reboot time stored by flushMetrics is under 10 minutes, and uptime is smaller than
		// that interval. The extra 10 minutes then go into uptimeCorrection for
		// computeDailyMetrics.
		if (lastTime > 0L && (Math.abs(time - lastTime) < 10000L || lastTime > time && lastTime - time < 600000L)
				&& uptime < 300000L && diff < 600000L && uptime < diff) {
			uptimeCorrection = 600000L;
			Log.e("INTRPL", "Device uptime lost " + (diff - uptime) + ", added 10 minutes");
		}
		if (lastTime > 0L && (Math.abs(time - lastTime) < 10000L || lastTime > time && lastTime - time < 600000L)) {
			// With uptime 120000 and no correction, the sum is under 600000 and the start becomes
			// now−120000. With the correction added, the sum is 720000, and the row's local time
			// is converted back to UTC instead.
			if (uptimeCorrection + uptime < 600000L) {
				lastTime = now - (uptime + uptimeCorrection);
			} else if (DeviceSettings.isTimezoneReceived()) {
				lastTime -= (long) (DeviceSettings.getTimezoneOffset() * 60000);
			}
			TheApp.setStartTime(lastTime);
			Log.e("INTRPL", "App start time set to " + lastTime);
		}
	}

	public static void updateLocationAvailability() {
		// A null locationManager or a failing provider query falls through to false.
		try {
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationAvailable = true;
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		locationAvailable = false;
	}

	/**
	 * Keeps the history that resolveSsid falls back on: a reported SSID that is usable goes with
	 * its IP and gateway to the end of the stored list (newest last, an older equal entry is
	 * dropped), and the list keeps the 20 newest.
	 */
	private static void saveSsid(String ssid, int ip, int gateway){
		if(ssid == null || ssid.isEmpty() || ssid.toLowerCase().contains("<unknown ssid>") || ip == 0)
			return;
		try {
			ConcurrentLinkedQueue<PreferencesSSID> ssids = PrefsManager.getInstance().getSsids(TheApp.getInstance());
			if (ssids == null)
				ssids = new ConcurrentLinkedQueue<>();
			PreferencesSSID entry = new PreferencesSSID();
			entry.SSID = ssid;
			entry.IP = ip;
			entry.GW = gateway;
			entry.time = System.currentTimeMillis();
			PreferencesSSID last = null;
			for (PreferencesSSID prefs : ssids)
				last = prefs;
			if (entry.equals(last))
				return;
			ssids.remove(entry);
			ssids.add(entry);
			while (ssids.size() > 20)
				ssids.poll();
			PrefsManager.getInstance().saveSsids(ssids, TheApp.getInstance());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String resolveSsid(String ssid, int ip, int gateway){
		// A usable SSID is returned unchanged with source 0. Otherwise it tries, in order: the
		// single SSID shared by all saved configurations (source 1), a stored entry matching both
		// IP and gateway, and then one matching IP only (source 2). Stored entries are searched
		// from the end of the list backwards.
		if(!ssid.isEmpty() && !ssid.toLowerCase().contains("<unknown ssid>")){
			wifiSsidSource = 0;
		}else{
			try {
				String configuredSsid = null;
				for (WifiConfiguration wifiConf : wifiManager.getConfiguredNetworks()) {
					if(wifiConf.SSID != null && !wifiConf.SSID.isEmpty()){
						if(configuredSsid == null){
							configuredSsid = wifiConf.SSID;
						}else if(!configuredSsid.equals(wifiConf.SSID)){
							// Two different configured SSIDs make the configuration list
							// ambiguous, so it is not used at all.
							configuredSsid = null;
							break;
						}
					}
				}
				if (configuredSsid != null) {
					wifiSsidSource = 1;
					return configuredSsid;
				}
				if (ip != 0) {
					Object[] listPrefs = PrefsManager.getInstance().getSsids(TheApp.getInstance()).toArray();
					PreferencesSSID prefs;
					for (int idx = listPrefs.length - 1; idx >= 0; idx--) {
						prefs = (PreferencesSSID) listPrefs[idx];
						if (prefs.IP == ip && prefs.GW == gateway) {
							wifiSsidSource = 2;
							return prefs.SSID;
						}
					}
					for (int idx = listPrefs.length - 1; idx >= 0; idx--) {
						prefs = (PreferencesSSID) listPrefs[idx];
						if (prefs.IP == ip) {
							wifiSsidSource = 2;
							return prefs.SSID;
						}
					}
				}
				// When nothing matches, or when getConfiguredNetworks returns null and the loop
				// throws, the original SSID is returned, including "<unknown ssid>".
				return ssid;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return ssid;
	}

	public static void updateNetworkState() {
		try{
			// Losing the active network also clears the Wi-Fi fields, because the Wi-Fi broadcasts
			// may not report the loss first.
			ConnectivityManager manager = connectivityManager;
			if (manager == null)
				throw new Exception("mConnectivityManager is null");

			NetworkInfo info = manager.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				networkConnected = true;
				networkType = info.getType();
			} else {
				networkConnected = false;
				networkType = -1;
				wifiConnected = false;
				if (!wifiSsid.isEmpty()) {
					wifiIpAddress = 0;
					wifiGateway = 0;
					wifiSsidSource = 0;
					wifiRssi = 0;
					wifiSsid = "";
					wifiChanged = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// writes the daily uptime and scheduled screen-on percentages
	private static void computeDailyMetrics(long now, long uptime, long appElapsed){
		// Writes four percentages of the local day: uptime, screen-on within allowed minutes from
		// uptime, elapsed app time, and screen-on from elapsed time. The first row of a day counts
		// from midnight; later rows add the minutes since the previous row to that row's values.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		if(DeviceSettings.isTimezoneReceived())
			now += (long) (DeviceSettings.getTimezoneOffset() * 60000);
		cal.setTimeInMillis(now);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);

		long lastTime = 0L;
		float lastUptimePercent = 0.0f;
		float lastUptimeScreenOn = 0.0f;
		float lastElapsedPercent = 0.0f;
		float lastElapsedScreenOn = 0.0f;
		try{
			File file = new File(TheApp.getInstance().getFilesDir(), String.format("%04d%02d%02d-metrics-%s-%s.log", year, month, day, "Pc", DeviceSettings.getScid()));
			if(file.isFile() && file.exists()){
				String line = readLastMatchingLine(file, "^'[^']+', \\d+, \\d+\\.\\d+, \\d+\\.\\d+, \\d+\\.\\d+, \\d+\\.\\d+, \\d+, \\d+, \\d+, \\d+$");
				if(!line.isEmpty()){
					String[] cols = line.split(",");
					if(cols.length >= 9){
						lastTime = Long.parseLong(cols[1].trim());
						lastUptimePercent = Float.parseFloat(cols[2].trim());
						lastUptimeScreenOn = Float.parseFloat(cols[3].trim());
						lastElapsedPercent = Float.parseFloat(cols[4].trim());
						lastElapsedScreenOn = Float.parseFloat(cols[5].trim());
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		// The calendar is in UTC but holds the shifted time, so clearing the hour fields yields
		// local midnight on the same shifted scale as lastTime.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long midnight = cal.getTimeInMillis();

		boolean on = StateMachineService.isEnabled();
		boolean[] allowed = StateMachineService.allowedMinutes;
		// Every duration is rounded to whole minutes, with more than 30 s rounding up, and capped
		// at the minutes since midnight. Uptime of 90 min 40 s gives 91 minutes, and 91/1440·100 ≈
		// 6.32%.
		if(lastTime == 0L) {
			long sinceMs = now - midnight;
			long spanMinutes = sinceMs / 60000L;
			if (sinceMs % 60000L > 30000L) {
				spanMinutes += 1;
			}

			long uptimeMinutes = (uptime + uptimeCorrection) / 60000L;
			if(((uptime + uptimeCorrection) % 60000L) > 30000L){
				uptimeMinutes += 1;
			}
			if(uptimeMinutes >= spanMinutes){
				uptimeMinutes = spanMinutes;
			}

			long elapsedMinutes = appElapsed / 60000L;
			if((appElapsed % 60000L) > 30000L){
				elapsedMinutes += 1;
			}
			if(elapsedMinutes >= spanMinutes){
				elapsedMinutes = spanMinutes;
			}

			float uptimePercent = uptimeMinutes / 1440.0f * 100.0f;
			float uptimeScreenOn = computeScreenOnPercent(allowed, 0L, uptimeMinutes);
			float elapsedPercent = elapsedMinutes / 1440.0f * 100.0f;
			float elapsedScreenOn = computeScreenOnPercent(allowed, 0L, elapsedMinutes);
			float uptimeScreenOnPercent = uptimeScreenOn > 100.0f ? 100.0f : uptimeScreenOn;
			float elapsedScreenOnPercent = elapsedScreenOn > 100.0f ? 100.0f : elapsedScreenOn;
			TheApp.getInstance().getUptimeMetricLogger().log(now, uptimePercent, uptimeScreenOnPercent, elapsedPercent, elapsedScreenOnPercent, on ? 0 : 1);
		}else{
			// The minutes since the previous row cap both durations, and the screen-on share is
			// taken over the allowed minutes starting at that row's minute of the day; the
			// screen-on sums are capped at 100.
			long sinceMs = now - lastTime;
			long spanMinutes = sinceMs / 60000L;
			if(sinceMs % 60000L > 30000L){
				spanMinutes += 1;
			}
			long uptimeMinutes = (uptime + uptimeCorrection) / 60000L;
			if(((uptime + uptimeCorrection) % 60000L) > 30000L){
				uptimeMinutes += 1;
			}
			if(uptimeMinutes >= spanMinutes){
				uptimeMinutes = spanMinutes;
			}

			long elapsedMinutes = appElapsed / 60000L;
			if((appElapsed % 60000L) > 30000L){
				elapsedMinutes += 1;
			}
			if(elapsedMinutes >= spanMinutes){
				elapsedMinutes = spanMinutes;
			}

			// The previous row's minute of the day, where the screen-on window for this increment
			// starts.
			long lastRowMinute = (lastTime - midnight) / 60000L;
			float uptimePercent = uptimeMinutes / 1440.0f * 100.0f + lastUptimePercent;
			float uptimeScreenOn = lastUptimeScreenOn + computeScreenOnPercent(allowed, lastRowMinute, uptimeMinutes);
			float elapsedPercent = lastElapsedPercent + elapsedMinutes / 1440.0f * 100.0f;
			float elapsedScreenOn = lastElapsedScreenOn + computeScreenOnPercent(allowed, lastRowMinute, elapsedMinutes);
			float uptimeScreenOnPercent = uptimeScreenOn > 100.0f ? 100.0f : uptimeScreenOn;
			float elapsedScreenOnPercent = elapsedScreenOn > 100.0f ? 100.0f : elapsedScreenOn;
			TheApp.getInstance().getUptimeMetricLogger().log(now, uptimePercent, uptimeScreenOnPercent, elapsedPercent, elapsedScreenOnPercent, on ? 0 : 1);
		}
	}

	public static void updateWifiState(){
		try {
			WifiManager manager = wifiManager;
			if (manager == null)
				throw new Exception("mWiFiManager is null");

			// Repeats the wifiReceiver STATE_CHANGE logic against WifiManager's current connection
			// info; any failure stores WIFI_STATE_UNKNOWN.
			wifiState = manager.getWifiState();
			if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo != null && ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && PermissionCompat.checkSelfPermission(TheApp.getInstance(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) || wifiInfo.getNetworkId() != -1)) {
					wifiConnected = true;
					int gateway = 0;
					DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
					if (dhcpInfo != null)
						gateway = dhcpInfo.gateway;
					int ip = wifiInfo.getIpAddress();
					String ssid = wifiInfo.getSSID();
					saveSsid(ssid, ip, gateway);
					ssid = resolveSsid((ssid == null) ? "" : ssid, ip, gateway);
					if (!wifiSsid.equals(ssid)) {
						if (ssid.isEmpty()) {
							wifiIpAddress = 0;
							wifiGateway = 0;
							wifiSsidSource = 0;
							wifiRssi = 0;
							wifiChanged = true;
						} else {
							wifiIpAddress = ip;
							wifiGateway = gateway;
							// RSSI is refreshed here only when the SSID changes; later RSSI
							// updates come from the broadcast.
							if(wifiRssi != wifiInfo.getRssi()) {
								wifiRssi = wifiInfo.getRssi();
								wifiChanged = true;
							}
						}
						wifiSsid = ssid;
					}
				}else{
					wifiConnected = false;
					if (!wifiSsid.isEmpty()) {
						wifiIpAddress = 0;
						wifiGateway = 0;
						wifiSsidSource = 0;
						wifiRssi = 0;
						wifiSsid = "";
						wifiChanged = true;
					}
				}
			}
		}catch (Exception e){
			wifiState = WifiManager.WIFI_STATE_UNKNOWN;
			e.printStackTrace();
		}
	}

	// percentage of the allowed minutes that fall into the given minute range
	public static float computeScreenOnPercent(boolean[] allowedMinutes, long fromMinute, long minutes){
		// Returns the share of all allowed minutes of the day that fall in [fromMinute,
		// fromMinute+minutes). For example, with minutes 480–1079 allowed (600), a range of
		// 420–539 covers 60 of them, which gives 10%. An invalid array, an out-of-range span, or
		// no allowed minute returns 0.
		long toMinute = fromMinute + minutes;
		if(allowedMinutes == null || allowedMinutes.length != 1440 || fromMinute < 0 || fromMinute >= 1440 || minutes <= 0 || toMinute > 1440)
			return 0.0f;

		int allowedCount = 0, allowedInRange = 0;
		for(int min = 0; min < 1440; min++){
			if(allowedMinutes[min]){
				allowedCount++;
				if(fromMinute <= min && toMinute > min)
					allowedInRange++;
			}
		}
		if(allowedCount == 0)
			return 0.0f;
		return (float)allowedInRange/(float)allowedCount * 100.0f;
	}

	public static void updateInteractiveState(){
		try{
			// Called every 500 ms from the sensor loop; on failure the previous value is kept.
			screenInteractive = powerManager.isInteractive();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void clearP2pDevices(){
		p2pDevices.clear();
	}

	/**
	 * Writes the same battery, daily metrics, playback, session and sync rows as the ten-minute pass,
	 * minus the daily-counters row. It also records the current time as the reboot time that
	 * interpolateAppStart compares against.
	 */
	public static void flushMetrics(){
		try{
			long now = System.currentTimeMillis();
			DeviceSettings.setRebootTime(now);
			TheApp.getInstance().getBatteryMetricLogger().log(now, getBatteryPercent(), batteryVoltage, batteryTemperature, batteryStatus, batteryPlugged);
			TheApp.getInstance().getBatteryMetricLogger().flush();
			try {
				computeDailyMetrics(now, SystemClock.uptimeMillis(), TheApp.getElapsedTime());
				TheApp.getInstance().getUptimeMetricLogger().flush();
			}catch(Exception e){
				e.printStackTrace();
			}

			try {
				ConcurrentHashMap<Integer, PlaybackStats> stats = PrefsManager.getInstance().getSessions();
				if(stats != null && stats.size() > 0) {
					for (PlaybackStats metrics : stats.values()) {
						TheApp.getInstance().getPlaylistMetricLogger()
								.log(now, metrics.openCount, metrics.openTime, metrics.closeTime, metrics.pauseCount, metrics.pauseTime, metrics.playbackStart, metrics.playbackPlaying, metrics.playerCount, metrics.playbackPaused, metrics.playlistTotal, metrics.playlistSize, metrics.screenBrightness, metrics.activityExpired);
					}
				}
				TheApp.getInstance().getPlaylistMetricLogger().flush();
			}catch(Exception e){
				e.printStackTrace();
			}

			for (int i = 0; i < 5 && !pendingEvents.isEmpty(); i++) {
				SessionTimes session = pendingEvents.poll();
				TheApp.getInstance().getSessionMetricLogger().log(session.startTime, session.enabled, session.length, session.motion, session.motionTime, session.touch, session.touchTime, session.bothActive, session.bothActiveTime);
				TheApp.getInstance().getSessionMetricLogger().flush();
			}

			try {
				ConcurrentHashMap<Integer, SyncCounters> stats = PrefsManager.getInstance().getStats();
				if(stats != null && stats.size() > 0) {
					for (SyncCounters counters : stats.values()) {
						TheApp.getInstance().getSyncMetricLogger()
								.log(now, counters.id, counters.successCount, counters.emptyReplyCount, counters.failureCount, counters.lastSuccessTime, counters.lastRoundTripMs);
					}
				}
				TheApp.getInstance().getSyncMetricLogger().flush();
			}catch(Exception e){
				e.printStackTrace();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private static void releaseCamera(){
		// Stops the repeating request before closing the session and device. It also drops the
		// Surface and request references, so initCamera rebuilds everything after the next
		// surfaceCreated.
		if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !Build.MANUFACTURER.equalsIgnoreCase("motorola")) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Log.e("CAMERA", "SensorService.freeCamera()");
			if (captureSession != null) {
				try {
					captureSession.stopRepeating();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					captureSession.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				captureSession = null;
			}
			if (cameraDevice != null){
				try {
					cameraDevice.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				cameraDevice = null;
			}
			if (surface != null) {
				surface = null;
			}
			if (cameraRequest != null) {
				cameraRequest = null;
			}
		}
	}

	public static int getWifiApState() {
		return wifiApState;
	}

	public static boolean isActivityRecent() {
		return activityTime > 0L;
	}

	/**
	 * The activity sources active now, one bit each: 1 motion, 2 touch, 4 hold, 8 proximity,
	 * 16 face; 0 when none is.
	 */
	public static int getSensorState() {
		return (motionStart > 0L ? 1 : 0) | (touchStart > 0L ? 2 : 0) | (holdTime > 0L ? 4 : 0)
				| (proximityTime > 0L ? 8 : 0) | (faceTime > 0L ? 16 : 0);
	}

	public static double getAltitude(){
		return altitude;
	}

	public static int getBatteryLevel(){
		return batteryLevel;
	}

	public static int getBatteryPercent(){
		// Integer percentage that floors: level 45 with scale 50 gives 90, and a scale of 0 (no
		// reading yet) gives 0.
		int scale = batteryScale;
		int level = batteryLevel;
		return scale > 0 ? level * 100 / scale : 0;
	}

	public static int getBatteryPlugged(){
		return batteryPlugged;
	}

	public static boolean isBatteryPresent(){
		return batteryPresent;
	}

	public static int getBatteryScale(){
		return batteryScale;
	}

	public static int getBatteryStatus(){
		return batteryStatus;
	}

	public static String getBatteryTechnology(){
		// Only used when the battery broadcast carried no technology string; the label then
		// depends on whether a battery was reported present.
		String technology = batteryTechnology;
		if(technology == null){
			if(batteryPresent){
				technology = "n/a";
			}else{
				technology = "no battery";
			}
		}
		return technology;
	}

	public static int getBatteryTemperature(){
		return batteryTemperature;
	}

	public static int getBatteryVoltage(){
		return batteryVoltage;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Only the instance that started the threads does the clean-up. Clearing running first
		// makes both loops exit after the interrupt, and join waits for them. Every unregister is
		// guarded, because some receivers may never have been registered.
		if (running) {
			running = false;
			try {
				sensorThread.interrupt();
				sensorThread.join();
			} catch (Exception e) {
			}
			sensorThread = null;
			try {
				metricsThread.interrupt();
				metricsThread.join();
			} catch (Exception e) {
			}
			metricsThread = null;
			releaseCamera();
			try {
				unregisterReceiver(p2pStateReceiver);
			} catch (Exception e) {
			}
			try {
				if (settingsObserver != null) {
					getApplicationContext().getContentResolver().unregisterContentObserver(settingsObserver);
				}
			} catch (Exception e) {
			}
			if (DeviceSettings.isWifiHotspot()) {
				try {
					if (wifiApReceiver != null) {
						unregisterReceiver(wifiApReceiver);
					}
				} catch (Exception e) {
				}
			}
			try {
				unregisterReceiver(connectivityReceiver);
			} catch (Exception e) {
			}
			try {
				unregisterReceiver(wifiReceiver);
			} catch (Exception e) {
			}
			try {
				unregisterReceiver(batteryReceiver);
			} catch (Exception e) {
			}
			try {
				locationManager.removeUpdates(locationListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (touchViewAdded) {
					windowManager.removeView(touchView);
				}
			} catch (Exception e) {
			}
			touchView = null;
			touchViewAdded = false;
			try {
				if (bubbleAdded) {
					windowManager.removeView(bubbleView);
				}
			} catch (Exception e) {
			}
			bubbleView = null;
			bubbleAdded = false;
			try {
				if (webAdded) {
					windowManager.removeView(webView);
				}
			} catch (Exception e) {
			}
			webView = null;
			webAdded = false;
			try {
				sensorManager.unregisterListener(this);
			} catch (Exception e) {
			}
		}
		super.onDestroy();
	}

	/**
	 * Keeps a low-pass-filtered copy of the accelerometer and the latest raw value of every other
	 * sensor. The first event of each sensor fills its whole ring, so early averages aren't pulled
	 * toward zero.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		Sensor sensor = event.sensor;
		if (sensor == accelerometer) {
			long timestamp = event.timestamp;
			if (accelInitialized) {
				long last = accelTimestamp;
				// low-pass filter over samples less than a second apart
				if (timestamp > last && timestamp - last < 1000000000L) {
					// Filter weight alpha = dt/(0.2+dt), a 0.2 s time constant: at dt=0.05 s,
					// alpha is 0.2, so the axis moves 20% of the way toward the new reading.
					float dt = (timestamp - last) / 1E09F;
					float alpha = dt / (0.2F + dt);
					float x = accelX + (event.values[0] - accelX) * alpha;
					float y = accelY + (event.values[1] - accelY) * alpha;
					float z = accelZ + alpha * (event.values[2] - accelZ);
					accelTimestamp = event.timestamp;
					accelX = x;
					accelY = y;
					accelZ = z;
				} else {
					accelTimestamp = timestamp;
					accelX = event.values[0];
					accelY = event.values[1];
					accelZ = event.values[2];
				}
			} else {
				accelTimestamp = timestamp;
				accelX = event.values[0];
				accelY = event.values[1];
				accelZ = event.values[2];
				// The first sample also resets the ring index and warm-up, so variance starts over
				// after a restart.
				accelIndex = 0;
				varianceWarmup = 0;
				accelInitialized = true;
			}
		} else if (sensor == lightSensor) {
			lightRaw = event.values[0];
			if (!lightInitialized) {
				for (int i = 0; i < 5; i++) {
					lightValues[i] = lightRaw;
				}
				lightValue = lightRaw;
				lightIndex = 0;
				lightInitialized = true;
			}
		} else if (sensor == pressureSensor) {
			pressureRaw = event.values[0];
			if (!pressureInitialized) {
				for (int i = 0; i < 5; i++) {
					pressureValues[i] = pressureRaw;
				}
				pressureValue = pressureRaw;
				pressureIndex = 0;
				pressureInitialized = true;
			}
		} else if (sensor == humiditySensor) {
			humidityRaw = event.values[0];
			if (!humidityInitialized) {
				for (int i = 0; i < 5; i++) {
					humidityValues[i] = humidityRaw;
				}
				humidityValue = humidityRaw;
				humidityIndex = 0;
				humidityInitialized = true;
			}
		} else if (sensor == temperatureSensor) {
			temperatureRaw = event.values[0];
			if (!temperatureInitialized) {
				for (int i = 0; i < 5; i++) {
					temperatureValues[i] = temperatureRaw;
				}
				temperatureValue = temperatureRaw;
				temperatureIndex = 0;
				temperatureInitialized = true;
			}
		} else if (sensor == proximitySensor) {
			proximityRaw = event.values[0];
			if (!proximityInitialized) {
				for (int i = 0; i < 5; i++) {
					proximityValues[i] = proximityRaw;
				}
				proximityValue = proximityRaw;
				proximityIndex = 0;
				proximityInitialized = true;
			}
			// Readings between −4 and 4, in the sensor's own units, count as an object near; each
			// such event refreshes proximityTime.
			if (proximityRaw >= -4.0F && proximityRaw <= 4.0F) {
				onProximityDetected();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Repeated start commands leave a running service untouched and just return START_STICKY.
		if(!running) {
			accelInitialized = false;
			humidityInitialized = false;
			pressureInitialized = false;
			temperatureInitialized = false;
			lightInitialized = false;

			try{
				powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			}catch(Exception e){
				e.printStackTrace();
			}

			try{
				wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				updateWifiState();
				updateWifiApState();
			}catch(Exception e){
				e.printStackTrace();
			}

			try{
				// P2P state is reset before the receiver is registered, so a state broadcast
				// delivered after registration sets p2pEnabled from a clean start.
				p2pEnabled = false;
				p2pServiceAdded = false;
				p2pRequestAdded = false;
				p2pDiscovering = false;
				localServiceInfo = null;
				serviceRequest = null;
				p2pLastActionTime = 0L;

				wifiManager.setWifiEnabled(true);
				StateMachineService.setPolicyState(true);

				IntentFilter wifiFilter = new IntentFilter();
				wifiFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
				wifiFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
				wifiFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
				wifiFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

				registerReceiver(p2pStateReceiver, wifiFilter);

				p2pManager = (WifiP2pManager)getSystemService(Context.WIFI_P2P_SERVICE);
				p2pChannel = p2pManager.initialize(this, getMainLooper(), null);

			}catch(Exception e){
				e.printStackTrace();
			}

			try{
				connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			}catch(Exception e){
				e.printStackTrace();
			}

			try{
				sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
				try{
					accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
					// The accelerometer uses the fastest rate because the variance depends on the
					// filtered motion signal; the other sensors report at the normal rate. A
					// missing sensor makes registerListener throw or fail, which is caught per
					// sensor.
					sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
				}catch(Exception e){
					e.printStackTrace();
				}

				try {
					lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
					sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
				}catch(Exception e){
					e.printStackTrace();
				}

				try{
					pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
					sensorManager.registerListener(this, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
				}catch(Exception e){
					e.printStackTrace();
				}

				try{
					temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
					sensorManager.registerListener(this, temperatureSensor, SensorManager.SENSOR_DELAY_NORMAL);
				}catch(Exception e){
					e.printStackTrace();
				}

				try{
					humiditySensor = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
					sensorManager.registerListener(this, humiditySensor, SensorManager.SENSOR_DELAY_NORMAL);
				}catch(Exception e){
					e.printStackTrace();
				}

				// The proximity sensor is only registered when proximity detection is enabled, so
				// proximitySensor otherwise stays null and never matches an event.
				if(DeviceSettings.getProximityDetection() > 0) {
					try {
						proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
						sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}

			touchViewAdded = false;
			bubbleAdded = false;
			webAdded = false;

			try{
				// The bubble holds a 1×1 SurfaceView whose Surface is the camera target for face
				// detection, with the logo ImageView on top. The callback stores the Surface and
				// completes initCamera when the device is already open.
				bubbleView = new RelativeLayout(TheApp.getInstance());
				ImageView image = new ImageView(TheApp.getInstance());
				image.setImageResource(R.drawable.pelrevex_displayds_256_blue);
				// 1x1 preview surface used as the camera target for face detection
				SurfaceView previewView = new SurfaceView(this);
				previewView.setLayoutParams(new WindowManager.LayoutParams(
						(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.0F, getResources().getDisplayMetrics()),
						(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.0F, getResources().getDisplayMetrics()),
						WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT));
				previewView.getHolder().addCallback(new SurfaceHolder.Callback() {
					@Override
					public void surfaceCreated(SurfaceHolder holder) {
						Log.e("CAMERA", "Chat head surfaceCreated");
						surface = holder.getSurface();
						if(cameraDevice != null)
							initCamera();
					}

					@Override
					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
					}

					@Override
					public void surfaceDestroyed(SurfaceHolder holder) {
						Log.e("CAMERA", "Chat head surfaceDestroyed");
						surface = null;
					}
				});
				((RelativeLayout)bubbleView).addView(previewView);
				((RelativeLayout)bubbleView).addView(image);

				// TYPE_APPLICATION_OVERLAY is required from API 26 on; older releases use the
				// phone window type.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					bubbleLayoutParams = new WindowManager.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0F, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0F, getResources().getDisplayMetrics()), WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
				} else {
					bubbleLayoutParams = new WindowManager.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0F, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0F, getResources().getDisplayMetrics()), WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
				}
				bubbleLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
				bubbleLayoutParams.x = 0;
				bubbleLayoutParams.y = 100;
				// Dragging moves the bubble by the raw finger offset from where the press started,
				// while a press released within 200 ms counts as a tap.
				bubbleView.setOnTouchListener(new View.OnTouchListener() {
					private int initialX;
					private int initialY;
					private float initialTouchX;
					private float initialTouchY;

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int action = event.getAction();
						switch (action) {
							case MotionEvent.ACTION_DOWN:
								lastTouchTime = System.currentTimeMillis();
								initialX = bubbleLayoutParams.x;
								initialY = bubbleLayoutParams.y;
								initialTouchX = event.getRawX();
								initialTouchY = event.getRawY();
								return true;
							case MotionEvent.ACTION_UP:
								// a short tap counts as activity
								if((System.currentTimeMillis() - lastTouchTime) < 200L)
									StateMachineService.markActivity();
								return true;
							case MotionEvent.ACTION_MOVE:
								bubbleLayoutParams.x = initialX + (int)(event.getRawX() - initialTouchX);
								bubbleLayoutParams.y = initialY + (int)(event.getRawY() - initialTouchY);
								windowManager.updateViewLayout(v, bubbleLayoutParams);
								return true;
						}
						return false;
					}
				});
			}catch(Exception e){
				e.printStackTrace();
			}

			try{
				// The web overlay that setWebOverlayVisible adds: like the bubble, a RelativeLayout
				// whose child 1 is the view it loads (the RoundedWebView with the overlay HTML),
				// over a transparent child 0, full screen at x=0, y=0. A new view has no page yet,
				// so the next show loads it again.
				webOverlayId = 0;
				webView = new RelativeLayout(TheApp.getInstance());
				RoundedWebView page = new RoundedWebView(this);
				page.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				page.getSettings().setJavaScriptEnabled(true);
				page.getSettings().setAllowFileAccess(true);
				((RelativeLayout)webView).addView(new View(this), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				((RelativeLayout)webView).addView(page, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				webLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
				webLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			}catch(Exception e){
				e.printStackTrace();
			}

			try{
				// A 1×1 non-focusable window with FLAG_WATCH_OUTSIDE_TOUCH receives an
				// outside-touch event for touches anywhere else on screen, and each one reaches
				// onTouchActivity.
				touchView = new TextView(this);
				touchView.setOnTouchListener(this);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					touchLayoutParams = new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
				}else{
					touchLayoutParams = new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
				}
				touchLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			}catch(Exception e){
				e.printStackTrace();
			}

			try{
				windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
				windowManager.addView(touchView, touchLayoutParams);
				touchViewAdded = true;
			}catch(Exception e){
				e.printStackTrace();
			}

			try{
				locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				updateLocationAvailability();
			}catch(Exception e){
				e.printStackTrace();
			}

			try{
				// registerReceiver returns the current sticky broadcast, and passing it straight
				// to onReceive seeds the fields at once. When there is none, the null intent
				// throws inside the receiver's own catch.
				batteryReceiver.onReceive(this, registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
			}catch(Exception e){
				e.printStackTrace();
			}

			try{
				wifiReceiver.onReceive(this, registerReceiver(wifiReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION)));
			}catch(Exception e){
				e.printStackTrace();
			}

			try{
				wifiReceiver.onReceive(this, registerReceiver(wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION)));
			}catch(Exception e){
				e.printStackTrace();
			}

			try{
				wifiReceiver.onReceive(this, registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION)));
			}catch(Exception e){
				e.printStackTrace();
			}

			try{
				connectivityReceiver.onReceive(this, registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)));
			}catch(Exception e){
				e.printStackTrace();
			}

			// Hotspot receivers are only registered when the hotspot setting is on, the same check
			// onDestroy uses before unregistering.
			if(DeviceSettings.isWifiHotspot()) {
				try {
					Intent apStateIntent = registerReceiver(wifiApReceiver, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
					if(apStateIntent != null) {
						wifiApReceiver.onReceive(this, apStateIntent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					Intent tetherStateIntent = registerReceiver(wifiApReceiver, new IntentFilter("android.net.conn.TETHER_STATE_CHANGED"));
					if(tetherStateIntent != null) {
						wifiApReceiver.onReceive(this, tetherStateIntent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			try{
				if(settingsObserver == null) {
					settingsObserver = new SettingsObserver(this, new Handler());
				}
				getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
			}catch(Exception e){
				e.printStackTrace();
			}

			// running must be true before the threads start, because both loops exit at once when
			// they see it false.
			running = true;
			(metricsThread = new Thread(metricsRunnable)).start();
			(sensorThread = new Thread(sensorLoopRunnable)).start();
		}
		return START_STICKY;
	}

	/**
	 * Returns false so that the outside-touch event is not consumed; every delivered event counts
	 * as touch activity.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		onTouchActivity();
		return false;
	}

	/**
	 * One parsed overlay file with its type and priority, ordered by ascending priority.
	 */
	public static class OverlayInfo implements Comparable<OverlayInfo> {
		public File file;
		public Integer overlayType;
		public Integer priority;

		public OverlayInfo(File file, int overlayType, int priority) {
			this.file = file;
			this.overlayType = overlayType;
			this.priority = priority;
		}

		@Override
		public int compareTo(OverlayInfo other) {
			// Compares the boxed priorities; the constructor always stores one, so it is never
			// null.
			return this.priority.compareTo(other.priority);
		}
	}
}
