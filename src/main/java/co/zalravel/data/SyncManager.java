/*
 * Synchronizes the device's phone contacts with the server and rebuilds the local address table
 * from the reply. startSync records the start time, cancels any running task, picks an EncSyncTask
 * or PlainSyncTask and runs it only if mobile data or Wi-Fi is up. That task reads the contacts,
 * keys them by normalized number and posts the numbers. The reply goes to a SyncApiTask that
 * decrypts it, merges it with saved rows and server users, rewrites the table and stores settings
 * and server lists. The static fields currentTask, syncing and lastSyncStart are shared by every
 * stage.
 */
package co.zalravel.data;

import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.BitUtils;
import co.zalravel.tool.ContactUtils;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.PhoneNumberTools;
import co.zalravel.tool.ServerManager;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.tool.TelephonyAudioHelper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 동기화
 */
public class SyncManager {

	public static final String TAG = SyncManager.class.getSimpleName();

	public static final BridgeApplication app = BridgeApplication.getInstance();

	/**
	 * The single contact-loading task, kept so that a new start can cancel it; replaced on every
	 * startSync call, even when no network stops the run.
	 */
	private static BaseSyncTask currentTask;
	/**
	 * True from startSync until finishSync, onSyncError or the no-network exit sets it false; a
	 * retry sets it true again.
	 */
	public static boolean syncing = false;
	/**
	 * Start time of the latest sync, read only to log elapsed seconds at the database and end
	 * steps.
	 */
	static long lastSyncStart;
	/**
	 * Decodes the saved api_server_list JSON into a list of domains.
	 */
	static Gson gson = new Gson();


	/**
	 * 동기화 실행
	 */
	public static void sync() {
		// Type 0 with retry true; this and the two other entry points always start an EncSyncTask.
		startSync(null, 0, true);
	}

	/**
	 * 동기화 실행
	 */
	public static void syncWithCallback(Runnable callback) {
		startSync(callback, 0, true);
	}

	/**
	 * 동기화 실행
	 */
	public static void syncWithCallbackMode(Runnable callback, int mode) {
		startSync(callback, mode, true);
	}

	/**
	 * 동기화 백그라운드 실행
	 *
	 * @param syncType 동기화 유형 (0: 일반, 1: 앱 최초 실행, 2: 실패시 재호출)
	 * @param retry    true면 암호화된 동기화 요청, false면 암호화하지 않은 요청
	 */
	private synchronized static void startSync(Runnable callback, int syncType, boolean retry) {
		// synchronized keeps two callers, such as a retry thread and the UI, from replacing
		// currentTask at the same time.
		lastSyncStart = System.currentTimeMillis();

		if (currentTask != null) {
			// Only the contact-loading task is cancelled; a SyncApiTask it already started is held
			// by that task and keeps running.
			currentTask.cancel(true);
		}

		// retry true selects the encrypted request; retries from onSyncError pass retryOnError,
		// which the shown code never changes from true.
		currentTask = retry ? new EncSyncTask() : new PlainSyncTask();

		// syncing is set before the network check, so the no-network path below must clear it
		// again.
		syncing = true;
		currentTask.callback = callback;
		currentTask.syncType = syncType;

		// 네트워크 연결이 되어있지 않다면 중단
		boolean connectedMobile = TelephonyAudioHelper.isMobileDataConnected();
		boolean connectedWifi = TelephonyAudioHelper.isWifiConnected();
		if (!connectedMobile && !connectedWifi) {
			if (app.isDebugBuild()) {
				DialogHelper.showToastResource(app, R.string.settings_sync_friend_check_internet, Toast.LENGTH_SHORT);
			}
			syncing = false;
			return;
		}

		// loadContacts then runs off the main thread, so the sync is still in progress when this
		// returns.
		currentTask.execute();
	}


	/**
	 * 서버의 동기화 응답을 처리한다.
	 * 받은 친구목록을 주소록 및 기존의 내부 친구목록과 병합하여 DB에 저장한다.
	 */
	private static class SyncApiTask extends AsyncTask<String, Void, Runnable> {

		/**
		 * 콜백 실행을 위한 핸들러
		 */
		private Handler mainHandler = new Handler(Looper.getMainLooper());

		/**
		 * 주소록 (전화번호 기준)
		 */
		private HashMap<String, HashMap<String, String>> contactsByNumber;

