/*
 * Runs two kinds of background sync, each as an AsyncTask held in a static field; starting one
 * cancels the previous task of the same kind and runs a new one. The server sync requests the
 * message list from VoiceMessageApi and queues each non-null row through VoiceNotifier. The
 * database sync walks every stored message and, by its state, re-uploads it, confirms it as read,
 * or re-announces it for download. Neither task returns a result, and their post-execute steps
 * only call the base AsyncTask method.
 */
package co.zalravel.voice;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import co.zalravel.api.BaseApi2;
import co.zalravel.api.VoiceMessageApi;
import co.zalravel.app.BridgeApplication;
import co.zalravel.data.model.Common;
import co.zalravel.data.model.VoiceMessageList;
import co.zalravel.database.VoiceMessageDatabase;

public class VoiceSync
{
	public static final String TAG = VoiceSync.class.getSimpleName();

	private static ServerSyncTask serverTask;
	private static DbSyncTask dbTask;

	/**
	 * An AsyncTask runs only once, so a new one is built each call; cancel(true) asks the old one
	 * to stop, interrupting its thread if it is running.
	 */
	public static void syncServer() {
		Log.d(TAG, "Voice Sync Server");
		if (serverTask == null) {
			serverTask = new ServerSyncTask();
		} else {
			serverTask.cancel(true);
			serverTask = new ServerSyncTask();
		}
		serverTask.execute();
	}
	
	/**
	 * The context is kept by the task and used for the database and notifier calls.
	 */
	public static void syncDatabase(Context context) {
		Log.d(TAG, "Voice Sync DB");
		if (dbTask == null) {
			dbTask = new DbSyncTask(context);
		} else {
			dbTask.cancel(true);
			dbTask = new DbSyncTask(context);
		}
		dbTask.execute();
	}
	
	private static class ServerSyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			Void result = null;
			result = fetchMessages(params);
			return result;
		}

		@Override
		protected void onPostExecute(Void result) {
			finishFetch(result);
		}

		/**
		 * Only issues the request and returns null; rows are handled in the listener when the
		 * response arrives.
		 */
		protected Void fetchMessages(Void... params) {
			VoiceMessageApi.getInstance().getMessageList(new BaseApi2.ErrorListener<VoiceMessageList>() {
				@Override
				public void onResponse(VoiceMessageList dataSet) {
					if (dataSet == null || dataSet == null)
						return;
					// A response without rows queues nothing.
					if (dataSet.rows == null)
						return;

					VoiceMessageList.Message voiceMessage;
					for (int i = 0; i < dataSet.rows.size(); i++) {
						voiceMessage = dataSet.rows.get(i);
						if(voiceMessage != null) {
							Log.d(TAG, "from: " + voiceMessage.from);
							Log.d(TAG, "message_id: " + voiceMessage.message_id);
							Log.d(TAG, "filehash: " + voiceMessage.filehash);
							Log.d(TAG, "filename: " + voiceMessage.filename);
							Log.d(TAG, "time: " + voiceMessage.time);
							// Each row is passed on with the application context.
							VoiceNotifier.queueVoice(BridgeApplication.getInstance(), voiceMessage.from, voiceMessage.message_id,
									voiceMessage.filehash, voiceMessage.filename, voiceMessage.time, voiceMessage.duration,
									voiceMessage.from_name, voiceMessage.from_image, voiceMessage.from_image_icon);
						}
					}
				}

				@Override
				public void onError(int errorCode, String errorMessage) {
					// Errors are only logged; nothing is retried here.
					Log.d(TAG, "onErrorResponse code: " + errorCode);
				}
			});

			return null;
		}

		protected void finishFetch(Void result) {
			super.onPostExecute(result);
		}
	}
	
	private static class DbSyncTask extends AsyncTask<Void, Void, Void>
	{
		private Context context;
		public DbSyncTask(Context context)
		{
			this.context = context;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			Void result = null;
			result = syncRecords(params);
			return result;
		}

		@Override
		protected void onPostExecute(Void result) {
			finishSync(result);
		}
		
		/**
		 * Reads all stored messages through one cursor, closed after the loop.
		 */
		protected Void syncRecords(Void... params) {
			VoiceMessageDatabase messageDatabase = VoiceMessageManager.getInstance(context).getDatabase();
			Cursor messageCursor = messageDatabase.getAllMessages();

			while (messageCursor.moveToNext()) {

				int flag = messageCursor.getInt(messageCursor.getColumnIndex("flag"));
				// Rows for which isFlagSet(flag, 1) holds are skipped whatever their state.
				if(VoiceMessageDatabase.isFlagSet(flag, 1) == true)
					continue;

				int state = messageCursor.getInt(messageCursor.getColumnIndex("state"));
				String messageId = messageCursor.getString(messageCursor.getColumnIndex("message_id"));
				
				// States not listed here, including 3 and 5, are left alone.
				switch (state) {
				// States 1 and 2 (logged as SEND_UPLOAD) pass the row's phone number, file name,
				// path, total_time and _id to VoiceNotifier.uploadVoice.
				case 1:
				case 2:
					Log.d(TAG, "SEND_UPLOAD");
					String filename = messageCursor.getString(messageCursor.getColumnIndex("file_name"));
					String phoneNum = messageCursor.getString(messageCursor.getColumnIndex("phone_num"));
					String filePath = messageCursor.getString(messageCursor.getColumnIndex("file_path"));
					String dbId = messageCursor.getString(messageCursor.getColumnIndex("_id"));
					int duration = messageCursor.getInt(messageCursor.getColumnIndex("total_time"));
					VoiceNotifier.uploadVoice(context, phoneNum, filename, filePath, duration, dbId);
					break;

				case 4:
					Log.d(TAG, "SEND_READ");
					// Rows with a null or "0" message_id send no confirmation.
					if(messageId != null && !messageId.equals("0")) {
						final String fMessageId = messageId;
						VoiceMessageApi.getInstance().confirmRead(messageId, new BaseApi2.ResponseListener<Common>() {
							@Override
							public void onResponse(Common response) {
								// Only response code 20000 moves the row to state 5, which the
								// switch ignores on later runs; other codes leave it at 4 for the
								// next sync.
								if (response.code == 20000) {
									VoiceMessageManager.getInstance(context).updateState(fMessageId, 5);
								}
							}
						});
					}
					break;

				// States 102 and 103 (logged as RECV_DOWNLOAD) re-run notifyVoice with the stored
				// id, file name, hash and sender.
				case 102:
				case 103:
					Log.d(TAG, "[RECV_DOWNLOAD]");
					String fileName = messageCursor.getString(messageCursor.getColumnIndex("file_name"));
					String fileHash = messageCursor.getString(messageCursor.getColumnIndex("file_hash"));
					String fromPhoneNum = messageCursor.getString(messageCursor.getColumnIndex("phone_num"));

					VoiceNotifier.notifyVoice(context, messageId, fileName, fileHash, fromPhoneNum);
					break;

				// State 105 is only logged.
				case 105:
					Log.d(TAG, "RECV_READ");
					break;
				}
			}

			messageCursor.close();

			return null;
		}

		protected void finishSync(Void result)
		{
			super.onPostExecute(result);
		}
	}

	/**
	 * All members are static; instances carry no state.
	 */
	public VoiceSync()
	{
		
	}
}
