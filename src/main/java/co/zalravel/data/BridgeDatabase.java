/*
 * Keeps the app's local SQLite store: a table of address rows for phone contacts, plus traffic and
 * free-call log tables. It also keeps the matching in-memory contact cache up to date. A single
 * instance opens the database through DbOpenHelper, which builds the schema on a fresh install and
 * migrates older schemas step by step in onUpgrade. Methods that change address rows refresh the
 * cached records right away, but only when no transaction is open. A caller that starts a
 * transaction must call startTransaction, then commitTransaction, then endTransaction, and refresh
 * the cache itself afterwards. The traffic and freecall methods only insert rows and sum them over
 * a time range.
 */
package co.zalravel.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import co.zalravel.app.BridgeApplication;
import co.zalravel.chat.model.ChatThread;
import co.zalravel.chat.model.MessageBlock;
import co.zalravel.tool.ContactUtils;
import co.zalravel.tool.PhoneNumberTools;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.tool.TelephonyAudioHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BridgeDatabase {
	/**
	 * Log tag shared by every method here and by the inner open helper.
	 */
	final public static String logTag = BridgeDatabase.class.getSimpleName();

	private Context context;

	/**
	 * Lazily created by getInstance and left null if construction throws, so callers must handle a
	 * null result.
	 */
	public static BridgeDatabase instance = null;
	/**
	 * Static handle that each constructor call overwrites; every query in this class goes through
	 * it.
	 */
	public static SQLiteDatabase db = null;
	/**
	 * While true, the mutating methods skip their cache refresh, because the rows may still roll
	 * back or change before endTransaction.
	 */
	private boolean inTransaction = false;
	private DbOpenHelper openHelper;

	/**
	 * Only onUpgrade uses this, to reach the content resolver for the phone contacts query while
	 * migrating an old schema.
	 */
	private static final BridgeApplication application = BridgeApplication
			.getInstance();

	public BridgeDatabase(Context context) {
		this.context = context;
		openDatabase();
	}

	/**
	 * Holds the application context rather than the caller's context, so the singleton does not
	 * keep an activity alive. Any exception from opening the database is swallowed and null is
	 * returned.
	 */
	public static BridgeDatabase getInstance(Context context) {
		if (instance == null) {
			try {
				instance = new BridgeDatabase(context.getApplicationContext());
			} catch (Exception e) {
				instance = null;
			}
		}
		return instance;
	}

	private void openDatabase() {
		// Schema version 12 is the target of onUpgrade's version chain; raising it needs a
		// matching upgrade step.
		openHelper = new DbOpenHelper(context, "0339.db", null,
				12);
		// getWritableDatabase is the call that runs onCreate or onUpgrade the first time the file
		// is opened with a new version.
		db = openHelper.getWritableDatabase();
	}

	/**
	 * Returns this, so the calls can be chained as start, commit, end.
	 */
	public BridgeDatabase startTransaction() {
		db.beginTransaction();
		inTransaction = true;
		return this;
	}

	/**
	 * Only marks the transaction successful; the changes are written when endTransaction runs.
	 * Calling endTransaction without this first rolls them back.
	 */
	public BridgeDatabase commitTransaction() {
		db.setTransactionSuccessful();
		return this;
	}

	/**
	 * Clears the flag even on rollback; callers that skipped cache refreshes during the
	 * transaction should refresh once this returns.
	 */
	public BridgeDatabase endTransaction() {
		db.endTransaction();
		inTransaction = false;
		return this;
	}

	public boolean insertTraffic(long tx, long rx, long txd, long rxd,
			long time, String network, String datause) {
		ContentValues values = new ContentValues();
		values.put("tx", tx);
		values.put("rx", rx);
		values.put("txd", txd);
		values.put("rxd", rxd);
		values.put("time", time);
		values.put("network", network);
		values.put("datause", datause);

		// SQLiteDatabase.insert returns the new row id, or -1 on failure, so a positive id means
		// the row was stored.
		return db.insert("traffic", null, values) > 0 ? true : false;
	}

	public String getNetworkName() {
		// The order string carries its own "limit 1", so the loop runs at most once. The result is
		// the network of the oldest row, or "" when the table is empty.
		Cursor cursor = db.query("traffic", null, null, null, null, null,
				"_id ASC limit 1");
		String name = "";
		while (cursor.moveToNext()) {
			name = cursor.getString(cursor.getColumnIndex("network"));
		}
		cursor.close();
		return name;
	}

	public ArrayList<Long> sumTrafficData(long pre, long today) {
		long txd = 0;
		long rxd = 0;
		ArrayList<Long> arrayList = new ArrayList<Long>();
		// BETWEEN includes both ends, and only rows tagged 'mobile' are counted. For example, rows
		// (rxd 100, txd 20) and (rxd 50, txd 5) give [150, 25].
		Cursor cursor = db
				.rawQuery(
						"select rxd,txd from traffic where time between "
								+ pre + " and " + today
								+ " and datause ='mobile'", null);
		while (cursor.moveToNext()) {
			txd += cursor.getLong(cursor.getColumnIndex("txd"));
			rxd += cursor.getLong(cursor.getColumnIndex("rxd"));
		}
		cursor.close();
		Log.d(logTag, "rx : " + rxd + " tx : " + txd);
		// Callers read index 0 as received and index 1 as sent, so this order must stay as it is.
		arrayList.add(rxd);
		arrayList.add(txd);
		return arrayList;
	}

	public Cursor queryAddresses() {
		// The caller owns the returned cursor and must close it.
		Cursor cursor = db.query("address", null, null, null, null, null,
				"_id ASC");
		return cursor;
	}

	/**
	 * Returns every column of the row as a string, with NULL columns mapped to null. Returns null
	 * when no row has this _id.
	 */
	public Map<String, String> getAddress(int id) {
		Map<String, String> result = null;
		Map<String, String> map = new HashMap<String, String>();

		Cursor cursor = db.query("address", null, "_id=" + id, null, null,
				null, null);
		if (cursor.moveToNext()) {
			String[] columns = cursor.getColumnNames();
			for (int i = 0; i < columns.length; i++) {
				map.put(columns[i], cursor.getString(cursor.getColumnIndex(columns[i])));
			}
			result = map;
		}
		cursor.close();
		return result;
	}

	public int[] getFavoriteIds() {
		// Sorted by favorite ascending, so the ids follow the order in which setFavorite numbered
		// them; rows with 0 or NULL are left out.
		Cursor cursor = db.query("address", new String[] {"_id"}, "favorite>0", null, null, null, "favorite");
		int[] ids = new int[cursor.getCount()];
		int index = 0;
		while (cursor.moveToNext()) {
			ids[index++] = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		cursor.close();
		return ids;
	}

	public boolean insertAddress(Map<String, String> map) {
		boolean isInsert = false;
		ContentValues values = new ContentValues();
		// Every map key becomes a column name, so a key that is not a column makes the insert
		// throw, and the catch below turns that into false.
		for (String key : map.keySet()) {
			values.put(key, map.get(key));

			// Also records the standard number in the "USER" preferences, and does so whether or
			// not the insert below happens.
			if (key != null && key.equals("standard_number")) {
				SpUtils.putStringTo("USER",
						"new_user" + map.get(key),
						map.get(key));
			}
		}
		// name is NOT NULL in the schema, so the insert is only tried when a name is given.
		// contact and standard_number are also NOT NULL, and missing either one fails inside the
		// try.
		if (values.getAsString("name") != null) {
			try {
				isInsert = db.insert("address", null, values) > 0 ? true
						: false;
			} catch (Exception e) {
				Log.e(logTag, "map : " + map);
				e.printStackTrace();
				isInsert = false;
			}

		}
		return isInsert;
	}

	public void incrementConfirmCount() {
		// Stops at 10: a row at 9 goes to 10 and is not touched again. Rows with a NULL count or
		// NULL gcm_reg_id fail the condition and stay as they are.
		String rawQuery = "update address set confirm_count=confirm_count+1 where confirm_count < 10 and length(gcm_reg_id) > 0";
		db.execSQL(rawQuery);
	}

	public boolean markInvited(String standardNumber) {
		// The address contact column is matched exactly, so separators are stripped first; for
		// example "010-1234-5678" becomes "01012345678".
		String contact = PhoneNumberUtils.stripSeparators(standardNumber);

		Log.d(logTag, "contact: " + contact);
		ContentValues values = new ContentValues();
		values.put("invite_sms", "1");
		boolean isUpdate = db.update("address", values, "contact='" + contact
				+ "'", null) > 0 ? true : false;

		if (!isUpdate)
			Log.d(logTag, "db is not updated!!!");

		if (!inTransaction)
			refreshAddressesByContact(contact);

		return isUpdate;
	}

	private int nextFavoriteOrder() {
		// An aggregate always returns one row, so the default of 1 below applies only if no row
		// comes back. When no row has a favorite, max() is NULL and ifnull turns it into 0, so
		// the value is 1.
		Cursor cursor = db.query("address", new String[]{"ifnull(max(favorite),0)+1 next"}, null, null, null, null, null);
		int next = 1;
		if (cursor.moveToNext()) {
			next = cursor.getInt(cursor.getColumnIndex("next"));
		}
		cursor.close();
		return next;
	}

	/**
	 * Every address row with this contact_id gets the same next order value. For example, with
	 * favorites 1 and 3 already stored, the new value is 4.
	 */
	public boolean setFavorite(int contactId) {
		ContentValues values = new ContentValues();
		values.put("favorite", nextFavoriteOrder());
		boolean isUpdate = db.update("address", values, "contact_id=" + contactId, null) > 0;

		if(!inTransaction) refreshAddressesByContactId(contactId);
		return isUpdate;
	}
	
	public boolean clearFavorite(int contactId) {
		ContentValues values = new ContentValues();
		// Zero takes the contact out of getFavoriteIds, which only selects favorite>0.
		values.put("favorite", 0);
		boolean isUpdate = db.update("address", values, "contact_id=" + contactId, null) > 0;
		if(!inTransaction) refreshAddressesByContactId(contactId);
		return isUpdate;
	}
	
	/**
	 * Walks every cached record in the contact's group and reloads each from its address row,
	 * because one contact can own several numbers and so several rows.
	 */
	public void refreshAddressesByContactId(int contactId)
	{
		for(MessageBlock block : ContactCache.getInstance().findGroupById(contactId).blocks)
		{
			for(CallRecord record : block.messages)
			{
				refreshAddressEntry(record.accountId);
			}
		}
	}

	public void refreshAddressesByContact(String contact)
	{
		// A number the contact sync has not stored yet has no cached group to refresh.
		if (ContactCache.getInstance().findGroup(contact) == null) return;
		for(MessageBlock block : ContactCache.getInstance().findGroup(contact).blocks)
		{
			for(CallRecord record : block.messages)
			{
				refreshAddressEntry(record.accountId);
			}
		}
	}

	/**
	 * Expects both the address row and the cached record for this _id to exist. Numeric columns
	 * that are null or do not parse fall back to 0, and type falls back to 4.
	 */
	public void refreshAddressEntry(int id)
	{
		Map<String, String> map = getAddress(id);
		CallRecord record = ContactCache.getInstance().findContactById(id);
		record.accountId = StringUtils
				.parseIntOrDefault(map.get("_id"), 0);
		record.userId = StringUtils.parseIntOrDefault(map
				.get("contact_id"), 0);
		record.serverId = StringUtils.parseIntOrDefault(map
				.get("raw_contact_id"), 0);
		record.number = map.get("contact");
		record.normalizedNumber = map.get("standard_number");
		record.personName = map.get("name");
		// Cached field names differ from column names; this pairing must match the one the version
		// 4 upgrade uses when it writes records back to rows.
		record.displayName = map.get("bridge_name");
		record.imageUrl = map.get("nickname");
		record.type = StringUtils.parseIntOrDefault(map.get("type"), 4);
		record.createdDate = map.get("telecom");
		record.ringtone = map.get("image");
		record.vibration = map.get("image_icon");
		record.memo = map.get("gcm_reg_id");
		record.priority = map.get("is_using_bridge");
		record.count = StringUtils.parseIntOrDefault(map.get("favorite"), 0);
		record.sipUri = map.get("invite_sms");
		record.retries = StringUtils.parseIntOrDefault(map.get("friend_cnt"), 0);
		record.timestamp = StringUtils.parseLongOrDefault(map.get("add_time"), 0L);
		record.errorCode = StringUtils.parseIntOrDefault(map
				.get("confirm_count"), 0);
		record.stateFlags = StringUtils.parseIntOrDefault(map.get("flag"), 0);
		record.callState = StringUtils.parseIntOrDefault(map
				.get("user_type"), 0);
	}

	public boolean getInvitedContactsFlag() {
		// Deletes every address row, then reloads the cache when not in a transaction. Returns
		// true only if at least one row was removed.
		boolean deleted = db.delete("address", null, null) > 0 ? true : false;
		if(!inTransaction) ContactCache.getInstance().reload();
		return deleted;
	}

	public void deleteAddressByContactId(int contactId) {
		// Reinitializes the whole cache rather than one group, since the group's rows are gone.
		db.delete("address", "contact_id=" + contactId, null);
		if(!inTransaction) ContactCache.getInstance().initialize();
	}

	public void setFlagBit(int contactId, int bit) {
		// Math.pow gives the bit mask, for example bit 0 gives 1 and bit 1 gives 2. SQLite column
		// names ignore case, so FLAG and flag are the same column.
		int flag = (int) Math.pow(2, bit);
		Log.d(logTag, "flag ? " + flag);
		String rawQuery = "update address set FLAG = flag | " + flag
				+ " where CONTACT_ID = " + contactId + ";";
		db.execSQL(rawQuery);
	}

	public void clearFlagBit(int contactId, int bit) {
		int flag = (int) Math.pow(2, bit);
		Log.d(logTag, "flag ? " + flag);
		// -1 minus the mask is its bitwise complement. For bit 1 that is -3 (…11111101), so the
		// AND clears only that bit.
		String rawQuery = "update address set FLAG = flag & (-1 -" + flag
				+ ") where CONTACT_ID = " + contactId + ";";
		db.execSQL(rawQuery);
	}

	/**
	 * Always sets bit 0 of the contact's flag column; the thread's groupId is used as the
	 * contact_id.
	 */
	public void markContactFlag(ChatThread thread, String flag) {
		if (thread != null) {
			setFlagBit(thread.groupId, 0);
			if(!inTransaction) refreshAddressesByContactId(thread.groupId);
		}
	}

	public void clearContactFlag(ChatThread thread, String flag) {
		if (thread != null) {
			clearFlagBit(thread.groupId, 0);
			if(!inTransaction) refreshAddressesByContactId(thread.groupId);
		}
	}

	public List<String> getInvitedContacts() {
		// Selects rows with bit 1 of flag set, the bit setFlagBit sets for bit=1; DISTINCT
		// collapses repeated numbers.
		String rawQuery = "select DISTINCT contact from address where flag&2!=0";
		Cursor cursor = db.rawQuery(rawQuery, null);
		List<String> contacts = new ArrayList<String>();
		while (cursor.moveToNext()) {
			String contact = cursor.getString(cursor.getColumnIndex("contact"));
			contacts.add(contact);
		}
		cursor.close();
		return contacts;
	}

	public void insertFreeCall(String stdnum, String network, int call_type,
			long duration, String time) {
		String s_type = null;
		// Only incoming and outgoing calls get a tag ("r" or "s"). Any other call type is stored
		// with a NULL call_type, which the two sum methods leave out of their per-direction
		// totals.
		if (call_type == CallLog.Calls.INCOMING_TYPE) {
			s_type = "r";
		} else if (call_type == CallLog.Calls.OUTGOING_TYPE) {
			s_type = "s";
		}
		ContentValues values = new ContentValues();
		values.put("stdnum", stdnum);
		values.put("network", network);
		values.put("call_type", s_type);
		values.put("duration", duration);
		values.put("time", time);
		db.insert("freecall", null, values);
	}

	/**
	 * Returns [received total, sent total] of durations with time inside the inclusive range. The
	 * untyped running sum is only logged.
	 */
	public ArrayList<Integer> sumFreeCallDurations(long start, long end) {
		int sumrx = 0;
		int sumtx = 0;
		int sum = 0;
		ArrayList<Integer> sums = new ArrayList<Integer>();

		Cursor cursor = db
				.rawQuery(
						"select duration,call_type from freecall where time between "
								+ start + " and " + end, null);
		while (cursor.moveToNext()) {
			Log.d(logTag, "cursor.movetonext");
			sum += cursor.getInt(cursor.getColumnIndex("duration"));
			if ("s".equals(cursor.getString(cursor.getColumnIndex("call_type")))) {
				sumtx += cursor.getInt(cursor.getColumnIndex("duration"));
			} else if ("r".equals(cursor.getString(cursor
					.getColumnIndex("call_type")))) {
				sumrx += cursor.getInt(cursor.getColumnIndex("duration"));

			}
		}
		cursor.close();
		Log.d(logTag, "receive : " + sumrx + " send : " + sumtx + " sum : "
				+ sum);
		sums.add(sumrx);
		sums.add(sumtx);
		return sums;
	}

	/**
	 * Same scan as sumFreeCallDurations, but counts calls instead of adding durations. For
	 * example, two "s" rows and one "r" row give [1, 2].
	 */
	public ArrayList<Integer> countFreeCalls(long start, long end) {
		int sumrx = 0;
		int sumtx = 0;
		int sum = 0;
		ArrayList<Integer> sums = new ArrayList<Integer>();

		Cursor cursor = db
				.rawQuery(
						"select duration,call_type from freecall where time between "
								+ start + " and " + end, null);
		while (cursor.moveToNext()) {
			sum += cursor.getInt(cursor.getColumnIndex("duration"));
			if ("s".equals(cursor.getString(cursor.getColumnIndex("call_type")))) {
				sumtx++;
			} else if ("r".equals(cursor.getString(cursor
					.getColumnIndex("call_type")))) {
				sumrx++;
			}
		}
		cursor.close();
		Log.d(logTag, "receive : " + sumrx + " send : " + sumtx + " sum : "
				+ sum);
		sums.add(sumrx);
		sums.add(sumtx);
		return sums;
	}

	/**
	 * Turns NULL, empty and the text "null" into 0. This matters because incrementConfirmCount
	 * skips rows whose confirm_count is NULL.
	 */
	public void resetNullCounters() {
		ContentValues values1 = new ContentValues();
		values1.put("friend_cnt", "0");
		db.update(
				"address",
				values1,
				"friend_cnt is null or friend_cnt = '' or friend_cnt = 'null'",
				null);

		ContentValues values2 = new ContentValues();
		values2.put("confirm_count", "0");
		db.update(
				"address",
				values2,
				"confirm_count is null or confirm_count = '' or confirm_count = 'null'",
				null);
	}

	/**
	 * Order matters: rows with a registration id are first marked "1", and only the rows still
	 * missing a value are set to "0". Swapping the two updates would mark every missing row "0".
	 */
	public void updateBridgeUsage() {
		ContentValues values = new ContentValues();
		ContentValues values2 = new ContentValues();

		values2.put("is_using_bridge", "1");
		db.update(
				"address",
				values2,
				"(IS_USING_BRIDGE is null or IS_USING_BRIDGE = '' or IS_USING_BRIDGE = 'null') and GCM_REG_ID is not null and GCM_REG_ID != ''",
				null);

		values.put("is_using_bridge", "0");
		db.update(
				"address",
				values,
				"IS_USING_BRIDGE is null or IS_USING_BRIDGE = '' or IS_USING_BRIDGE = 'null'",
				null);
	}

	public void updateImages(String clientId, String isUsing,
			String contactimage, String vibration) {
		String whereClause = String.format("%s=?", "client_id"); // id와 매칭을 합니다.
		ContentValues values = new ContentValues();
		// Empty strings are stored in place of null, so these columns are cleared rather than set
		// to NULL.
		values.put("image", StringUtils.nullToEmpty(contactimage));
		values.put("image_icon", StringUtils.nullToEmpty(vibration));

		// The client id is bound as a query argument instead of being joined into the SQL.
		String[] whereArgs = { clientId };

		db.update("address", values, whereClause, whereArgs);
	}

	/**
	 * Creates the schema for version 12 on a fresh install, and carries older schemas forward
	 * through a chain of table renames and copies.
	 */
	private class DbOpenHelper extends SQLiteOpenHelper {
		public DbOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(logTag, "onCreate");
			// These four tables must match the state onUpgrade reaches after its last step; a
			// change to one needs the same change in the other.
			String createQuery = "create table address(_id integer primary key autoincrement, contact_id integer, raw_contact_id integer, contact text not null, standard_number text not null, name text not null, bridge_name text, nickname text, type integer, user_type integer default 0, telecom text, image text, image_icon text, gcm_reg_id text, is_using_bridge text, favorite integer, invite_sms text, normal_call_invite text, friend_cnt integer, add_time text, confirm_count integer, flag integer, os_type text, client_id text, version text )";
			db.execSQL(createQuery);

			createQuery = "create table traffic(_id integer primary key autoincrement, rx integer, tx integer, rxd integer, txd integer, time integer, network text, datause text )";
			db.execSQL(createQuery);

			createQuery = "create table freecall(_id integer primary key autoincrement, stdnum text, network text, call_type text, duration integer, time text )";
			db.execSQL(createQuery);

			createQuery = "create table call_log(call_log_id integer primary key autoincrement, call_type text, name text )";
			db.execSQL(createQuery);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(logTag, "onUpgrade");
			// The old address table is always moved aside first, so each step can build a fresh
			// address table from address_oldver.
			db.execSQL("DROP TABLE IF EXISTS " + "address" + "_oldver");
			db.execSQL("alter table " + "address" + " rename to "
					+ "address" + "_oldver");
			// Each rename is inside a try, so a table that does not exist at that version stops
			// the remaining renames, and the exception is only printed.
			if (oldVersion == 8) {
				try {
					db.execSQL("alter table " + "traffic"
							+ " rename to " + "traffic" + "_oldver");
					db.execSQL("alter table " + "freecall"
							+ " rename to " + "freecall" + "_oldver");
					db.execSQL("alter table " + "call_log"
							+ " rename to " + "call_log" + "_oldver");
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				try {
					db.execSQL("DROP TABLE IF EXISTS " + "traffic" + "_oldver");
					db.execSQL("alter table " + "traffic"
							+ " rename to " + "traffic" + "_oldver");
					db.execSQL("DROP TABLE IF EXISTS " + "freecall" + "_oldver");
					db.execSQL("alter table " + "freecall"
							+ " rename to " + "freecall" + "_oldver");
					db.execSQL("DROP TABLE IF EXISTS " + "call_log" + "_oldver");
					db.execSQL("alter table " + "call_log"
							+ " rename to " + "call_log" + "_oldver");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Copies into the older layout and blanks any name equal to the literal below, then
			// moves the result back to address_oldver for the next step.
			if (oldVersion <= 2) {
				String createQuery = "create table address(_id integer primary key autoincrement, name text not null, contact text not null unique, image text, image_icon text, gcm_reg_id text, bridge_name text, is_friend text, is_using_bridge text, add_time text, confirm_count integer, invite_sms text )";
				db.execSQL(createQuery);
				db.execSQL("insert into "
						+ "address"
						+ "(name,contact,image,image_icon,gcm_reg_id,bridge_name,is_friend,add_time,confirm_count,invite_sms) "
						+ "select case when name = '알 수 없음' then '' else name end name,contact,image,image_icon,gcm_reg_id,bridge_name,is_friend,add_time,confirm_count,invite_sms from "
						+ "address" + "_oldver");
				db.execSQL("DROP TABLE IF EXISTS " + "address" + "_oldver");
				db.execSQL("alter table " + "address" + " rename to "
						+ "address" + "_oldver");
			}

			if (oldVersion <= 3) {
				String createQuery = "create table address(_id integer primary key autoincrement, name text not null, contact text not null unique, image text, image_icon text, gcm_reg_id text, bridge_name text, is_friend text, is_using_bridge text, friend_cnt integer, add_time text, confirm_count integer, invite_sms text )";
				db.execSQL(createQuery);
				// friend_cnt is new in this layout and starts at 0 for every copied row.
				db.execSQL("insert into "
						+ "address"
						+ "(name,contact,image,image_icon,gcm_reg_id,bridge_name,is_friend,friend_cnt,add_time,confirm_count,invite_sms) "
						+ "select name,contact,image,image_icon,gcm_reg_id,bridge_name,is_friend,0,add_time,confirm_count,invite_sms from "
						+ "address" + "_oldver");
				db.execSQL("DROP TABLE IF EXISTS " + "address" + "_oldver");
				db.execSQL("alter table " + "address" + " rename to "
						+ "address" + "_oldver");
			}

			if (oldVersion <= 4) {
				String createQuery = "create table address(_id integer primary key autoincrement, contact_id integer, raw_contact_id integer, contact text not null, standard_number text not null, name text not null, bridge_name text, nickname text, type integer, telecom text, image text, image_icon text, gcm_reg_id text, is_using_bridge text, favorite integer, invite_sms text, friend_cnt integer, add_time text, confirm_count integer, flag integer )";
				db.execSQL(createQuery);

				String[] projection = new String[] {Contacts._ID,
						Phone.CONTACT_ID, Phone.RAW_CONTACT_ID,
						Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE };
				// Rebuilds address from the phone's contacts rather than copying the old rows,
				// giving one record per phone number data row.
				List<HashMap<String, String>> contactsList = ContactUtils
						.cursorToMaps(application.getContentResolver().query(
								Phone.CONTENT_URI, projection, null, null,
								null));

				List<CallRecord> contacts = new ArrayList<CallRecord>();
				Map<String, ArrayList<CallRecord>> contacts_map = new HashMap<String, ArrayList<CallRecord>>();

				for (int i = 0; i < contactsList.size(); i++) {
					Map<String, String> map = contactsList.get(i);
					String _id = map.get(Contacts._ID);
					String contact_id = map.get(Phone.CONTACT_ID);
					String raw_contact_id = map.get(Phone.RAW_CONTACT_ID);
					String displayName = map.get(Phone.DISPLAY_NAME);
					String contact = map.get(Phone.NUMBER);
					contact = PhoneNumberUtils.stripSeparators(contact);
					
					String standardNumber = map.get(Phone.NUMBER);
					standardNumber = PhoneNumberTools.normalizeForUser(standardNumber);
					String type = map.get(Phone.TYPE);

					CallRecord record = new CallRecord(Integer
							.parseInt(_id), Integer
							.parseInt(contact_id), Integer
							.parseInt(raw_contact_id), contact,
							standardNumber, displayName, Integer
									.parseInt(type));

					// Records are grouped by a normalized form of the number, so several contacts
					// that share one number end up under the same key.
					String number_key = TelephonyAudioHelper.normalizePhoneNumber(map.get(Phone.NUMBER));
					ArrayList<CallRecord> contactList = contacts_map.get(number_key);
					if (contactList == null) {
						contactList = new ArrayList<CallRecord>();
						contacts_map.put(number_key, contactList);
					}
					contactList.add(record);
				}

				// carry the bridge data of the old rows over to the matching phone contacts
				Cursor cursor = db.query("address" + "_oldver", null, null, null, null, null, null);
				while (cursor.moveToNext()) {
					// An old row is matched only when its stored contact text equals a key
					// exactly; for every match, the row's bridge fields are copied onto each
					// record under that key.
					ArrayList<CallRecord> callRecords = contacts_map.get(cursor.getString(cursor.getColumnIndex("contact")));
					if (callRecords != null) {
						for(CallRecord record : callRecords) {
								record.displayName = cursor.getString(cursor.getColumnIndex("bridge_name"));
								record.ringtone = cursor.getString(cursor.getColumnIndex("image"));
								record.vibration = cursor.getString(cursor.getColumnIndex("image_icon"));
								record.memo = cursor.getString(cursor.getColumnIndex("gcm_reg_id"));
								record.retries = cursor.getInt(cursor.getColumnIndex("friend_cnt"));
								record.timestamp = cursor.getLong(cursor.getColumnIndex("add_time"));
								record.errorCode = cursor.getInt(cursor.getColumnIndex("confirm_count"));
								record.sipUri = cursor.getString(cursor.getColumnIndex("invite_sms"));
						}
					}
				}
				cursor.close();
				
				int seq = 0;
				Iterator it = contacts_map.values().iterator();
				while (it.hasNext()) {
					for(CallRecord record : (ArrayList<CallRecord>) it.next())
					{
						// contact, standard_number and name are NOT NULL in the new table, so
						// records missing any of them are skipped instead of failing the insert.
						if (record.number == null || record.normalizedNumber == null || record.personName == null)
							continue;
						ContentValues values = new ContentValues();
						// Keeps the phone data row's _id as the address _id, so the ids follow the
						// contacts provider rather than a new sequence.
						values.put("_id", record.accountId);
						values.put("contact_id", record.userId);
						values.put("raw_contact_id", record.serverId);
						values.put("contact", record.number);
						values.put("standard_number", record.normalizedNumber);
						values.put("name", record.personName);
						values.put("bridge_name", record.displayName);
						values.put("type", record.type);
						values.put("telecom", record.createdDate);
						values.put("image", record.ringtone);
						values.put("image_icon", record.vibration);
						values.put("gcm_reg_id", record.memo);
						values.put("favorite", record.count);
						values.put("invite_sms", record.sipUri);
						values.put("friend_cnt", record.retries);
						values.put("add_time", record.timestamp);
						values.put("confirm_count", record.errorCode);
						values.put("flag", record.stateFlags);
						db.insert("address", null, values);
						
						seq++;
					}
				}
				Log.d(logTag, "upgrade complete, rows : " + seq);
				db.execSQL("DROP TABLE IF EXISTS " + "address" + "_oldver");
				db.execSQL("alter table " + "address" + " rename to "
						+ "address" + "_oldver");
			}
			if (oldVersion <= 5) {
				String createQuery = "create table address(_id integer primary key autoincrement, contact_id integer, raw_contact_id integer, contact text not null, standard_number text not null, name text not null, bridge_name text, nickname text, type integer, telecom text, image text, image_icon text, gcm_reg_id text, is_using_bridge text, favorite integer, invite_sms text, friend_cnt integer, add_time text, confirm_count integer, flag integer )";
				db.execSQL(createQuery);
				createQuery = "create table delete_list(contact text, score text )";
				db.execSQL(createQuery);

				// The same explicit column list on both sides of the copy keeps the values lined
				// up by position. Columns not in the list stay NULL.
				String comma = TextUtils.join(",", new String[] {"_id",
						"contact_id", "raw_contact_id", "contact",
						"standard_number", "name", "bridge_name", "nickname",
						"type", "telecom", "image", "image_icon",
						"gcm_reg_id", "is_using_bridge", "favorite",
						"invite_sms", "friend_cnt", "add_time",
						"confirm_count", "flag" });

				db.execSQL("insert into address(" + comma + ") select " + comma
						+ " from address" + "_oldver");
				db.execSQL("DROP TABLE IF EXISTS " + "address" + "_oldver");
				db.execSQL("alter table " + "address" + " rename to "
						+ "address" + "_oldver");

				db.execSQL("DROP TABLE IF EXISTS "	+ "delete_list" + "_oldver");
				db.execSQL("alter table " + "delete_list"
						+ " rename to " + "delete_list" + "_oldver");
			}
			if (oldVersion <= 6) {
				// Version 6 changes only the side tables, so address is renamed back unchanged
				// before traffic and freecall are created.
				db.execSQL("alter table " + "address" + "_oldver"
						+ " rename to " + "address");
				// delete_list is dropped here under its plain name, which exists when starting
				// from version 6; the copy renamed in the version 5 step is dropped at the end.
				db.execSQL("DROP TABLE IF EXISTS "	+ "delete_list");

				String createQuery = "create table freecall(_id integer primary key autoincrement, stdnum text, network text, call_type text, duration integer, time text )";
				db.execSQL(createQuery);

				createQuery = "create table traffic(_id integer primary key autoincrement, rx integer, tx integer, rxd integer, txd integer, time integer, network text, datause text )";
				db.execSQL(createQuery);

				db.execSQL("DROP TABLE IF EXISTS "+ "address" + "_oldver");
				db.execSQL("alter table " + "address" + " rename to "
						+ "address" + "_oldver");
				db.execSQL("DROP TABLE IF EXISTS "+ "traffic" + "_oldver");
				db.execSQL("alter table " + "traffic" + " rename to "
						+ "traffic" + "_oldver");
				db.execSQL("DROP TABLE IF EXISTS "+ "freecall" + "_oldver");
				db.execSQL("alter table " + "freecall" + " rename to "
						+ "freecall" + "_oldver");
			}
			if (oldVersion <= 7) {
				String createQuery = "create table address(_id integer primary key autoincrement, contact_id integer, raw_contact_id integer, contact text not null, standard_number text not null, name text not null, bridge_name text, nickname text, type integer, telecom text, image text, image_icon text, gcm_reg_id text, is_using_bridge text, favorite integer, invite_sms text, normal_call_invite text, friend_cnt integer, add_time text, confirm_count integer, flag integer )";
				db.execSQL(createQuery);

				String comma = TextUtils.join(",", new String[] {"_id",
						"contact_id", "raw_contact_id", "contact",
						"standard_number", "name", "bridge_name", "nickname",
						"type", "telecom", "image", "image_icon",
						"gcm_reg_id", "is_using_bridge", "favorite",
						"invite_sms", "friend_cnt", "add_time", 
						"confirm_count", "flag" });
				// normal_call_invite is new and left NULL; the traffic and freecall tables are
				// only passed through by renaming them back and then aside again.
				db.execSQL("insert into address(" + comma + ") select " + comma
						+ " from address" + "_oldver");

				db.execSQL("alter table " + "traffic"+ "_oldver" + " rename to " + "traffic");
				db.execSQL("alter table " + "freecall"+ "_oldver" + " rename to " + "freecall");

				db.execSQL("DROP TABLE IF EXISTS "+ "address" + "_oldver");
				db.execSQL("alter table " + "address" + " rename to "
						+ "address" + "_oldver");
				db.execSQL("DROP TABLE IF EXISTS "+ "traffic" + "_oldver");
				db.execSQL("alter table " + "traffic" + " rename to "
						+ "traffic" + "_oldver");
				db.execSQL("DROP TABLE IF EXISTS "+ "freecall" + "_oldver");
				db.execSQL("alter table " + "freecall" + " rename to "
						+ "freecall" + "_oldver");
			}
			// No schema change at version 8: the three tables are renamed back and then aside
			// again, so the next step finds them in the expected place.
			if (oldVersion <= 8) {
				db.execSQL("alter table " + "address" + "_oldver"
						+ " rename to " + "address");
				db.execSQL("alter table " + "traffic" + "_oldver"
						+ " rename to " + "traffic");
				db.execSQL("alter table " + "freecall" + "_oldver"
						+ " rename to " + "freecall");

				db.execSQL("DROP TABLE IF EXISTS "+ "address" + "_oldver");
				db.execSQL("alter table " + "address" + " rename to "
						+ "address" + "_oldver");
				db.execSQL("DROP TABLE IF EXISTS "+ "traffic" + "_oldver");
				db.execSQL("alter table " + "traffic" + " rename to "
						+ "traffic" + "_oldver");
				db.execSQL("DROP TABLE IF EXISTS "+ "freecall" + "_oldver");
				db.execSQL("alter table " + "freecall" + " rename to "
						+ "freecall" + "_oldver");
			}
			if (oldVersion <= 9) {
				db.execSQL("alter table " + "address" + "_oldver"
						+ " rename to " + "address");
				db.execSQL("alter table " + "traffic" + "_oldver"
						+ " rename to " + "traffic");
				db.execSQL("alter table " + "freecall" + "_oldver"
						+ " rename to " + "freecall");

				// call_log first appears in this step and is moved aside with the others.
				String createQuery = "create table call_log(call_log_id integer primary key autoincrement, call_type text, name text )";
				db.execSQL(createQuery);

				db.execSQL("DROP TABLE IF EXISTS "+ "address" + "_oldver");
				db.execSQL("alter table " + "address" + " rename to "
						+ "address" + "_oldver");
				db.execSQL("DROP TABLE IF EXISTS "+ "traffic" + "_oldver");
				db.execSQL("alter table " + "traffic" + " rename to "
						+ "traffic" + "_oldver");
				db.execSQL("DROP TABLE IF EXISTS "+ "freecall" + "_oldver");
				db.execSQL("alter table " + "freecall" + " rename to "
						+ "freecall" + "_oldver");
				db.execSQL("DROP TABLE IF EXISTS "+ "call_log" + "_oldver");
				db.execSQL("alter table " + "call_log" + " rename to "
						+ "call_log" + "_oldver");
			}
			if (oldVersion <= 10) {
				String createQuery = "create table address(_id integer primary key autoincrement, contact_id integer, raw_contact_id integer, contact text not null, standard_number text not null, name text not null, bridge_name text, nickname text, type integer, telecom text, image text, image_icon text, gcm_reg_id text, is_using_bridge text, favorite integer, invite_sms text, normal_call_invite text, friend_cnt integer, add_time text, confirm_count integer, flag integer, os_type text, client_id text, version text )";
				db.execSQL(createQuery);

				String comma = TextUtils
						.join(",",
								new String[] {
										"_id",
										"contact_id",
										"raw_contact_id",
										"contact",
										"standard_number",
										"name",
										"bridge_name",
										"nickname",
										"type",
										"telecom",
										"image",
										"image_icon",
										"gcm_reg_id",
										"is_using_bridge",
										"favorite",
										"invite_sms",
										"friend_cnt",
										"add_time",
										"confirm_count",
										"flag",
										"normal_call_invite"
								});
				// normal_call_invite is added at the end of the list; only its position on both
				// sides of the copy must match. os_type, client_id and version start as NULL.
				db.execSQL("insert into address(" + comma + ") select " + comma
						+ " from address" + "_oldver");

				db.execSQL("alter table " + "traffic"+ "_oldver" + " rename to " + "traffic");
				db.execSQL("alter table " + "freecall"+ "_oldver" + " rename to " + "freecall");
				db.execSQL("alter table " + "call_log"+ "_oldver" + " rename to " + "call_log");

				db.execSQL("DROP TABLE IF EXISTS "+ "address" + "_oldver");
				db.execSQL("alter table " + "address" + " rename to "
						+ "address" + "_oldver");
				db.execSQL("DROP TABLE IF EXISTS "+ "traffic" + "_oldver");
				db.execSQL("alter table " + "traffic" + " rename to "
						+ "traffic" + "_oldver");
				db.execSQL("DROP TABLE IF EXISTS "+ "freecall" + "_oldver");
				db.execSQL("alter table " + "freecall" + " rename to "
						+ "freecall" + "_oldver");
				db.execSQL("DROP TABLE IF EXISTS "+ "call_log" + "_oldver");
				db.execSQL("alter table " + "call_log" + " rename to "
						+ "call_log" + "_oldver");
			}
			if (oldVersion <= 11) {
				String oldVer = "_oldver";
				
				// Same layout as onCreate; user_type is left out of the copy, so every migrated
				// row gets its default of 0.
				String createQuery = "create table address(_id integer primary key autoincrement, contact_id integer, raw_contact_id integer, contact text not null, standard_number text not null, name text not null, bridge_name text, nickname text, type integer, user_type integer default 0, telecom text, image text, image_icon text, gcm_reg_id text, is_using_bridge text, favorite integer, invite_sms text, normal_call_invite text, friend_cnt integer, add_time text, confirm_count integer, flag integer, os_type text, client_id text, version text )";
				db.execSQL(createQuery);

				String comma = TextUtils
						.join(",",	new String[] {
							"_id", "contact_id", "raw_contact_id", "contact", "standard_number", "name",
							"bridge_name", "nickname", "type",
							"telecom", "image", "image_icon", "gcm_reg_id", "is_using_bridge", "favorite",
							"invite_sms", "friend_cnt", "add_time", "confirm_count", "flag",
							"normal_call_invite", "os_type", "version", "client_id"
						});
				db.execSQL("insert into address(" + comma + ") select " + comma
						+ " from " + "address" + oldVer);

				// This last step renames the side tables back without moving them aside again,
				// which leaves the final names in place.
				db.execSQL("alter table " + "traffic"+ oldVer + " rename to " + "traffic");
				db.execSQL("alter table " + "freecall"+ oldVer + " rename to " + "freecall");
				db.execSQL("alter table " + "call_log"+ oldVer + " rename to " + "call_log");
			}
			
			String oldVer = "_oldver";
			// Removes every leftover _oldver table, including any left behind when a rename in the
			// opening try failed.
			db.execSQL("DROP TABLE IF EXISTS "+ "address" + oldVer);
			db.execSQL("DROP TABLE IF EXISTS delete_list" + oldVer);
			db.execSQL("DROP TABLE IF EXISTS traffic" + oldVer);
			db.execSQL("DROP TABLE IF EXISTS freecall" + oldVer);
			db.execSQL("DROP TABLE IF EXISTS call_log" + oldVer);
			Log.d(logTag, "onUpgrade end");
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(logTag, "onDowngrade");
		}

	}
}