		/**
		 * Set by the response listener and returned from doInBackground, so onPostExecute receives
		 * the callback given to startSync.
		 */
		Runnable callback;

		/**
		 * 생성자
		 *
		 * @param contactsByNumber 업로드한 주소록
		 */
		public SyncApiTask(HashMap<String, HashMap<String, String>> contactsByNumber) {
			// This is the same map built in loadContacts; applySyncData changes it in place.
			this.contactsByNumber = contactsByNumber;
		}

		@Override
		protected Runnable doInBackground(String... results) {
			return processResponse(results);
		}

		@Override
		protected void onPostExecute(Runnable callback) {
			// Receives the callback that doInBackground returned; AsyncTask skips this for a
			// cancelled task.
			finishSync(callback);
		}

		protected Runnable processResponse(String... results) {
			try {
				// A null reply becomes an empty string. Any exception, such as a wrong key, bad
				// JSON or a missing user_type or flag, is only logged and finishSync still runs.
				// finishSync then posts the callback of the sync that was started.
				applySyncData(StringUtils.nullToEmpty(results[0]));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return callback;
		}


		/**
		 * 서버에서 동기화된 데이터 파싱
		 * 1. 내 폰에 있는 데이터에, 서버 데이터를 병합한다.
		 * -> 내 폰에 있는 데이터에 서버 데이터 통합.
		 *
		 * @param response 서버 응답값
		 */
		private void applySyncData(String response) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
			Log.d(TAG, "************************ SyncApiTask START");

			// Only numbers returned by the server land here, and only these rows are written to
			// the database below.
			HashMap<String, HashMap<String, String>> mergedByNumber = new HashMap<String, HashMap<String, String>>();

			// Derives the AES key by applying md5 33 times to the stored hashkey; EncSyncTask
			// derives its request key the same way, so request and reply use one key.
			String hashKey = SpUtils.getString2("hashkey");
			for (int i = 0; i < 33; i++) {
				hashKey = AppUtils.md5(hashKey);
			}

			// A decryption or JSON failure throws out of this method before any database change.
			String decStr = AppUtils.decryptAes(response, hashKey);
			JSONObject response_j = new JSONObject(decStr);

			BridgeDatabase db = BridgeDatabase.getInstance(app);

			// DB에 저장된 친구 정보를 주소록 데이터에 반영 - 아직 브리지회원이 아닌 친구를 위해
			List<HashMap<String, String>> friendList = ContactUtils.cursorToMaps(db.queryAddresses());
			// For a number still in the phone book, six saved fields are copied onto the fresh
			// contact map; a saved row not in the phone book is kept only when its user_type is 1,
			// otherwise it is dropped.
			for (HashMap<String, String> data : friendList) {
				String phone = data.get("standard_number");
				HashMap<String, String> contact = contactsByNumber.get(phone);
				if (contact == null) {
					if (Integer.parseInt(data.get("user_type")) == 1 &&
							!contactsByNumber.containsKey(phone)) {
						contactsByNumber.put(phone, data);
						continue;
					}
					continue;
				}
				contact.put("nickname", data.get("nickname"));
				contact.put("favorite", data.get("favorite"));
				contact.put("invite_sms", data.get("invite_sms"));
				contact.put("add_time", data.get("add_time"));
				contact.put("confirm_count", data.get("confirm_count"));
				contact.put("flag", data.get("flag"));

			}

			// 서버 업데이트 내역을 어레이에 저장
			JSONObject resultObj = response_j.getJSONObject("row");
			JSONArray updateArray = resultObj.getJSONArray("users");

			for (int i = 0; i < updateArray.length(); i++) {

				JSONObject eachObj = updateArray.getJSONObject(i);

				// _id가 없거나 비어있으면 브릿지 회원이 아님을 의미.
				String _id = "";

				// The member id is read from the nested $oid field of _id.
				if (eachObj.optJSONObject("_id") != null) {
					_id = eachObj.optJSONObject("_id").optString("$oid");
				}

				String phone = eachObj.optString("phone", "");
				String name = eachObj.optString("name", null);
				String telecom = eachObj.optString("telecom", "");
				String image = eachObj.optString("image", "default");
				String imageIcon = eachObj.optString("image_icon", "default");
				String os_type = eachObj.optString("os_type", "");
				String version = eachObj.optString("app_ver");
				String client_id = eachObj.optString("client_id", "");
				int friend_cnt = eachObj.optInt("friend_cnt", 0);

				String isUsingBridge = "0";

				// isUsingBridge is 1 for any number with an id unless is_using_bridge is
				// explicitly false; an id with is_using_bridge false gives 0.
				boolean isBlock = false;
				if (!"".equals(_id)) {
					isUsingBridge = "1";
					if (eachObj.has("is_using_bridge")) {
						if (eachObj.getBoolean("is_using_bridge") == false) {
							isUsingBridge = "0";
						}
					}
				}

				if (eachObj.has("is_block"))
					isBlock = eachObj.getBoolean("is_block");

				String user_type = String.valueOf(0);
				// friend_type is read into gcm_reg_id. The value rcall_user stays there and makes
				// the row user_type 1 and in use; any other value is replaced by the member id.
				String gcm_reg_id = eachObj.optString("friend_type", "");
				boolean isRcall = false;
				// rcall유저의 경우 bridge_name 대신 이름 표시
				if ("rcall_user".equalsIgnoreCase(gcm_reg_id)) {
					user_type = String.valueOf(1);
					isUsingBridge = "1";
					isRcall = true;
				} else {
					gcm_reg_id = _id;
				}

				Log.d(TAG, "phone: " + phone + ", isBlock: " + isBlock);

				// contactsByNumber에 친구정보가 있다면 (전화번호 기준 매칭)
				if (contactsByNumber.containsKey(phone)) {
					HashMap<String, String> friends = contactsByNumber.get(phone);

					// Only rcall rows replace the display name with the server name; every matched
					// non-rcall number gets user_type 2, while the unmatched rows below keep 0 or
					// 1.
					if (isRcall) {
						friends.put("name", name);
					} else {
						user_type = String.valueOf(2);
					}

					friends.put("bridge_name", name);
					friends.put("telecom", telecom);

					// A server image replaces the local one unless it is the default, and the
					// default is written only when no local image exists; a local photo URI plus a
					// server default keeps the photo.
					if (StringUtils.isEmptyOrNull(friends.get("image")) || !"default".equals(image)) {
						friends.put("image", image);
					}
					if (StringUtils.isEmptyOrNull(friends.get("image_icon")) || !"default".equals(imageIcon)) {
						friends.put("image_icon", imageIcon);
					}
					friends.put("gcm_reg_id", gcm_reg_id);
					friends.put("friend_cnt", "" + friend_cnt);

					// Both still 0 means no saved row gave this contact other values, so this
					// first match stamps add_time with the current time and sets confirm_count to
					// 1.
					if ("0".equals(friends.get("add_time")) && "0".equals(friends.get("confirm_count"))) {
						friends.put("add_time", "" + System.currentTimeMillis());
						friends.put("confirm_count", "1");
					}

					friends.put("is_using_bridge", isUsingBridge);
					friends.put("os_type", os_type);
					friends.put("version", version);
					friends.put("client_id", client_id);
					friends.put("user_type", user_type);

					// Integer.valueOf throws on a null or non-numeric flag. The block state is
					// then written through BitUtils.setBit or clearBit with 0, so it follows the
					// server on every sync.
					int flag = Integer.valueOf(friends.get("flag"));
					if (isBlock) {
						flag = BitUtils.setBit(0, flag);
					} else {
						flag = BitUtils.clearBit(0, flag);
					}
					friends.put("flag", "" + flag);
					mergedByNumber.put(phone, friends);
				}
				// 아직 친구는 아닌데 (친구목록에 안 나오지만) 해당 전화번호가 서버에 존재하는 경우,
				else if (!contactsByNumber.containsKey(phone.replaceAll("^010", "82" + "10"))) {

					// 가상 데이터를 만들어서 저장할 목록에 추가
					HashMap<String, String> friends = new HashMap<String, String>();

					// Reached only when neither the number nor its form with a leading 010
					// rewritten to 8210 is a key; for example, 0101234 is also tried as 82101234.
					// Each id is the negation of nextInt(99999999), so it lies between -99999998
					// and 0.
					friends.put("_id", "" + -new Random().nextInt(99999999)); // 아직 친구는 아니지만 일단 임의의 값을 넣어줌
					friends.put("contact_id", "" + -new Random().nextInt(99999999));
					friends.put("raw_contact_id", "" + -new Random().nextInt(99999999));

					friends.put("contact", PhoneNumberTools.formatForDevice(phone));
					friends.put("standard_number", phone);
					friends.put("name", name);
					friends.put("bridge_name", name);
					// These server-only rows get type 3, friend_cnt 0, and a flag that holds only
					// the block state.
					friends.put("type", "3");
					friends.put("telecom", telecom);
					friends.put("image", image);
					friends.put("image_icon", imageIcon);
					friends.put("gcm_reg_id", StringUtils.nullToEmpty(gcm_reg_id));
					friends.put("favorite", "0"); // 보이지 않는 친구는 즐겨찾기 없음
					friends.put("invite_sms", "");
					friends.put("friend_cnt", "0");
					friends.put("add_time", "" + System.currentTimeMillis());
					friends.put("confirm_count", "1");

					int flag = 0;
					if (isBlock) {
						flag = BitUtils.setBit(0, flag);
					} else {
						flag = BitUtils.clearBit(0, flag);
					}
					friends.put("flag", "" + flag);
					friends.put("is_using_bridge", isUsingBridge);
					friends.put("os_type", os_type);
					friends.put("version", version);
					friends.put("client_id", client_id);
					friends.put("user_type", user_type);
					mergedByNumber.put(phone, friends);

					Log.d(TAG, "This is not my friend !!! : " + friends);
				}
			}

			// Strings, API and SIP server lists, settings and orders are each handled only when
			// their key is present.
			if (resultObj.has("strings")) {
				JSONArray strings = resultObj.getJSONArray("strings");
				StringUtils.updateStrings(strings);
			}

			//api_servers and sip_servers (ping)
			if (resultObj.has("api_servers") && !app.getStringValue("api_server").startsWith("dev.apis")) {
				if (!SpUtils.contains2("nearest_api_server")) {
					JSONArray apiServers = resultObj.getJSONArray("api_servers");
					String[] servers = new String[apiServers.length()];
					for (int i = 0; i < apiServers.length(); i++)
						servers[i] = apiServers.getJSONObject(i).getString("domain");
					ServerManager.pingApiServers(servers);
				} else {
					if (SpUtils.contains2("api_server_list")) {
						String json = SpUtils.getString2("api_server_list");
						List<String> oldServers = gson.fromJson(json, new TypeToken<List<String>>() {
						}.getType());
						JSONArray apiServers = resultObj.getJSONArray("api_servers");
						String[] servers = new String[apiServers.length()];
						boolean flagContains = false;
						for (int i = 0; i < apiServers.length(); i++) {
							servers[i] = apiServers.getJSONObject(i).getString("domain");
							if (!oldServers.contains(servers[i])) {
								Log.d(TAG, "not contains " + servers[i]);
								flagContains = true;
							}
						}

						if (flagContains) {
							ServerManager.pingApiServers(servers);
						}
					}
				}
			}

			if (resultObj.has("sip_servers")) {
				JSONArray sipServers = resultObj.getJSONArray("sip_servers");
				ServerManager.updateSipServers(sipServers);
			}

			// 설정 읽어들이기
			if (resultObj.has("settings")) {
				JSONObject settings = resultObj.getJSONObject("settings");
				Iterator<String> keys = settings.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// Each key loses a leading sync_sp_ and is stored under the rest according to
					// its JSON type. Numbers are stored as int, so 2.9 becomes 2 and a long
					// outside the int range wraps; JSONObject, JSONArray and null values are only
					// logged.
					String new_key = key.replaceAll("^sync_sp_", "");
					Object value = settings.get(key);

					if (value instanceof String) {
						SpUtils.putString2(new_key, (String) value);
					} else if (value instanceof Boolean) {
						SpUtils.putBoolean2(new_key, (Boolean) value);
					} else if (value instanceof Double) {
						SpUtils.putInt2(new_key, ((Double) value).intValue());
					} else if (value instanceof Integer) {
						SpUtils.putInt2(new_key, (Integer) value);
					} else if (value instanceof Long) {
						SpUtils.putInt2(new_key, ((Long) value).intValue());
					} else {
						Log.d(TAG, key + " : " + value.getClass());
					}
				}
			}

