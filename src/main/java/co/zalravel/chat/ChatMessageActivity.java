/*
 * Collects one line of text and sends it into either the random chat or a pcall, then closes
 * itself. The optional "call_type" extra picks the target: null means random chat and "pcall"
 * means the current pcall. The send button first shows the text locally. If the "init_chat"
 * preference is false, it then opens a channel carrying that text; otherwise it sends the text
 * through ChatManager. Tapping the background or receiving a MarkerKappa bus event also closes the
 * screen. The bus registration in onCreate is paired with the unregistration in onDestroy.
 */
package co.zalravel.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.MarkerKappa;
import co.zalravel.pcall.InPcallFragment;
import co.zalravel.pcall.PcallState;
import co.zalravel.tool.SpUtils;

public class ChatMessageActivity extends Activity {

  private static String TAG = ChatMessageActivity.class.getSimpleName();

  private View backgroundView;
  private TextView sendButton;
  private EditText messageInput;
  private String callType;
  private String messageText;
  private boolean isPcall;

  /**
   * A "pcall" value routes messages to the pcall. Any other non-null value skips both the local
   * display and the channel creation, leaving only the ChatManager send path.
   */
  public static Intent createIntent(Context context, String callType) {
    final Intent intent = createIntent(context);
    intent.putExtra("call_type", callType);
    return intent;
  }

  public static Intent createIntent(Context context) {
    final Intent intent = new Intent(context, ChatMessageActivity.class);
    // Needed so the screen can be started from a non-Activity Context such as the application
    // context.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_chat_message);

    // Registered before any view exists so that a MarkerKappa event can close the screen at any
    // point until onDestroy unregisters it.
    BusHelper.register(this);

    if (getIntent() != null) {
      callType = getIntent().getStringExtra("call_type");

      // Putting the constant first lets a missing extra (null) fall through without a
      // NullPointerException.
      if ("pcall".equals(callType)) {
        isPcall = true;
        Log.d(TAG, "PCALL");
      }
    }

    initViews();
  }

  private void initViews() {
    backgroundView = findViewById(R.id.background_view);
    sendButton = (TextView) findViewById(R.id.btn_send);
    messageInput = (EditText) findViewById(R.id.etxt_message);

    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sendMessage();
      }
    });

    backgroundView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    BusHelper.unregister(this);
  }

  /**
   * The text is not checked, so an empty string is sent like any other message.
   */
  private void sendMessage() {
    messageText = messageInput.getText().toString();

    if (callType == null) {
      ChatCallScreen.getInstance().showTip1(messageText);
    } else {
      if (isPcall) {
        InPcallFragment.getInstance().showMyMessage(messageText);
      }
    }

    // Without an initialized chat, a channel is created with this first message
    if (!SpUtils.getBoolean2("init_chat")) {
      if (callType == null) {
        ChatManager.getInstance().createChannel(ChatMessageActivity.this, RandomChatManager.getInstance().getClientId(), "random", messageText);
      } else {
        if (isPcall) {
          Log.d(TAG, "isPcall create message channel");

          ChatManager.getInstance().createChannel(ChatMessageActivity.this, PcallState.getInstance().getCallCode(), callType, messageText);
        }
      }

      // Both branches finish, so each tap of send closes the screen after exactly one message.
      finish();
    } else {
      ChatManager.getInstance().sendMessage(messageText);
      finish();
    }
  }

  @com.squareup.otto.Subscribe
  public void onFindNextEvent(MarkerKappa event) {
    finish();
  }
}
