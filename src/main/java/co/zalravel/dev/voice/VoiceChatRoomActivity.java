/*
 * Shows a voice-message conversation between the registered phone and one other number, fetching
 * pages of messages from a server and letting the user play each clip. onCreate builds the list
 * and requests the first page. Scrolling to the top requests the next page, offset by the current
 * row count, and loadMessages prepends each parsed page to the shared messages list. ChatAdapter
 * draws each row as a sent or a received message and wires its play and stop buttons to one static
 * MediaPlayer. The playing flag and the last play/stop button pair track which row is sounding,
 * and onStop releases that player if a clip is still marked as playing.
 */
package co.zalravel.dev.voice;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.data.CallRecord;
import co.zalravel.data.ContactCache;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.widget.BridgeNetworkImageView;

import com.android.volley.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceChatRoomActivity extends Activity {
    public static final String TAG = VoiceChatRoomActivity.class.getSimpleName();

    ListView listView;
    /**
     * Backing list shared with the adapter. Each loaded page is reversed and inserted ahead of the
     * rows already held, so earlier pages end up nearer the bottom.
     */
    ArrayList<ChatMessage> messages;
    ChatAdapter adapter;

    /**
     * The other party's number from the "from" intent extra, sent as the from parameter of every
     * page request.
     */
    String fromPhone;

    LayoutInflater inflater;
    /**
     * Static, so every row and every instance of this activity share one player; each play click
     * replaces it with a new instance.
     */
    static MediaPlayer mediaPlayer;
    /**
     * Formatted once in onCreate and fixed for the activity's life; rows whose formatted date
     * equals it show only a time of day.
     */
    String today;
    /**
     * Set true right after a play click creates and prepares a player, and cleared by stop,
     * completion or onStop.
     */
    boolean playing;

    /**
     * Time in milliseconds when loadMessages last sent a request; drives the 500 ms throttle.
     */
    long lastLoadTime;
    /**
     * Buttons of the row most recently started, so the next play click can switch that row back to
     * showing play.
     */
    Button lastPlayButton;
    Button lastStopButton;

    int messageOffset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_voice_chat);

        fromPhone = getIntent().getStringExtra("from");
        listView = (ListView) findViewById(R.id.list_voice_chat_list);

        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        messages = new ArrayList<ChatMessage>();

        Date date = new Date(System.currentTimeMillis());
        today = AppUtils.formatDate(date);
        Log.d(TAG, "today ? " + today);

        // The adapter wraps messages itself, so rows added to that list appear once
        // notifyDataSetChanged is called.
        adapter = new ChatAdapter(this,R.layout.row_voice_chatting,messages);

        // First page: offset "0", with the registered phone as recipient.
        Map<String, String> params = new HashMap<String, String>();
        params.put("from", fromPhone);
        params.put("to", SpUtils.getString2("registered_phone"));
        params.put("index", "0");
        loadMessages(params);

        listView.setAdapter(adapter);

        // onScroll fires when the list is laid out as well as on every scroll, so a list short
        // enough to show its top row keeps asking for older pages, limited by the throttle and the
        // stale-offset check.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(firstVisibleItem == 0  && messages.size() > 0) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("from", fromPhone);
                    params.put("to", SpUtils.getString2("registered_phone"));
                    // Offset equals the rows already held; for example, with 20 rows loaded the
                    // request carries index "20".
                    params.put("index", "" + adapter.getCount());
                    loadMessages(params);
                }
            }
        });

        // messages is filled only in the response callback, so if that has not run yet this passes
        // -1.
        listView.setSelection(messages.size()-1);

    }

    /**
     * Posts params to the chat-content endpoint and prepends the returned rows. A call within 500
     * ms of the previous request is dropped with no retry. A response is applied only if its
     * requested index still equals the current row count.
     */
    public void loadMessages(Map<String,String> params) {
        // Each parsed row goes to index 0, reversing server order; rows A, B, C become C, B, A.
        final   ArrayList<ChatMessage>parsedMessages = new ArrayList<>();
        // Captured as a string so it can be compared with "" + messages.size() when the response
        // arrives.
        final String requestedIndex = params.get("index");


        // throttle requests to at most one per 500 ms
        if(System.currentTimeMillis() - lastLoadTime > 500 ) {

            // Only a success listener is passed here, so nothing in this class reacts to a failed
            // request.
            ApiClient.postLog("https://voicemail.example/vm_chat_content/", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        Log.d(TAG, "onresponse");
                        // A page for an offset that no longer matches the rows held was already added.
                        if (requestedIndex != null && !requestedIndex.equals("" + messages.size())) {
                            return;
                        }
                        // Expects an object with a rows array. Each row needs from, to, filepath
                        // and a reg_dtm object holding a numeric $date. A missing key throws
                        // JSONException, which is printed and drops the whole page, because
                        // nothing reaches messages until the loop ends.
                        JSONObject jObj = new JSONObject(response);
                        JSONArray arr = (JSONArray) jObj.get("rows");

                        for(int i =0 ; i < arr.length(); i++) {
                            JSONObject chatObj = arr.getJSONObject(i);
                            String from =  chatObj.getString("from");
                            String to =  chatObj.getString("to");
                            String filepath = chatObj.getString("filepath");


                            JSONObject regObj = chatObj.getJSONObject("reg_dtm");
                            // Used later as milliseconds for new Date in getView.
                            long date = regObj.getLong("$date");

                            parsedMessages.add(0, new ChatMessage(from, to, filepath, date));

                            Log.d(TAG, "date " + date);
                        }

                        // Example: holding [D, E] with a page parsed as [B, C], messages becomes
                        // [B, C, D, E].
                        messages.addAll(0, parsedMessages);
                        adapter.notifyDataSetChanged();


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Stamped when the request is sent, not when its response arrives.
            lastLoadTime = System.currentTimeMillis();
        }

    }

    /**
     * One voice message: sender and recipient numbers, a clip location parsed as a Uri when
     * played, and the registration time in milliseconds.
     */
    public class ChatMessage {

        public ChatMessage(String sender, String recipient, String filePath,long timestamp ) {
            this.sender = sender;
            this.recipient = recipient;
            this.filePath = filePath;
            this.timestamp = timestamp;
        }
        public String sender;
        public String recipient;
        public String filePath;
        public long timestamp;
    }

    /**
     * Each row layout holds both a received and a sent variant; getView shows one and hides the
     * other according to the sender.
     */
    public class ChatAdapter extends ArrayAdapter<ChatMessage> {
        public ChatAdapter(Context context, int resource, List<ChatMessage> messages) {
            super(context, resource, messages);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Views are inflated and looked up only for new rows. Recycled rows reuse the
            // ViewHolder in their tag, so every visibility below is set again on each bind.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.row_voice_chatting, parent, false);
                holder.layout = (RelativeLayout)convertView.findViewById(R.id.chat_layout);

                holder.fromName = (TextView) convertView.findViewById(R.id.txt_from_name);
                holder.fromImage = (BridgeNetworkImageView) convertView.findViewById(R.id.img_from);
                holder.fromBridgeBadge = (ImageView) convertView.findViewById(R.id.img_from_isBridge);
                holder.fromDate = (TextView) convertView.findViewById(R.id.txt_from_date);

                holder.meName= (TextView) convertView.findViewById(R.id.txt_me_name);
                holder.meImage= (BridgeNetworkImageView) convertView.findViewById(R.id.img_me);
                holder.meBridgeBadge= (ImageView) convertView.findViewById(R.id.img_me_bridge);
                holder.meDate= (TextView) convertView.findViewById(R.id.txt_me_date);

                holder.fromPlayButton = (Button) convertView.findViewById(R.id.btn_from_play);
                holder.fromStopButton = (Button) convertView.findViewById(R.id.btn_from_stop);

                holder.toPlayButton = (Button) convertView.findViewById(R.id.btn_to_play);
                holder.toStopButton = (Button)convertView.findViewById(R.id.btn_to_stop);

                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            final ChatMessage item = getItem(position);

            String myPhone = SpUtils.getString2("registered_phone");
            // A row counts as sent when its sender equals the registered phone, the same value
            // read into myPhone; otherwise it is drawn as received.
            if(item.sender.equals(SpUtils.getString2("registered_phone"))) {
                // me
                holder.fromName.setVisibility(View.GONE);
                holder.fromImage.setVisibility(View.GONE);
                holder.fromBridgeBadge.setVisibility(View.GONE);
                holder.fromStopButton.setVisibility(View.GONE);
                holder.fromPlayButton.setVisibility(View.GONE);
                holder.fromDate.setVisibility(View.GONE);

                holder.toPlayButton.setVisibility(View.VISIBLE);
                holder.toStopButton.setVisibility(View.GONE);

                holder.meDate.setVisibility(View.VISIBLE);
                holder.meImage.setVisibility(View.VISIBLE);
                holder.meBridgeBadge.setVisibility(View.VISIBLE);
                holder.meName.setVisibility(View.VISIBLE);


                ApiClient.loadUserImage(myPhone, holder.meImage, 4);
                holder.meName.setText(SpUtils.getString2("user_name"));
                Date date = new Date(item.timestamp);
                String dateStr = AppUtils.formatDate(date);
                // Same-day messages show formatTime; any other day shows the formatted date,
                // compared as strings against today.
                if (dateStr.equals(today)) {
                    holder.meDate.setText(AppUtils.formatTime(date));
                } else {
                    holder.meDate.setText(dateStr);
                }
            } else {
                // The name and the image key for a received row come from the contact cache entry
                // found for the sender's number.
                CallRecord record = ContactCache.getInstance().findContactByNumber(item.sender);
                holder.fromName.setVisibility(View.VISIBLE);
                holder.fromName.setText(record.getDisplayTitle());
                holder.fromImage.setVisibility(View.VISIBLE);
                holder.fromBridgeBadge.setVisibility(View.VISIBLE);
                holder.fromDate.setVisibility(View.VISIBLE);
                holder.fromPlayButton.setVisibility(View.VISIBLE);
                holder.fromStopButton.setVisibility(View.GONE);

                holder.meDate.setVisibility(View.GONE);
                holder.toPlayButton.setVisibility(View.GONE);
                holder.toStopButton.setVisibility(View.GONE);

                holder.meImage.setVisibility(View.GONE);
                holder.meName.setVisibility(View.GONE);
                holder.meBridgeBadge.setVisibility(View.GONE);



                // Keyed by the cached record's number rather than item.sender.
                ApiClient.loadUserImage(record.number, holder.fromImage, 4);
                Date date = new Date(item.timestamp);
                String dateStr = AppUtils.formatDate(date);
                if(dateStr.equals(today)) {
                    holder.fromDate.setText(AppUtils.formatTime(date));
                } else {
                    holder.fromDate.setText(dateStr);
                }

            }


            // Listeners are attached again on every bind, replacing those of any item this
            // recycled row showed before; each closure keeps this row's holder and item.
            holder.fromStopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Acts only while a clip is marked as playing: it pauses and releases the
                    // shared player and puts this row back to showing play. Clearing playing keeps
                    // later clicks from touching the released player.
                    if(playing && mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) mediaPlayer.pause();
                        holder.fromPlayButton.setVisibility(View.VISIBLE);
                        holder.fromStopButton.setVisibility(View.GONE);
                        playing = false;
                        mediaPlayer.release();
                    }
                }
            });

            // Same as the received-row stop, applied to the sent-row buttons.
            holder.toStopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(playing && mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) mediaPlayer.pause();
                        holder.toPlayButton.setVisibility(View.VISIBLE);
                        holder.toStopButton.setVisibility(View.GONE);
                        playing = false;
                        mediaPlayer.release();
                    }
                }
            });

            // Any clip still marked as playing is paused and released first. That block resets
            // this row's buttons, while the row that was sounding is reset through lastPlayButton
            // and lastStopButton.
            holder.fromPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri src = Uri.parse(item.filePath);

                    if(playing && mediaPlayer != null) {
                        holder.fromPlayButton.setVisibility(View.VISIBLE);
                        holder.fromStopButton.setVisibility(View.GONE);
                        if (mediaPlayer.isPlaying()) mediaPlayer.pause();
                        mediaPlayer.release();
                        playing = false;
                    }


                    // playing is set true only after a player has been assigned, and the block
                    // above clears it whenever a player exists, so this branch runs on every
                    // click.
                    if(!playing) {
                        if(lastPlayButton != null && lastStopButton != null) {
                            lastPlayButton.setVisibility(View.VISIBLE);
                            lastStopButton.setVisibility(View.GONE);
                        }
                        holder.fromPlayButton.setVisibility(View.GONE);
                        holder.fromStopButton.setVisibility(View.VISIBLE);

                        mediaPlayer = new MediaPlayer();

                        try {

                            // Anything thrown while setting the source or preparing is only
                            // printed; the lines after still run, so the row shows stop and
                            // playing is set.
                            mediaPlayer.setDataSource(VoiceChatRoomActivity.this, src);
                            // The clip is prepared in the background and starts once it is ready.
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    mp.start();
                                }
                            });
                            mediaPlayer.prepareAsync();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Recording this row's buttons lets the next play click on any row restore
                        // this one.
                        playing = true;
                        lastPlayButton = holder.fromPlayButton;
                        lastStopButton = holder.fromStopButton;
                    }

                    // Set outside the branch, on whatever player is current. On completion it
                    // returns this row to showing play and releases the player.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            Log.d(TAG, " CompletionListener stop!!");
                            holder.toPlayButton.setVisibility(View.GONE);
                            holder.toStopButton.setVisibility(View.GONE);

                            holder.fromPlayButton.setVisibility(View.VISIBLE);
                            holder.fromStopButton.setVisibility(View.GONE);
                            mediaPlayer.release();
                            playing = false;

                        }
                    });

                }
            });

            // Same flow as the received-row play click, but for the sent-row buttons.
            holder.toPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri src = Uri.parse(item.filePath);

                    if(playing && mediaPlayer != null) {
                        holder.toPlayButton.setVisibility(View.VISIBLE);
                        holder.toStopButton.setVisibility(View.GONE);
                        if (mediaPlayer.isPlaying()) mediaPlayer.pause();
                        mediaPlayer.release();
                        playing = false;
                    }


                    if(!playing) {
                        if(lastPlayButton != null && lastStopButton != null) {
                            lastPlayButton.setVisibility(View.VISIBLE);
                            lastStopButton.setVisibility(View.GONE);
                        }
                        holder.toPlayButton.setVisibility(View.GONE);
                        holder.toStopButton.setVisibility(View.VISIBLE);

                        mediaPlayer = new MediaPlayer();

                        try {

                            mediaPlayer.setDataSource(VoiceChatRoomActivity.this, src);
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    mp.start();
                                }
                            });
                            mediaPlayer.prepareAsync();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        playing = true;
                        lastPlayButton = holder.toPlayButton;
                        lastStopButton = holder.toStopButton;
                    }

                    // Mirrors the received-row completion, restoring this sent row's play button
                    // and releasing the player.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            holder.toPlayButton.setVisibility(View.VISIBLE);
                            holder.toStopButton.setVisibility(View.GONE);

                            holder.fromPlayButton.setVisibility(View.GONE);
                            holder.fromStopButton.setVisibility(View.GONE);
                            mediaPlayer.release();
                            playing = false;
                        }
                    });
                }

            });



            return convertView;
        }

        /**
         * Keeps a row's looked-up views in its tag. The from fields belong to the received
         * variant; the me fields and the to buttons belong to the sent variant.
         */
        public class ViewHolder {
            RelativeLayout layout;
            // 받은 메시지
            TextView fromName;
            BridgeNetworkImageView fromImage;
            ImageView fromBridgeBadge;
            TextView fromDate;
            // 보낸 메시지
            TextView meName;
            BridgeNetworkImageView meImage;
            ImageView meBridgeBadge;
            TextView meDate;

            Button fromPlayButton;
            Button fromStopButton;
            Button toPlayButton;
            Button toStopButton;
        }

    }

    /**
     * Stops and releases the shared player when the activity leaves the screen, and clears playing
     * so the next play click builds a new player.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // When playing is true a player has been assigned, so mediaPlayer is non-null here.
        if(playing) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            playing = false;
        }
    }
}