			// 뭘 업데이트 했는지 알 수 없으니까 그냥 다 지우고 다시 입력한다.
			try {
				Log.d(TAG, "db time1: " + (System.currentTimeMillis() - lastSyncStart) / 1000.f);
				// All merged rows are inserted inside one transaction, and endTransaction in
				// finally runs whether or not commit was reached.
				db.startTransaction();
				db.getInvitedContactsFlag();
				Log.d(TAG, "db time2: " + (System.currentTimeMillis() - lastSyncStart) / 1000.f);
				for (String key : mergedByNumber.keySet())
					db.insertAddress(mergedByNumber.get(key));
				Log.d(TAG, "db time3: " + (System.currentTimeMillis() - lastSyncStart) / 1000.f);
				db.commitTransaction();
			} catch (SQLException e) {
				throw e;
			} finally {
				db.endTransaction();
				Log.d(TAG, "db time4: " + (System.currentTimeMillis() - lastSyncStart) / 1000.f);
			}

			// Runs only after the rows are written.
			app.reloadFavorites();

			// These are written only when the DB step completed without an SQLException.
			SpUtils.putString2("sync_date", AppUtils.getCurrentDate());
			SpUtils.putString2("sync_time", AppUtils.getCurrentTime());

			// orders is read from the top level of the reply, not from row; a malformed list is
			// only logged.
			if (response_j.has("orders")) {
				try {
					ApiClient.handleOrders(response_j.getJSONArray("orders"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		protected void finishSync(Runnable thanks) {
			// Runs on the main thread. The callback is posted rather than run, so it executes
			// after syncing is cleared and ContactCache.initialize has been called.
			super.onPostExecute(thanks);

			if (thanks != null) {
				mainHandler.post(thanks);
			}

			syncing = false;

			// 동기화 후에는 캐시를 다시 로드시킨다
			ContactCache.getInstance().initialize();

			Log.d(TAG, "end time: " + (System.currentTimeMillis() - lastSyncStart) / 1000.f);
			Log.d(TAG, "************************ SyncApiTask END");
		}

	}

	/**
	 * Loads contacts, builds the request and leaves the send to a subclass's postApi2. Its own
	 * onPostExecute fires right after the request is queued, so sync completion is handled by
	 * SyncApiTask, not here.
	 */
	private static abstract class BaseSyncTask extends AsyncTask<Void, Void, Void> {

		protected Runnable callback;
		protected int syncType;
		protected SyncApiTask apiTask;
		protected HashMap<String, HashMap<String, String>> contactsByNumber;

		/**
		 * Passed to startSync on retry; nothing in the shown code sets it to false.
		 */
		private boolean retryOnError = true;

		@Override
		protected Void doInBackground(Void... params) {
			return loadContacts(params);
		}

		@Override
		protected void onPostExecute(Void thanks) {
			finishTask(thanks);
		}

		protected Void loadContacts(Void... params) {
			// Above API 11 the photo URI columns are also read; the rename step below checks the
			// same SDK condition.
			String[] columns = Build.VERSION.SDK_INT > 11 ?
					new String[]{
							ContactsContract.CommonDataKinds.Phone._ID,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
							ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
							ContactsContract.PhoneLookup.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.NUMBER,
							ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
							ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
					} :
					new String[]{
							ContactsContract.CommonDataKinds.Phone._ID,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
							ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
							ContactsContract.PhoneLookup.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.NUMBER,
							ContactsContract.CommonDataKinds.Phone.TYPE,
					};

			// cursorToMaps keys each map by column name, which is why the raw names data1, data2,
			// display_name and the photo columns are renamed below.
			List<HashMap<String, String>> list = ContactUtils.cursorToMaps(app.getContentResolver()
					.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns, null, null, null));

			contactsByNumber = new HashMap<String, HashMap<String, String>>();

			Set<String> removeDuplicatePhones = new HashSet<String>();

			for (int i = 0; i < list.size(); i++) {
				HashMap<String, String> contact = list.get(i);
				String number = contact.get("data1");

				PhoneNumberUtils.stripSeparators(number);

				// The normalized number becomes the map key and is the value sent to the server.
				String standardNumber = PhoneNumberTools.normalizeForUserOrEmpty(number);

				if (Build.VERSION.SDK_INT > 11) {
					contact.put("image", contact.remove("photo_uri"));
					contact.put("image_icon", contact.remove("photo_thumb_uri"));
				}

				contact.put("name", contact.remove("display_name"));
				contact.put("contact", contact.remove("data1"));
				contact.put("type", contact.remove("data2"));
				contact.put("standard_number", standardNumber);
				// Defaults that applySyncData overwrites from saved rows; add_time and
				// confirm_count left at 0 trigger the first-match stamp there.
				contact.put("gcm_reg_id", "");
				contact.put("favorite", "0"); // 보이지않는 친구는 즐겨찾기 없음
				contact.put("invite_sms", "");
				contact.put("friend_cnt", "0");
				contact.put("add_time", "0");
				contact.put("confirm_count", "0");
				contact.put("flag", "0");

				// The first contact for a normalized number wins and later duplicates are dropped;
				// the set mirrors the map's keys.
				if (!contactsByNumber.containsKey(standardNumber)) {
					contactsByNumber.put(standardNumber, contact);
					removeDuplicatePhones.add(standardNumber);
				}
			}

			JSONArray phoneArr = new JSONArray();
			for (String phone : removeDuplicatePhones) {
				phoneArr.put(phone);
			}

			JSONObject params_j = new JSONObject();
			try {
				// 번호도 같이 넘겨준다
				params_j.put("phone", phoneArr);

				if (syncType == 1) // 동기화를 처음하는 경우인지 여부를 넘겨준다
					params_j.put("new_user", "true");

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Called on the background thread, but Volley sends the request asynchronously and
			// calls its listeners later on the main thread; a JSONException above is only logged
			// and the request is still sent.
			postApi2(params_j);

			return null;
		}

		protected abstract void postApi2(JSONObject params);

		protected void onSyncError(VolleyError error) {
			Log.d(TAG, "onSyncErrorResponse() type: " + syncType);
			// Type 1 retries as type 2, and type 2 as type 0, after a two-second pause on a new
			// thread; type 0 stops, so a first-run sync is tried at most three times.
			if (syncType == 1 || syncType == 2) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (syncType == 1) {
							startSync(callback, 2, retryOnError);
						} else {
							startSync(callback, 0, retryOnError);
						}
					}
				}).start();
			} else {
				if (app.isDebugBuild()) {
					Toast.makeText(app, R.string.settings_sync_friend_check_internet, Toast.LENGTH_SHORT).show();
				}
			}

			// Cleared even when a retry is pending; the retry's startSync sets it true again after
			// the pause.
			syncing = false;
		}

