package co.zalravel.pcall;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.PcallEndEvent;
import co.zalravel.chat.ChatUtils;

/**
 * The host's ringing screen in PcallActivity (screen 2): a guest is calling the user's open
 * channel. Answering accepts the Linphone call, and PcallActivity moves to the in-call screen
 * once the streams run. Declining ends the call and the channel the same way as leaving
 * PcallActivity with the back key. A single static instance is reused from call to call.
 */
public class IncomingPcallFragment extends Fragment {

    private static IncomingPcallFragment instance;

    private View answerButton;
    private View declineButton;
    /**
     * Set by the first answer or decline so that a second tap does nothing; reset clears it.
     */
    private boolean handled = false;

    /**
     * Created lazily; the activity adds this same object every time.
     */
    public static IncomingPcallFragment getInstance() {
        if (instance == null) {
            instance = new IncomingPcallFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_incoming_pcall, container, false);
        bindViews(v);
        return v;
    }

    private void bindViews(View v) {
        PcallState state = PcallState.getInstance();

        TextView guestName = (TextView) v.findViewById(R.id.incoming_pcall_name);
        guestName.setText(state.getCallTitle());

        TextView channelTitle = (TextView) v.findViewById(R.id.incoming_pcall_channel_title);
        channelTitle.setText(state.getMyChannelTitle());

        TextView rubyText = (TextView) v.findViewById(R.id.incoming_pcall_ruby);
        if (state.getMyChannelRuby() > 0) {
            rubyText.setText(PcallHelper.formatCallCost(getActivity(), state.getMyChannelRuby()));
            rubyText.setVisibility(View.VISIBLE);
        } else {
            rubyText.setVisibility(View.GONE);
        }

        answerButton = v.findViewById(R.id.incoming_pcall_answer);
        answerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                answer();
            }
        });
        declineButton = v.findViewById(R.id.incoming_pcall_decline);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decline();
            }
        });
        reset();
    }

    private void answer() {
        if (handled || getActivity() == null) {
            return;
        }
        handled = true;
        answerButton.setEnabled(false);
        declineButton.setEnabled(false);
        PcallHelper.logPcall("\nIncomingPcallFragment. answer");
        ChatUtils.answerCall(getActivity());
    }

    private void decline() {
        if (handled || getActivity() == null) {
            return;
        }
        handled = true;
        answerButton.setEnabled(false);
        declineButton.setEnabled(false);
        PcallHelper.logPcall("\nIncomingPcallFragment. decline");

        // Set before finish so that PcallActivity.onDestroy shows no end notice of its own.
        PcallState.getInstance().setEndHandled(true);
        if (CallStateMachine.getInstance().isIdle()) {
            PcallHelper.updateDeclinedUsers();
        }
        PcallHelper.endPcall("Declined on IncomingPcallFragment");
        if (CallStateMachine.getInstance().isIdle()) {
            PcallHelper.endChannel(true, "IncomingPcallFragment decline");
            BusHelper.postOnMainThread(new PcallEndEvent());
        }
        getActivity().finish();
    }

    /**
     * Makes the screen ready for the next incoming call. Safe to call before the view exists.
     */
    public void reset() {
        handled = false;
        if (answerButton != null) {
            answerButton.setEnabled(true);
        }
        if (declineButton != null) {
            declineButton.setEnabled(true);
        }
    }
}
