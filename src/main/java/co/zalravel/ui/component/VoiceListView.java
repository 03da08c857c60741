package co.zalravel.ui.component;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import co.zalravel.R;
import co.zalravel.tool.ApiClient;
import co.zalravel.voice.VoiceMessageManager;

/**
 * List of voice chat rooms, one VoiceItemView per room in the order of the manager's room ids.
 * Rows report the room key (the phone number) to the listener: a tap, a second tap within the
 * double-tap timeout, a long press, or a tap on the record button.
 */
public class VoiceListView extends ListView {

    public interface OnVoiceItemListener {
        void onItemClick(String number);

        void onItemDoubleClick(String number);

        void onItemLongClick(String number);

        void onVoiceClick(String number);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private VoiceMessageManager dataWrapper;
    private OnVoiceItemListener listener;
    private VoiceRoomAdapter adapter;
    /**
     * Key of a tap that waits for the double-tap timeout; null when none waits.
     */
    private String pendingClickKey;

    private final Runnable singleClickRunnable = new Runnable() {
        @Override
        public void run() {
            String key = pendingClickKey;
            pendingClickKey = null;
            if (key != null && listener != null) {
                listener.onItemClick(key);
            }
        }
    };

    private final OnClickListener rowClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            String key = (String) view.getTag();
            if (key == null) {
                return;
            }
            if (key.equals(pendingClickKey)) {
                handler.removeCallbacks(singleClickRunnable);
                pendingClickKey = null;
                if (listener != null) {
                    listener.onItemDoubleClick(key);
                }
            } else {
                // A waiting tap on another row is delivered at once before this one waits.
                if (pendingClickKey != null) {
                    handler.removeCallbacks(singleClickRunnable);
                    singleClickRunnable.run();
                }
                pendingClickKey = key;
                handler.postDelayed(singleClickRunnable, ViewConfiguration.getDoubleTapTimeout());
            }
        }
    };

    private final OnClickListener recordClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            String key = (String) view.getTag();
            if (key != null && listener != null) {
                listener.onVoiceClick(key);
            }
        }
    };

    private final OnLongClickListener rowLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            String key = (String) view.getTag();
            if (key != null && listener != null) {
                listener.onItemLongClick(key);
            }
            return true;
        }
    };

    public VoiceListView(Context context) {
        super(context);
        initView();
    }

    public VoiceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        adapter = new VoiceRoomAdapter();
        setAdapter(adapter);
    }

    public void setOnItemClickListener(OnVoiceItemListener listener) {
        this.listener = listener;
    }

    public void setDataWrapper(VoiceMessageManager dataWrapper) {
        this.dataWrapper = dataWrapper;
        adapter.notifyDataSetChanged();
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Moves the progress of the visible row for this room only; other rows are not rebound.
     */
    public void updateProgress(String number, int position, int duration) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof VoiceItemView && number != null && number.equals(child.getTag())) {
                ((VoiceItemView) child).setProgress(duration, position);
            }
        }
    }

    public void scrollToTop() {
        setSelection(0);
    }

    private class VoiceRoomAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dataWrapper != null ? dataWrapper.getRoomCount() : 0;
        }

        @Override
        public Object getItem(int position) {
            return dataWrapper.getRoomAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VoiceItemView itemView;
            if (convertView instanceof VoiceItemView) {
                itemView = (VoiceItemView) convertView;
            } else {
                itemView = new VoiceItemView(getContext());
                itemView.setOnClickListeners(rowClickListener, recordClickListener);
                itemView.setOnLongClickListener(rowLongClickListener);
            }

            String key = dataWrapper.roomIds.get(position);
            VoiceMessageManager.ChatRoom room = dataWrapper.getRoom(key);
            itemView.setTag(key);

            itemView.setName(room.name);
            ApiClient.loadUrlImage(room.profileImage, itemView.getProfileImageView(), 4,
                    R.drawable.ic_profile_list_n, R.drawable.ic_profile_list_n);
            itemView.setCountAndTime(VoiceMessageManager.getCountText(getContext(), room.getMessageCount()), room.getTotalTime());
            itemView.setState(VoiceMessageManager.getStatusText(getContext(), room.getStatus()));
            itemView.setDate(room.getFormattedDate());
            itemView.setResend(room.hasPendingSend);

            // A message that is playing is not selectable and shows the stop icon. A stored pause
            // position keeps the progress where playback stopped.
            boolean hasPosition = room.updatePausedFlag();
            itemView.setPlayEnabled(room.getMessageCount() > 0);
            itemView.setPause(!room.isSelectable());
            itemView.setProgress(room.getTotalTime(), hasPosition ? room.getPauseTime() : 0);
            return itemView;
        }
    }
}
