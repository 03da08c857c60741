/*
 * Keeps a process-wide, in-memory copy of the address rows in the bridge database. Rows are
 * grouped into threads by user id and indexed by phone number so callers can look them up.
 * Creating the cache starts a background load from the main thread. While that load runs, the
 * loading flag makes most lookups return null, false or an empty list. The background task clears
 * every collection, rebuilds them from a cursor, counts named threads and sorts threads by title.
 * Back on the main thread it posts a contacts-changed event, clears the flag and asks the recent
 * list, keypad and voice-message manager to refresh.
 */
package co.zalravel.data;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;

import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.ContactsChangedEvent;
import co.zalravel.chat.model.ChatMessage;
import co.zalravel.chat.model.ChatThread;
import co.zalravel.chat.model.MessageBlock;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.HangulUtil;
import co.zalravel.tool.PhoneNumberTools;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.ui.fragment.KeypadFragment;
import co.zalravel.ui.fragment.RecentFragment;
import co.zalravel.voice.VoiceMessageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ContactCache {
	public static final String TAG = ContactCache.class.getSimpleName();
	private static ContactCache instance = null;
	private static final BridgeApplication application = BridgeApplication.getInstance();

	/**
	 * Holds only the stripped number of the first row that created each thread, so a thread's
	 * other numbers are not keys here.
	 */
	private HashMap<String, ChatThread> groupsByNumber = null; // key => number
	/**
	 * Keyed by each row's number exactly as stored; when two rows share a number, the later row
	 * replaces the earlier.
	 */
	private HashMap<String, ChatMessage> contactsByNumber = null; // key => number

	/**
	 * Sorted by NameComparator once a load finishes, so every scan below returns the first match
	 * in display-title order.
	 */
	private List<ChatThread> groups = null;

	/**
	 * Number of threads whose primary message has a non-empty memo; it is zero until a load
	 * completes.
	 */
	private int namedCount;
	/**
	 * Set on the main thread before the task starts and cleared in onLoaded, so it spans the whole
	 * rebuild running on the background thread.
	 */
	private boolean loading;

	/**
	 * Synchronized so that two threads racing here cannot each build a cache and start two loads.
	 */
	public static synchronized ContactCache getInstance() {
		if (instance == null) {
			instance = new ContactCache();
		}

		return instance;
	}

	/**
	 * Each construction schedules a load, and that load starts only when the constructor runs on
	 * the main thread.
	 */
	public ContactCache() {
		super();

		loading = false;
		groupsByNumber = new HashMap<String, ChatThread>();
		groups = new ArrayList<ChatThread>();
		contactsByNumber = new HashMap<String, ChatMessage>();

		initialize();
	}

	public List<ChatThread> getGroups() {
		return groups;
	}

	/**
	 * Flattens every message of every block of every thread into a new list, which is empty while
	 * a load is running.
	 */
	public List<ChatMessage> getContacts() {
		List<ChatMessage> result = new ArrayList<ChatMessage>();
		if (groups == null || loading) {
			return result;
		}
		if (loading) {
			return null;
		}

		for (ChatThread g : groups) {
			for (MessageBlock b : g.blocks) {
				result.addAll(b.messages);
			}
		}

		return result;
	}

	/**
	 * Matches only an exact string on either the raw or the normalized number, without stripping
	 * separators, and only among threads whose primary message is special.
	 */
	public boolean hasContactNumber (String number) {
		List<ChatThread> activeGroups = getActiveGroups();
		if (loading) {
			return false;
		}
		for (ChatThread chatThread : activeGroups) {
			List<ChatMessage> messages = chatThread.allMessages();

			for (ChatMessage msg : messages) {
				if (msg.number.equals(number) || msg.normalizedNumber.equals(number)) {

					return true;
				}
			}
		}

		return false;
	}


	/**
	 * True when the thread found for this number is also the thread of some invited contact id.
	 * Each id is parsed with a default of 0 and compared against thread group ids.
	 */
	public boolean isBridgeGroupNumber (String number) {
		ChatThread group = findGroup(number);
		if (group == null) {
			return false;
		}

		if (loading) {
			return false;
		}


		BridgeDatabase bdb = BridgeDatabase.getInstance(application);

		for (String contact_id: bdb.getInvitedContacts()) {
			int intContactId = StringUtils.parseIntOrDefault(contact_id, 0);

			ChatThread c = findGroupById(intContactId);
			if (c != null) {
				if (group.equals(c)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Tries three keys in turn: the number as given, then its national format for the saved user
	 * country with separators stripped, then the given number with separators stripped. The map is
	 * keyed by stored numbers, so the stripped keys only match stored entries that have no
	 * separators.
	 */
	public ChatMessage findContact(String number) {
		if (loading) {
			return null;
		}

		ChatMessage contact = contactsByNumber.get(number);
		if (contact == null) {
			String key = PhoneNumberUtils.stripSeparators(
					PhoneNumberTools.formatWithLibrary(number, SpUtils.getString2("user_country"), com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.NATIONAL, "ContactManager 192")
			);
			contact = contactsByNumber.get(key);

			if (contact == null) {
				key = PhoneNumberUtils.stripSeparators(number);
				contact = contactsByNumber.get(key);

				if (contact == null) {
					contact = null;
				}
			}
		}
		return contact;
	}

	public ChatMessage findContactById(int id) {
		if (loading) {
			return null;
		}

		List<ChatMessage> friends = getContacts();
		for (ChatMessage chatMessage : friends) {
			if (chatMessage.accountId == id) {
				return chatMessage;
			}
		}
		return null;
	}

	/**
	 * A leading plus is dropped before matching, so "+821012345678" is looked up as
	 * "821012345678". The first thread whose findMessageByKey hits wins.
	 */
	public ChatMessage findContactByNumber(String number) {
		if (loading || number == null) {
			return null;
		}

		List<ChatThread> activeGroups = getGroups();
		if (number.startsWith("+")) {
			number = number.substring(1, number.length());
		}
		for (ChatThread g : activeGroups) {
			ChatMessage contact = g.findMessageByKey(number);
			if (contact != null) {
				return contact;
			}
		}
		return null;
	}

	/**
	 * Tries the stripped number first, then the stripped national format for the user country,
	 * matching how keys are stored during the load.
	 */
	public ChatThread findGroup(String number) {
		if (loading) {
			return null;
		}

		ChatThread group = groupsByNumber.get(PhoneNumberUtils.stripSeparators(number));
		if (group == null) {
			String formattedNumber = PhoneNumberUtils.stripSeparators(
					PhoneNumberTools.formatWithLibrary(number, SpUtils.getString2("user_country"), com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.NATIONAL, "ContactManager 266")
			);
			return groupsByNumber.get(formattedNumber);
		}

		return group;
	}

	/**
	 * Unlike findContactByName, this collects every thread with a tag match rather than the first
	 * message found.
	 */
	public List<ChatThread> findGroupsByName(String name) {
		if (loading || name == null) {
			return null;
		}

		List<ChatThread> result = new ArrayList<ChatThread>();
		List<ChatThread> chatThreads = getGroups();
		for (ChatThread g : chatThreads) {
			if (g.findMessageByTag(name) != null) {
				result.add(g);
			}
		}
		return result;
	}

	public ChatMessage findContactByName(String name) {
		if (loading || name == null) {
			return null;
		}

		List<ChatThread> groups = getGroups();
		for (ChatThread g : groups) {
			ChatMessage chatMessage = g.findMessageByTag(name);
			if (chatMessage != null) {
				return chatMessage;
			}
		}
		return null;
	}

	public ChatThread findGroupById(int id) {
		List<ChatThread> groups = getGroups();
		if (loading) {
			return null;
		}

		for (ChatThread g : groups) {
			if (g.groupId == id) {
				return g;
			}
		}

		return null;
	}

	/**
	 * Has no loading check because loadFromDatabase calls it while loading is true. The public
	 * version would return null there, and every row would then start a new thread.
	 */
	private ChatThread findGroupByIdInternal(int id) {
		List<ChatThread> groups = getGroups();
		for (ChatThread g : groups) {
			if (g.groupId == id) {
				return g;
			}
		}

		return null;
	}

	/**
	 * Favorite ids are matched against account ids, and each contact's user id then picks its
	 * thread. The contains check keeps a thread that several favorites share from appearing more
	 * than once.
	 */
	public ArrayList<ChatThread> getBridgeGroups() {
		ArrayList<ChatThread> bridgeGroups = new ArrayList<ChatThread>();
		BridgeDatabase bdb = BridgeDatabase.getInstance(application);
		int[] favoriteIds = bdb.getFavoriteIds();
		for (int i = 0; i < favoriteIds.length; i++) {
			ChatMessage contact = findContactById(favoriteIds[i]);
			if (contact != null) {
				ChatThread group = findGroupById(contact.userId);
				if (!bridgeGroups.contains(group)) {
					bridgeGroups.add(group);
				}
			}
		}
		return bridgeGroups;
	}

	public List<ChatThread> getActiveGroups() {
		List<ChatThread> activeGroups = new ArrayList<ChatThread>();
		if (loading) {
			return null;
		}

		// Null entries are skipped; a thread counts as active when its primary message is special.
		for (ChatThread g : groups) {
			if (g == null) {
				continue;
			}

			if (g.findPrimaryMessage().isSpecial()) {
				activeGroups.add(g);
			}
		}

		return activeGroups;
	}

	private void clearCache() {
		groupsByNumber.clear();
		contactsByNumber.clear();
		groups.clear();

		namedCount = 0;
	}

	/**
	 * Only empties the collections and the count; no new load is scheduled here.
	 */
	public void reload() {
		clearCache();
	}

	public int getNamedCount() {
		return namedCount;
	}

	public ChatThread createSelfGroup() {
		ChatMessage me = application.getMyProfile();
		return new ChatThread(me);
	}

	public List<ChatThread> getRecentGroups() {
		List<ChatThread> result = new ArrayList<ChatThread>();
		if (loading) {
			return null;
		}

		List<ChatThread> groups = getGroups();
		for (ChatThread g : groups) {
			if (!g.hasAnyVisibleMessage()) {
				continue;
			}

			List<ChatMessage> messages = g.allMessages();
			// A thread is added once, at the first message that is both not skipped by the
			// age-and-retry rule and has content. A message two minutes old with three retries is
			// skipped, while the same message with two retries is kept if it has content.
			for (ChatMessage m : messages) {
				if (m.timestamp + 60000 <= System.currentTimeMillis()
						&& m.retryCount > 2) { // Skip entries older than one minute that were retried more than twice.
					continue;
				}
				if (!m.hasContent()) {
					continue;
				}

				result.add(g);
				break;
			}
		}
		return result;
	}

	public List<ChatThread> getOnlineGroups() {
		List<ChatThread> result = new ArrayList<ChatThread>();
		if (loading) {
			return null;
		}

		List<ChatThread> groups = getGroups();
		for (ChatThread g : groups) {
			if (!g.hasAnyVisibleMessage()) {
				continue;
			}

			result.add(g);
		}
		return result;
	}

	public List<ChatThread> getGroupsForCountry(int country) {
		List<ChatThread> result = new ArrayList<ChatThread>();
		if (loading) {
			return null;
		}

		List<ChatThread> groups = getGroups();
		for (ChatThread g : groups) {
			if (!g.hasAnyVisibleMessage()) {
				continue;
			}

			// The country and the primary message's local and remote tags decide inclusion through
			// AppUtils.isFeatureSupported.
			if (AppUtils.isFeatureSupported(country, g.findPrimaryMessage().localTag, g.findPrimaryMessage().remoteTag)) {
				result.add(g);
			}
		}
		return result;
	}

	/**
	 * Returns null, not an empty list, for a null or empty input list. The search string must be
	 * non-null, since it is lowercased for every thread.
	 */
	public List<ChatThread> filterGroups(List<ChatThread> groups, String search) {
		if (groups == null || groups.size() == 0) {
			return null;
		}

		List<ChatThread> result = new ArrayList<ChatThread>();
		for (ChatThread g : groups) {
			if (HangulUtil.matchesChoseong(g.title.toLowerCase(), search.toLowerCase())) {
				result.add(g);
			} else {
				ChatMessage user = g.findPrimaryMessage();
				// This number test runs only when the title does not match the choseong search. It
				// also requires priority or sipUri to be "1".
				if (user.number.contains(search) && ("1".equals(user.priority) || "1".equals(user.sipUri))) {
					result.add(g);
				}
			}
		}
		return result;
	}

	public void initialize() {

		Context context = application;

		loadAsync(context);
	}

	protected void loadAsync(Context context) {
		// Calls from other threads return quietly, because the task is created and executed only
		// from the main thread.
		if (loading || Looper.myLooper() != Looper.getMainLooper()) {
			return;
		}

		// The flag is raised before execute, so a second call on the main thread cannot start
		// another task.
		loading = true;
		LoadTask task = new LoadTask();
		task.context = context;
		task.execute();
	}

	/**
	 * Runs on the background thread. If the database is unavailable it returns before clearing, so
	 * the previous contents stay.
	 */
	protected void loadFromDatabase(Context context) {
		BridgeDatabase db = BridgeDatabase.getInstance(context);
		if (db == null) {
			return;
		}

		clearCache();

		Cursor cursor = db.queryAddresses();
		while (cursor.moveToNext()) {
			ChatMessage contact = new ChatMessage(
					cursor.getInt(cursor.getColumnIndex("_id")),
					cursor.getInt(cursor.getColumnIndex("contact_id")),
					cursor.getInt(cursor.getColumnIndex("raw_contact_id")),
					cursor.getString(cursor.getColumnIndex("contact")),
					cursor.getString(cursor.getColumnIndex("standard_number")),
					cursor.getString(cursor.getColumnIndex("name")),
					cursor.getString(cursor.getColumnIndex("bridge_name")),
					cursor.getString(cursor.getColumnIndex("nickname")),
					cursor.getInt(cursor.getColumnIndex("type")),
					cursor.getString(cursor.getColumnIndex("telecom")),
					cursor.getString(cursor.getColumnIndex("image")),
					cursor.getString(cursor.getColumnIndex("image_icon")),
					cursor.getString(cursor.getColumnIndex("gcm_reg_id")),
					cursor.getString(cursor.getColumnIndex("is_using_bridge")),
					cursor.getInt(cursor.getColumnIndex("favorite")),
					cursor.getString(cursor.getColumnIndex("invite_sms")),
					cursor.getString(cursor.getColumnIndex("normal_call_invite")),
					cursor.getInt(cursor.getColumnIndex("friend_cnt")),
					cursor.getLong(cursor.getColumnIndex("add_time")),
					cursor.getInt(cursor.getColumnIndex("confirm_count")),
					cursor.getInt(cursor.getColumnIndex("flag")),
					false,
					cursor.getString(cursor.getColumnIndex("os_type")),
					cursor.getString(cursor.getColumnIndex("version")),
					cursor.getString(cursor.getColumnIndex("client_id")),
					cursor.getInt(cursor.getColumnIndex("user_type"))

			);

			String key = PhoneNumberUtils.stripSeparators(contact.number);
			// Rows with the same user id join one thread. For example, rows (user 7, server 3),
			// (7, 3) and (7, 4) give one thread with block 3 holding two messages and block 4
			// holding one.
			ChatThread group = findGroupByIdInternal(contact.userId);


			if (group == null) {
				ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
				messages.add(contact);

				MessageBlock block = new MessageBlock(contact.serverId, contact.personName, messages);
				ArrayList<MessageBlock> blocks = new ArrayList<MessageBlock>();
				blocks.add(block);

				group = new ChatThread(contact.userId, contact.personName, blocks);
				// Only the first row for a user id adds a number key, which is why later numbers
				// in that thread cannot be found with findGroup.
				groupsByNumber.put(key, group);
				groups.add(group);
			} else {
				MessageBlock block = group.findBlockById(contact.serverId);
				if (block == null) {
					block = new MessageBlock(contact.serverId, contact.personName, new ArrayList<ChatMessage>());
					group.blocks.add(block);
				}

				block.messages.add(contact);
			}

			contactsByNumber.put(contact.number, contact);

		}



		// Runs after all rows are read, so each thread is counted once by its final primary
		// message.
		for (ChatThread g : groups) {
			if (!StringUtils.isEmptyOrNull(g.findPrimaryMessage().memo)) {
				namedCount++;
			}
		}

		cursor.close();

		// Sorting last leaves groups in title order for the lookups that scan it.
		Collections.sort(groups, new NameComparator());
	}

	public boolean isLoading() {
		return loading;
	}

	// Orders names character by character, placing Hangul syllables before other characters.
	class NameComparator implements Comparator<ChatThread> {
		/**
		 * Characters whose code is at or above this value rank before every character below it.
		 * Within each side they follow normal code order.
		 */
		public final int hangulBase = 44032;

		NameComparator() {
			super();
		}

		@Override
		public int compare(ChatThread arg0, ChatThread arg1) {
			return compareGroups(arg0, arg1);
		}

		public int compareGroups(ChatThread g1, ChatThread g2) {
			return compareNames(g1.findPrimaryMessage().getDisplayTitle(), g2.findPrimaryMessage().getDisplayTitle());
		}

		/**
		 * Compares uppercased characters position by position. For example, "김" against "A" has
		 * the first character above hangulBase and the second below, so the result is -1 and "김"
		 * comes first. When one name is a prefix of the other, the shorter name sorts first.
		 */
		public int compareNames(String name1, String name2) {
			for (int i = 0; i < Math.min(name1.length(), name2.length()); i++) {
				char result1 = name1.toUpperCase().charAt(i);
				char result2 = name2.toUpperCase().charAt(i);

				if (result1 < result2) {
					if (result1 < hangulBase && result2 >= hangulBase) {
						return 1;
					} else {
						return -1;
					}
				} else if (result1 <= result2) {
					continue;
				} else {
					if (result2 >= hangulBase) {
						return 1;
					} else if (result1 < hangulBase) {
						return 1;
					} else {
						return -1;
					}
				}
			}

			if (name1.length() < name2.length()) {
				return -1;
			} else if (name1.length() > name2.length()) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Assigned by loadAsync before execute; doInBackground reads it to open the database.
		 */
		private Context context;

		@Override
		protected Void doInBackground(Void... params) {
			loadFromDatabase(context);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			onLoaded(result);
		}

		/**
		 * Runs on the main thread. The flag is cleared before the recent list, keypad and
		 * voice-message manager refresh, so their reads through this cache get data instead of the
		 * loading-time nulls.
		 */
		protected void onLoaded (Void result) {
			BusHelper.postOnMainThread(new ContactsChangedEvent());

			loading = false;

			RecentFragment.getInstance().updateDataList(application);
			KeypadFragment.getInstance().loadContacts(application);

			VoiceMessageManager.getInstance(application.getApplicationContext()).refresh();

		}
	}
}
