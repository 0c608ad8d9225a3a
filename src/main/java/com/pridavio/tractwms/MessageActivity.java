/*
 * Shows a list of stored messages, newest first, and one selected message with a reply box, and it
 * records reads and replies. An intent that names a message shows it with a sound and vibration
 * alert; any other intent falls back to the earliest message requiring action, and tapping a list
 * row shows that row's message. showMessage sets up the reply field and the shared fields mCode
 * and mMessageId. messageReplyButton reads them to check a reply, and okToLeave reads them to
 * block leaving until a needed reply is given. A receipt upload follows reading a message that
 * needs no reply, and follows each accepted reply.
 */
package com.pridavio.tractwms;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

public class MessageActivity extends CommonMenuActivity {
	private static final String LOG_TAG = "MessageActivity";
	private EditText mReplyText;
	/**
	 * Id of the message currently shown; okToLeave and messageReplyButton look it up again so they
	 * see its stored reply state.
	 */
	private String mMessageId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_message);

		// Hidden until showMessage fills it, so when no message is found only the list appears.
		findViewById(R.id.message_container).setVisibility(View.GONE);
		TextView message_body = findViewById(R.id.message_body);
		message_body.setMovementMethod(new ScrollingMovementMethod());
		mReplyText = findViewById(R.id.message_reply_text);
		// The launch intent takes the same path as later intents, so a message id passed at launch
		// is alerted and shown the same way.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Message message = null;

		if (intent != null && intent.hasExtra(WappieMessagingService.EXTRA_MESSAGE_ID)) {
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			Uri alarmSound = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			// Falls back to the ringtone when no notification sound is set; with neither, or with a
			// sound that cannot be played, only the vibration runs.
			if (alarmSound == null) {
				alarmSound = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			}
			Ringtone ringtone = (alarmSound == null) ? null
					: RingtoneManager.getRingtone(getApplicationContext(), alarmSound);
			if (ringtone != null)
				ringtone.play();

			v.vibrate(500);

			message = Message.get(intent.getStringExtra(WappieMessagingService.EXTRA_MESSAGE_ID));
		} else {
			// With no message id, the earliest message still needing action is shown; if none is
			// found the detail area keeps its current state.
			message = Message.earliestRequiringAction();
		}
		if (message != null)
			showMessage(message);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Every column of every message, newest sent first, handed to the list adapter.
		Cursor cursor = DB.sharedInstance.getReadableDatabase().query(
				"messages", null, null, null, null, null, "sent DESC");

		getListView().setAdapter(new MessageCursorAdapter(this, cursor));
	}

	@Override
	public void onStop() {
		super.onStop();
		// Closes the cursor that onStart opened; onStart opens a new one on return.
		((ResourceCursorAdapter) getListView().getAdapter()).changeCursor(null);
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the shown message still lacks a required reply.
		if (!okToLeave())
			return;

		super.onBackPressed();
	}

	/**
	 * Returns false and shows a toast when the message currently shown has not been replied to as
	 * it requires, otherwise true. Both back presses and list taps consult it.
	 */
	boolean okToLeave() {
		Message message = Message.get(mMessageId);
		if (message != null && !message.repliedIfNeeded()) {
			Toast.makeText(this, R.string.message_reply_required,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private ListView getListView() {
		return findViewById(R.id.message_list);
	}

	/**
	 * Binds each messages row to the item layout and makes the row clickable;
	 * FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch its cursor for content changes.
	 */
	private class MessageCursorAdapter extends ResourceCursorAdapter implements
			View.OnClickListener {
		private MessageActivity messageActivity;

		MessageCursorAdapter(MessageActivity messageActivity, Cursor cursor) {
			super(messageActivity, R.layout.messages_item, cursor,
					FLAG_REGISTER_CONTENT_OBSERVER);
			this.messageActivity = messageActivity;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// A Message is built from the current row and kept as the view's tag, so a click can
			// show it without another query.
			Message message = new Message(cursor);
			TextView sent = view.findViewById(R.id.messageitem_sent);
			sent.setText(message.sent(context));
			TextView title = view.findViewById(R.id.messageitem_title);
			title.setText(Html.fromHtml(Utils.ifnull(message.title, "")));
			view.setTag(message);
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// A tap on another row is refused while the current message still needs a reply.
			if (!messageActivity.okToLeave())
				return;
			Message message = (Message) view.getTag();
			showMessage(message);
		}
	}

	/**
	 * Acknowledgement code the user must type for the shown message; null when none is pending,
	 * and then messageReplyButton accepts any input for ack and code messages.
	 */
	private String mCode = null;

	/**
	 * Fills the detail views and sets up the reply field by response type. An unreplied "ack" or
	 * "code" message asks for a numeric code, and an unreplied "reply" asks for text; both
	 * highlight the field in yellow. Other or null types, and replied messages, get the optional
	 * prompt on white. The method then remembers the id, marks the message read, and uploads a
	 * receipt at once unless a reply is pending.
	 */
	private void showMessage(Message message) {
		TextView sent = findViewById(R.id.message_sent);
		sent.setText(message.sent(this));
		TextView title = findViewById(R.id.message_title);
		if (message.title == null || message.title.isEmpty()) {
			title.setVisibility(View.GONE);
		} else {
			title.setVisibility(View.VISIBLE);
			title.setText(Html.fromHtml(message.title));
		}

		// acknowledgement codes are typed as numbers
		boolean numeric = false;

		String hint = null;

		boolean highlight = false;
		String button_text = getResources().getString(R.string.upload);
		mCode = null;

		switch (Utils.ifnull(message.response_type, "none")) {
		case "ack":
		case "code":
			if (message.replied == 0) {
				// The current time in milliseconds modulo 100 gives 0 to 99 with no leading zero:
				// a clock ending in 42 gives "42", and one ending in 07 gives "7".
				mCode = "" + (System.currentTimeMillis() % 100);
				hint = "Enter '" + mCode + "' here to acknowledge";
				button_text = getResources().getString(R.string.ok);
				highlight = true;
				numeric = true;
			} else
				button_text = getResources().getString(R.string.upload);
			break;
		case "reply":
			if (message.replied == 0) {
				hint = "Enter required reply here";
				highlight = true;
			} else
				button_text = getResources().getString(R.string.upload);
			break;
		default:
			break;
		}
		// When no case above set a hint, the optional-response prompt string is used.
		mReplyText
				.setHint(hint == null ? this
						.getString(R.string.message_response_prompt_optional)
						: hint);
		mReplyText.setBackgroundColor(highlight ? Color.YELLOW : Color.WHITE);
		mReplyText
				.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER
						: InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
								| InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);

		mMessageId = message.id;

		Button replyButton = findViewById(R.id.message_reply_button);
		replyButton.setText(button_text);

		TextView reply = findViewById(R.id.message_reply_text);
		// Clears any text typed for the previous message.
		reply.setText(null);

		TextView message_body = findViewById(R.id.message_body);
		message_body.setText(Html.fromHtml(message.body));
		findViewById(R.id.message_container).setVisibility(View.VISIBLE);

		message.setRead();

		if (!highlight) // no reply pending
			uploadReceipt();
	}

	private void uploadReceipt() {
		DownloadJSON.get().postJSON(this, "upload", null,
				"Sending Receipt", "Sending Receipt", null, null);
	}

	/**
	 * Checks the typed text against the shown message's response type. If it is accepted, the
	 * reply is stored, a receipt is uploaded, and the detail and keyboard are hidden; a rejected
	 * entry is cleared so the user can retry.
	 */
	public void messageReplyButton(View view) {
		String reply = mReplyText.getText().toString();
		Message message = Message.get(mMessageId);
		if (message != null) {
			boolean okay = true;
			switch (Utils.ifnull(message.response_type, "none")) {
			case "ack":
			case "code":
				// The input must equal mCode exactly: for code "42", "42" passes but "042" fails.
				// The typed text is never stored for these types, since reply becomes null.
				if (mCode != null && !mCode.equals(reply))
					okay = false;
				reply = null;
				break;
			case "reply":
				// An unreplied reply message needs at least two characters, so "ok" passes and "k"
				// is cleared; once replied is positive, any text, even empty, is accepted.
				if (message.replied <= 0 && reply.length() < 2)
					okay = false;
				break;
			default:
				break;
			}
			if (okay) {
				message.setReply(reply);
				uploadReceipt();
				findViewById(R.id.message_container).setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mReplyText.getWindowToken(), 0);
			} else
				mReplyText.setText("");
		}
	}
}