		protected void finishTask(Void thanks) {
			// Only calls the base AsyncTask method; no sync state changes here.
			super.onPostExecute(thanks);
		}

	}

	private static class PlainSyncTask extends BaseSyncTask {

		@Override
		protected void postApi2(JSONObject params) {
			Log.d(TAG, "SyncTaskForNotEnc postApi()");
			// Posts the request JSON unencrypted to the sync path and hands the reply's text to a
			// new SyncApiTask.
			ApiClient.postJsonWithListener(app.getString(R.string.sync), params,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response_j) {
							// Cancelling the older SyncApiTask stops its onPostExecute, so only
							// the newest reply posts the callback and clears syncing.
							if (apiTask != null) {
								apiTask.cancel(true);
							}
							apiTask = new SyncApiTask(contactsByNumber);
							apiTask.callback = callback;
							apiTask.execute(response_j.toString());
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							onSyncError(error);
						}
					});
		}

	}

	private static class EncSyncTask extends BaseSyncTask {

		@Override
		protected void postApi2(JSONObject params) {
			Log.d(TAG, "SyncTask postApi()");
			HashMap<String, String> p = new HashMap<String, String>();
			// Sends the stored hashkey unchanged, and sends the params encrypted with the key
			// derived from it by 33 md5 rounds, the derivation applySyncData uses to decrypt the
			// reply.
			p.put("hashkey", SpUtils.getString2("hashkey"));

			String hashKey = SpUtils.getString2("hashkey");
			for (int i = 0; i < 33; i++) {
				hashKey = AppUtils.md5(hashKey);
			}
			String enc = null;
			try {
				enc = AppUtils.encryptAes(params.toString(), hashKey);
			} catch (Exception exception) {
			}
			// If encryption throws, enc stays null and the request is still sent.
			p.put("enc", enc);

			// The target is buildApiUrl(true) plus the sync_enc path; the reply arrives as a
			// String and is passed to SyncApiTask unchanged, replacing any older one as in
			// PlainSyncTask.
			ApiClient.postWithHeaders(ApiClient.buildApiUrl(true) + app.getString(R.string.sync_enc), p,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							if (apiTask != null) {
								apiTask.cancel(true);
							}
							apiTask = new SyncApiTask(contactsByNumber);
							apiTask.callback = callback;
							apiTask.execute(response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							onSyncError(error);
						}
					});
		}
	}

}
