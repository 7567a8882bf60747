/*
 * Connects a Unity game to a Bluetooth LE controller and reports results back to the game. The
 * public methods return nothing and send their outcomes through UnityPlayer.UnitySendMessage to
 * the "Start" object. Authority registers a broadcast receiver, then checks Bluetooth and location
 * permission. ToSearchBluetoothDevices builds a ConnectPresenter, scans, and polls the scan list
 * until it can connect to a device. ToBluetoothAuthentication checks the chosen MAC against a
 * server whitelist, with timers on the shared mHandler. Key presses, authentication results and
 * connection changes arrive in ArgameReceiver, which forwards them to Unity and handles reconnects
 * using the shared fields bleMac, needAuth, autoReconnect and reConnect.
 */
package com.quavidex.ccgame.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.quavidex.ccgame.CCGameApplication;
import com.quavidex.ccgame.ble.argameapi.BleApi;
import com.quavidex.ccgame.ble.argameapi.BleManager;
import com.quavidex.ccgame.ble.argameapi.ConnectPresenter;
import com.quavidex.ccgame.ble.argameapi.DeviceScanBean;
import com.quavidex.ccgame.ble.bleapi.BleUtils;
import com.quavidex.ccgame.http.WhiteList;
import com.quavidex.ccgame.http.WhiteValidateRequestResult;
import com.quavidex.ccgame.utils.PermissionUtils;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MainActivity extends UnityPlayerActivity {

	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * BLE API taken from BleManager on each search; when it is null, no new presenter is built and
	 * the previous one, possibly null, stays in use.
	 */
	private BleApi mBleService;
	/**
	 * MAC of the chosen device, set by checkName and reset to "" by startScan and AppQuit;
	 * whitelist checks, getMac, getAuth, updateKey and disconnect matching all read it.
	 */
	private String bleMac;
	/**
	 * Null until a search finds mBleService; every use checks for null first.
	 */
	private ConnectPresenter mConnectPresenter;

	/**
	 * Both permission requests clear this list, and onRequestPermissionsResult fills it with the
	 * entries the user refused.
	 */
	private List<String> deniedPermissions = new ArrayList<>();
	private ArgameReceiver mReceiver;
	/**
	 * False until the first connectDeviceSuccess, and no shown code sets it back. While it is
	 * false, a disconnect broadcast is reported as a connect failure and is not retried.
	 */
	private boolean autoReconnect = false;
	/**
	 * A queued message with this code marks a whitelist request still in flight; the result cases
	 * check for it before they act.
	 */
	private static final int MSG_TIME_OUT = 101;
	private static final int MSG_REQ_WHITE_VALIDATE_SUCC = 10001;
	private static final int MSG_REQ_WHITE_VALIDATE_FAIL = 10002;
	private static final int REQUEST_ENABLE_BT = 12;
	private static final int STATE_DISCONNECT = 4;
	/**
	 * Becomes false once an AUTH_SUCCESS broadcast arrives. After that, ToBluetoothAuthentication,
	 * authFailRun and AUTH_FAIL send nothing.
	 */
	private boolean needAuth = true;
	/**
	 * Bound to the looper of the thread that creates the activity. Whitelist results, timeouts and
	 * every delayed runnable therefore run one at a time, so a hasMessages check and the removals
	 * after it cannot interleave.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_REQ_WHITE_VALIDATE_SUCC:
					logShow("MSG_REQ_WHITE_VALIDATE_SUCC");
					// A result whose 10 s timeout has already fired was reported as a network failure.
					if (!hasMessages(MSG_TIME_OUT)) {
						break;
					}
					removeMessages(MSG_TIME_OUT);
					removeCallbacks(authFailRun);
					// WhiteList stores its result under "tag.result". A null content or a content
					// that is not validated counts as a rejection.
					WhiteValidateRequestResult result = (WhiteValidateRequestResult) msg.getData().getSerializable("tag.result");
					if (result.getContent() != null && result.getContent().isValidate()) {
						// The device passed. bleMac is read when the runnable runs 1500 ms later,
						// not when it is posted.
						postDelayed(new Runnable() {
							@Override
							public void run() {
								BleManager.getInstance().getMac(bleMac);
							}
						}, 1500);
					} else {
						// Adding the MAC to the application's error list makes later
						// connect-status broadcasts for this device start a new scan instead of a
						// reconnect.
						CCGameApplication.getInstance().setErrorDevice(bleMac);
						UnityPlayer.UnitySendMessage("Start", "BluetoothAuthenticationFailed", "ble_Authentication_fail");
					}
					break;
				case MSG_REQ_WHITE_VALIDATE_FAIL:
					if (!hasMessages(MSG_TIME_OUT)) {
						break;
					}
					removeMessages(MSG_TIME_OUT);
					removeCallbacks(authFailRun);
					logShow("MSG_REQ_WHITE_VALIDATE_FAIL");
					UnityPlayer.UnitySendMessage("Start", "BluetoothAuthenticationFailed", "ble_Authentication_fail");
					break;
				// Worked case: the request is sent at 0 s and this fires at 10 s, so Unity gets
				// network_fail. A reply at 12 s finds no MSG_TIME_OUT queued and is dropped, so no
				// second outcome is sent.
				case MSG_TIME_OUT:
					logShow("MSG_TIME_OUT");
					removeCallbacks(authFailRun);
					removeMessages(MSG_REQ_WHITE_VALIDATE_SUCC);
					removeMessages(MSG_REQ_WHITE_VALIDATE_FAIL);
					UnityPlayer.UnitySendMessage("Start", "BluetoothAuthenticationFailed", "ble_Authentication_network_fail");
					break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * 30 s fallback posted by ToBluetoothAuthentication. Every whitelist outcome, the timeout, the
	 * JSONException path and both AUTH broadcasts cancel it.
	 */
	Runnable authFailRun = new Runnable() {
		@Override
		public void run() {
			logShow("authFailRun: " + needAuth);
			if (needAuth) {
				UnityPlayer.UnitySendMessage("Start", "BluetoothAuthenticationFailed", "ble_Authentication_fail");
			}
		}
	};
	/**
	 * Fires 30 s after ToSearchBluetoothDevices. Unless checkName has already picked a device, it
	 * reports a search failure and stops both the scan and the polling loop.
	 */
	Runnable scanFailRun = new Runnable() {
		@Override
		public void run() {
			if (!scanOver) {
				UnityPlayer.UnitySendMessage("Start", "BluetoothSearchFailed", "ble_search_fail");
				if (mConnectPresenter != null) {
					mConnectPresenter.stopScan();
				}
				if (mHandler != null) {
					mHandler.removeCallbacks(scanRunnable);
				}
			}
		}
	};
	/**
	 * One polling tick; checkName reposts it itself, so the loop continues until it is removed.
	 */
	Runnable scanRunnable = new Runnable() {
		@Override
		public void run() {
			checkName();
		}
	};
	/**
	 * Counts disconnects of bleMac since the last successful connect; the disconnect handler
	 * resets it after a sixth disconnect.
	 */
	private int reConnect = 0;
	int countConnect = 0;
	/**
	 * Copy of the latest scan results. notifyScanAdapterDataChange replaces it and checkName reads
	 * it.
	 */
	private ArrayList<DeviceScanBean> lists = new ArrayList<>();
	/**
	 * Set when checkName picks a device, and cleared by each startScan; scanFailRun stays silent
	 * once it is set.
	 */
	private boolean scanOver = false;

	@Override
	protected void onStart() {
		super.onStart();
		logShow("onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		logShow("onStop");
	}

	@Override
	protected void onResume() {
		super.onResume();
		logShow("onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		logShow("onPause");
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		logShow("onCreate");
		// A launcher MAIN intent that reaches an activity which is not the root of its task is
		// finished at once. Tapping the icon then returns to the running task instead of stacking
		// a second game activity.
		if (!isTaskRoot()) {
			Intent intent = getIntent();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
					&& Intent.ACTION_MAIN.equals(intent.getAction())) {
				finish();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		logShow("onConfigurationChanged");
	}

	/**
	 * The receiver is registered before the Bluetooth check. If Bluetooth is off, the STATE_ON
	 * broadcast that follows the enable dialog reaches the receiver and continues into the
	 * permission check.
	 */
	public void Authority() {
		logShow("Authority");
		regist();
		initBle();
	}

	/**
	 * Broadcasts a media-scanner request with a file URI so that the file at filePath is indexed.
	 */
	public void ScanFile(String filePath) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(filePath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);
	}

	public void GpsAuthority() {
		Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// Request code 101 is shared with the permission requests. On return, onActivityResult
		// runs the location check again.
		startActivityForResult(gpsIntent, 101);
	}

	public void OpenCameraAuthority() {
		logShow("OpenCameraAuthority");
		requestPermissionsCamera();
	}

	/**
	 * Camera and storage are requested under code 101, the same code as location.
	 * onRequestPermissionsResult sends Unity messages only for location entries, so this request
	 * produces no Unity reply.
	 */
	private void requestPermissionsCamera() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			deniedPermissions.clear();
			List<String> mPermissions = PermissionUtils.findDeniedPermissions(this, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
			if (mPermissions.size() > 0) {
				requestPermissions(mPermissions.toArray(new String[mPermissions.size()]), 101);
			}
		}
	}

	/**
	 * Arms two timers: authFailRun at 30 s and MSG_TIME_OUT at 10 s. The timeout is queued only
	 * after validate returns, so when a JSONException is thrown only authFailRun is pending, and
	 * the catch removes it.
	 */
	public void ToBluetoothAuthentication() {
		logShow("ToBluetoothAuthentication: "+needAuth);
		if (needAuth) {
			mHandler.postDelayed(authFailRun, 30000);
			WhiteList mWhiteList = new WhiteList(mHandler);
			try {
				mWhiteList.validate(bleMac, 1);
				mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, 10000);
			} catch (JSONException e) {
				logShow("ToBluetoothAuthentication: " + e.toString());
				// The failure kind is chosen by the exception text: a text containing "Network
				// Exception" gives network_fail, and any other text gives a plain failure.
				if (e.toString().contains("Network Exception")) {
					UnityPlayer.UnitySendMessage("Start", "BluetoothAuthenticationFailed", "ble_Authentication_network_fail");
				} else {
					UnityPlayer.UnitySendMessage("Start", "BluetoothAuthenticationFailed", "ble_Authentication_fail");
				}
				mHandler.removeCallbacks(authFailRun);
			}
		}
	}

	/**
	 * Disconnects and unregisters before finish so that no broadcast reaches the finishing
	 * activity.
	 */
	public void AppQuit() {
		logShow("AppQuit");
		if (!TextUtils.isEmpty(bleMac)) {
			BleManager.getInstance().disConnect(bleMac);
			bleMac = "";
		}
		if (mReceiver != null) {
			this.unregisterReceiver(mReceiver);
		}
		finish();
	}

	/**
	 * Each call replaces the presenter when the API is present, restarts the scan, and restarts
	 * the 30 s failure timer.
	 */
	public void ToSearchBluetoothDevices() {
		mBleService = BleManager.getInstance().getmBleApi();
		if (mBleService != null) {
			// The earlier presenter's status receiver would report each connect a second time.
			if (mConnectPresenter != null) {
				mConnectPresenter.unRegistBroadCastReceive();
			}
			mConnectPresenter = new ConnectPresenter(MainActivity.this, mBleService);
		} else {
			logShow("mBleService is null");
		}
		startScan();
		mHandler.removeCallbacks(scanFailRun);
		mHandler.postDelayed(scanFailRun, 30000);
	}

	/**
	 * When Bluetooth is off, the permission check is not run from here or from onActivityResult.
	 * It runs when the receiver sees STATE_ON.
	 */
	private void initBle() {
		logShow("initBle");
		if (!BleUtils.isBluetoothOpen(this)) {
			turnOnBluetooth();
		} else {
			requestPermissions();
		}
	}

	/**
	 * The order matters: clear old devices, start scanning, clear scanOver, and poll 1 s later.
	 * The current device is disconnected last, so the new scan chooses from scratch.
	 */
	private void startScan() {
		logShow("startScan");
		if (mConnectPresenter != null) {
			mConnectPresenter.clearScanDevices();
			mConnectPresenter.startScan();
			scanOver = false;
			mHandler.removeCallbacks(scanRunnable);
			mHandler.postDelayed(scanRunnable, 1000);
			if (!TextUtils.isEmpty(bleMac)) {
				BleManager.getInstance().disConnect(bleMac);
				bleMac = "";
			}
		} else {
			logShow("mConnectPresenter is null");
		}
	}

	/**
	 * Resets the reconnect count and empties both device lists so that a later rescan starts
	 * empty. Setting autoReconnect switches disconnect handling from reporting a failure to
	 * retrying.
	 */
	public void connectDeviceSuccess(String addr) {
		logShow("addr: " + addr);
		reConnect = 0;
		UnityPlayer.UnitySendMessage("Start", "BluetoothConnectSuccessfully", "ble_connect_succ");
		autoReconnect = true;
		if (mConnectPresenter != null) {
			mConnectPresenter.clearScanDevices();
		}
		if (lists != null) {
			lists.clear();
		}
	}

	public void connectDisDevice(final String addr) {
		logShow("connectDisDevice: " + addr);
	}

	public void connectDeviceFail() {
		logShow("connectDeviceFail");
	}

	public void notifyScanAdapterDataChange(final ArrayList<DeviceScanBean> list) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// ArrayList.clone makes a shallow copy, so later changes to the caller's list do
				// not alter lists. The assignment runs on the UI thread, where checkName also
				// reads lists.
				lists = (ArrayList<DeviceScanBean>) list.clone();
			}
		});
	}

	// Polls the scan results and connects to the first device found
	private void checkName() {
		// Reposting first keeps the poll running every 3 s while the list is empty. For a scan
		// started at 0 s, the checks run at 1, 4, 7 s and so on, until a device appears or
		// scanFailRun fires at 30 s.
		mHandler.postDelayed(scanRunnable, 3000);
		logShow("lists.size: " + lists.size());
		countConnect++;
		// The break means the body runs at most once, so only the device at index 0 is connected.
		for (int i = 0; i < lists.size(); i++) {
			logShow("mac: " + lists.get(i).getMacAddress());
			mHandler.removeCallbacks(scanFailRun);
			bleMac = lists.get(i).getMacAddress();
			if (mConnectPresenter != null) {
				mConnectPresenter.connectDevice(bleMac);
			}
			mHandler.removeCallbacks(scanRunnable);
			scanOver = true;
			if (mConnectPresenter != null) {
				mConnectPresenter.stopScan();
			}
			break;
		}
	}

	/**
	 * The permission dialog answers asynchronously, so the check after it only sees permissions
	 * already held. When both are missing, nothing is sent here and the answer comes through
	 * onRequestPermissionsResult. Below Android 6.0 success is sent without checking location
	 * services.
	 */
	private void requestPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			deniedPermissions.clear();
			List<String> mPermissions = PermissionUtils.findDeniedPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
			if (mPermissions.size() > 0) {
				requestPermissions(mPermissions.toArray(new String[mPermissions.size()]), 101);
			}
			int hasCOARSEPermission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
			int hasFINEPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
			if (hasCOARSEPermission == PackageManager.PERMISSION_GRANTED || hasFINEPermission == PackageManager.PERMISSION_GRANTED) {
				boolean gpsEnable = isLocationEnable(MainActivity.this);
				if (gpsEnable) {
					logShow("GPS OK");
					UnityPlayer.UnitySendMessage("Start", "AuthorityGetSuccessfully", "permission_succ");
				} else {
					UnityPlayer.UnitySendMessage("Start", "AuthorityGetFailed", "location_fail");
				}
			}
		} else {
			UnityPlayer.UnitySendMessage("Start", "AuthorityGetSuccessfully", "permission_succ");
		}
	}

	/**
	 * Location counts as enabled when either the network provider or the GPS provider is on.
	 */
	private boolean isLocationEnable(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		return networkProvider || gpsProvider;
	}

	/**
	 * Each granted location entry sends its own message, so granting both coarse and fine sends
	 * two. The loop over denied entries runs for any request code. Worked case: fine granted and
	 * coarse refused, with location on, sends permission_succ and then location_fail.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 101) {
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					deniedPermissions.add(permissions[i]);
				} else {
					if (permissions[i].equals(
							Manifest.permission.ACCESS_COARSE_LOCATION) || permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
						boolean gpsEnable = isLocationEnable(MainActivity.this);
						if (gpsEnable) {
							logShow("GPS OK");
							UnityPlayer.UnitySendMessage("Start", "AuthorityGetSuccessfully", "permission_succ");
						} else {
							UnityPlayer.UnitySendMessage("Start", "AuthorityGetFailed", "location_fail");
						}
					}
				}
			}
		}
		for (String deniedPermission : deniedPermissions) {
			if (deniedPermission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) || deniedPermission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
				logShow("GPS fail");
				UnityPlayer.UnitySendMessage("Start", "AuthorityGetFailed", "location_fail");
			}
		}
	}

	/**
	 * Public keys for the connect-status broadcast and its extras; the receiver below reads them.
	 */
	public static final String ACTION_DEVICE_CONNECT_STATUS = "ACTION_DEVICE_CONNECT_STATUS";
	public static final String EXTRA_DEVICE_CONNECT_STATUS = "EXTRA_DEVICE_CONNECT_STATUS";
	public static final String EXTRA_DEVICE_CONNECT_STATUS_ADDRESS = "EXTRA_DEVICE_CONNECT_STATUS_ADDRESS";
	public static final String ACTION_UPDATE_SERVICE = "update.service";
	private static final String TRIGGER_PRESSED_DOWN = "action.trigger.pressed.down";
	private static final String TRIGGER_PRESSED_UP = "action.trigger.pressed.up";
	private static final String CHANGE_BULLET_DOWN = "action.change.bullet.down";
	private static final String CHANGE_BULLET_UP = "action.change.bullet.up";
	private static final String CHANGE_REVIEW_DOWN = "action.change.review.down";
	private static final String CHANGE_REVIEW_UP = "action.change.review.up";
	private static final String ON_UP_DOWN = "action.on.up.down";
	private static final String ON_UP_UP = "action.on.up.up";
	private static final String ON_DOWN_DOWN = "action.on.down.dwon";
	private static final String ON_DOWN_UP = "action.on.down.up";
	private static final String ON_LEFT_DOWN = "action.on.left.down";
	private static final String ON_LEFT_UP = "action.on.left.up";
	private static final String ON_RIGHT_DOWN = "action.on.right.down";
	private static final String ON_RIGHT_UP = "action.on.right.up";
	private static final String ON_JUMP_DOWN = "action.on.jump.down";
	private static final String ON_JUMP_UP = "action.on.jump.up";
	private static final String ON_SQUAT_DOWN = "action.on.squat.down";
	private static final String ON_SQUAT_UP = "action.on.squat.up";
	private static final String CHANGE_WEAPON_DOWN = "action.change.weapon.down";
	private static final String CHANGE_WEAPON_UP = "action.change.weapon.up";
	private static final String AUTH_SUCCESS = "auth.success";
	private static final String AUTH_FAIL = "auth.fail";
	private static final String SEND_AUTH = "send.auth";//设备需要重新获取认证
	public static final String ACTION_ONKEY = "action.onkey.value";

	/**
	 * The filter covers controller keys, authentication results, connect status and adapter on/off
	 * changes.
	 */
	private void regist() {
		logShow("regist");
		// A second Authority call would otherwise leave the earlier receiver reporting twice.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		mReceiver = new ArgameReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_UPDATE_SERVICE);
		filter.addAction(TRIGGER_PRESSED_DOWN);
		filter.addAction(TRIGGER_PRESSED_UP);
		filter.addAction(CHANGE_BULLET_DOWN);
		filter.addAction(CHANGE_BULLET_UP);
		filter.addAction(CHANGE_REVIEW_DOWN);
		filter.addAction(CHANGE_REVIEW_UP);
		filter.addAction(ON_UP_DOWN);
		filter.addAction(ON_UP_UP);
		filter.addAction(ON_DOWN_DOWN);
		filter.addAction(ON_DOWN_UP);
		filter.addAction(ON_LEFT_DOWN);
		filter.addAction(ON_LEFT_UP);
		filter.addAction(ON_RIGHT_DOWN);
		filter.addAction(ON_RIGHT_UP);
		filter.addAction(ON_JUMP_DOWN);
		filter.addAction(ON_JUMP_UP);
		filter.addAction(ON_SQUAT_DOWN);
		filter.addAction(ON_SQUAT_UP);
		filter.addAction(CHANGE_WEAPON_DOWN);
		filter.addAction(CHANGE_WEAPON_UP);
		filter.addAction(AUTH_SUCCESS);
		filter.addAction(AUTH_FAIL);
		filter.addAction(SEND_AUTH);
		filter.addAction(ACTION_ONKEY);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(ACTION_DEVICE_CONNECT_STATUS);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From Android 13, the receiver is registered as not exported, so it receives
			// broadcasts only from this app or the system.
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}
	}

	/**
	 * Passes the current bleMac, which is "" after startScan or AppQuit until a device is chosen
	 * again.
	 */
	public void UpdateKey(){
		BleManager.getInstance().updateKey(bleMac);
	}

	private void turnOnBluetooth() {
		Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enabler, REQUEST_ENABLE_BT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a cancelled enable request is reported. On RESULT_OK the flow continues from the
		// STATE_ON broadcast.
		if (requestCode == REQUEST_ENABLE_BT) {
			switch (resultCode) {
				case Activity.RESULT_OK:
					logShow("RESULT_OK");
					break;
				case Activity.RESULT_CANCELED:
					logShow("RESULT_CANCELED");
					UnityPlayer.UnitySendMessage("Start", "AuthorityGetFailed", "ble_fail");
					break;
			}
		} else if (requestCode == 101) {
			requestPermissions();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		logShow("onDestroy");
	}

	/**
	 * Maps each controller action to a Unity method; the down and up actions of one key send the
	 * same argument.
	 */
	private class ArgameReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context mContext, Intent intent) {
			String action = intent.getAction();
			logShow("action: " + action);
			// Registered so the action is received, but it triggers nothing.
			if (action.equals(ACTION_UPDATE_SERVICE)) {

			} else if (action.equals(TRIGGER_PRESSED_DOWN)) {
				UnityPlayer.UnitySendMessage("Start", "OnTriggerPressedDown", "key_notify");
			} else if (action.equals(TRIGGER_PRESSED_UP)) {
				UnityPlayer.UnitySendMessage("Start", "OnTriggerPressedUp", "key_notify");
			} else if (action.equals(CHANGE_BULLET_DOWN)) {
				UnityPlayer.UnitySendMessage("Start", "OnChangeBulletDown", "key_change_bullet");
			} else if (action.equals(CHANGE_BULLET_UP)) {
				UnityPlayer.UnitySendMessage("Start", "OnChangeBulletUp", "key_change_bullet");
			} else if (action.equals(CHANGE_REVIEW_DOWN)) {
				UnityPlayer.UnitySendMessage("Start", "OnChangeViewDown", "key_change_view");
			} else if (action.equals(CHANGE_REVIEW_UP)) {
				UnityPlayer.UnitySendMessage("Start", "OnChangeViewUp", "key_change_view");
			} else if (action.equals(ON_UP_DOWN)) {
				UnityPlayer.UnitySendMessage("Start", "OnUpDown", "key_on_up");
			} else if (action.equals(ON_UP_UP)) {
				UnityPlayer.UnitySendMessage("Start", "OnUpUp", "key_on_up");
			} else if (action.equals(ON_DOWN_DOWN)) {
				UnityPlayer.UnitySendMessage("Start", "OnDownDown", "key_on_down");
			} else if (action.equals(ON_DOWN_UP)) {
				UnityPlayer.UnitySendMessage("Start", "OnDownUp", "key_on_down");
			} else if (action.equals(ON_LEFT_DOWN)) {
				UnityPlayer.UnitySendMessage("Start", "OnLeftDown", "key_on_left");
			} else if (action.equals(ON_LEFT_UP)) {
				UnityPlayer.UnitySendMessage("Start", "OnLeftUp", "key_on_left");
			} else if (action.equals(ON_RIGHT_DOWN)) {
				UnityPlayer.UnitySendMessage("Start", "OnRightDown", "key_on_right");
			} else if (action.equals(ON_RIGHT_UP)) {
				UnityPlayer.UnitySendMessage("Start", "OnRightUp", "key_on_right");
			} else if (action.equals(ON_JUMP_DOWN)) {
				UnityPlayer.UnitySendMessage("Start", "OnJumpDown", "key_on_jump");
			} else if (action.equals(ON_JUMP_UP)) {
				UnityPlayer.UnitySendMessage("Start", "OnJumpUp", "key_on_jump");
			} else if (action.equals(ON_SQUAT_DOWN)) {
				UnityPlayer.UnitySendMessage("Start", "OnSquatDown", "key_on_squat");
			} else if (action.equals(ON_SQUAT_UP)) {
				UnityPlayer.UnitySendMessage("Start", "OnSquatUp", "key_on_squat");
			} else if (action.equals(CHANGE_WEAPON_DOWN)) {
				UnityPlayer.UnitySendMessage("Start", "OnChangeWeaponDown", "key_change_weapon");
			} else if (action.equals(CHANGE_WEAPON_UP)) {
				UnityPlayer.UnitySendMessage("Start", "OnChangeWeaponUp", "key_change_weapon");
			} else if (action.equals(ACTION_ONKEY)) {
				// Forwards the key value extra unchanged as the message argument.
				UnityPlayer.UnitySendMessage("Start", "OnKeyValue", intent.getStringExtra("intent.onkey.value"));
			} else if (action.equals(AUTH_SUCCESS)) {
				mHandler.removeCallbacks(authFailRun);
				UnityPlayer.UnitySendMessage("Start", "BluetoothAuthenticationSuccessfully", "ble_Authentication_ succ");
				// Clearing needAuth silences later AUTH_FAIL broadcasts, authFailRun and further
				// ToBluetoothAuthentication calls.
				needAuth = false;
			} else if (action.equals(AUTH_FAIL)) {
				mHandler.removeCallbacks(authFailRun);
				if (needAuth) {
					UnityPlayer.UnitySendMessage("Start", "BluetoothAuthenticationFailed", "ble_Authentication_fail");
				}
			} else if (action.equals(SEND_AUTH)) {
				// Asks the device for authentication after 1 s, using the bleMac that is current
				// when the runnable runs.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						BleManager.getInstance().getAuth(bleMac);
					}
				},1000);
			} else if (action.equals(ACTION_DEVICE_CONNECT_STATUS)) {
				int tempstate = intent
						.getIntExtra(EXTRA_DEVICE_CONNECT_STATUS, STATE_DISCONNECT);
				String addr = intent.getStringExtra(EXTRA_DEVICE_CONNECT_STATUS_ADDRESS);
				logShow("connectDisDevice: " + addr + ", tempstate: " + tempstate);
				boolean needReconnect = true;
				// The error-list check comes before the state check, so a device that failed the
				// whitelist always starts a new scan, whatever state is reported.
				ArrayList<String> errorDevice = CCGameApplication.getInstance().getErrorDevice();
				for (String mac : errorDevice) {
					if (mac.equalsIgnoreCase(addr)) {
						needReconnect = false;
						break;
					}
				}
				if (!needReconnect) {
					logShow("receiver  this is errorDevice do not reconnect");
					startScan();
				} else if (tempstate == STATE_DISCONNECT) {
					// No successful connect has happened yet, so the disconnect is reported as a
					// failed connection and nothing is retried.
					if (!autoReconnect) {
						UnityPlayer.UnitySendMessage("Start", "BluetoothConnectFailed", "ble_connect_fail");
						return;
					}
					logShow("connectDisDevice: " + addr + ", reConnect: " + reConnect);
					// Disconnects of any address other than bleMac are ignored.
					if (addr.equalsIgnoreCase(bleMac)) {
						reConnect++;
						UnityPlayer.UnitySendMessage("Start", "BluetoothDisconnect", "ble_disconnect");
						// Worked case: disconnects 1 to 5 each schedule a reconnect 1 s later. The
						// sixth clears the lists, starts a full rescan and resets the count to 0.
						if (reConnect > 5) {
							if (mConnectPresenter != null) {
								mConnectPresenter.clearScanDevices();
							}
							if (lists != null) {
								lists.clear();
							}
							startScan();
							reConnect = 0;
						} else {
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (mConnectPresenter != null) {
										mConnectPresenter.connectDevice(addr);
									}
								}
							}, 1000);
						}
					}
				}
			} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// The default 0 matches neither STATE_ON nor STATE_OFF, so a missing extra does
				// nothing.
				int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				switch (blueState) {

					case BluetoothAdapter.STATE_ON:
						logShow("on");
						// Bluetooth has just come on, so the Authority flow continues with the
						// location permission check.
						requestPermissions();
						break;
					case BluetoothAdapter.STATE_OFF:
						logShow("off");
						break;
				}
			}
		}
	}

	/**
	 * Logs every message at error level under the class's simple name.
	 */
	public void logShow(String str) {
		Log.e(TAG, str);
	}
}
