/*
 * Shows a recording dialog with the elapsed time while a call is recorded, so the user can keep or
 * drop the recording. It listens for the recorder service's stop and time broadcasts: a stop
 * closes the activity, and each time tick replaces the shown text. Accept and Discard send the
 * matching action to CallRecorder through startService. Cancelling only closes the dialog and
 * leaves the recording running.
 */
package com.qualcomm.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class CallRecordDialog extends Activity implements
		DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

	private TextView timeView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// showDialog builds the dialog through onCreateDialog before the receiver is registered
		// below, so timeView is already set when the first time broadcast arrives.
		showDialog(0);

		IntentFilter filter = new IntentFilter();
		filter.addAction(CallRecorder.ACTION_RECORD_STOP);
		filter.addAction(CallRecorder.ACTION_RECORD_TIME_CHANGED);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The dialog does not linger once hidden; the service opens it again through
		// notifyRecordDialog when needed.
		finish();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (CallRecorder.ACTION_RECORD_STOP.equals(intent.getAction())) {
				finish();
			} else if (CallRecorder.ACTION_RECORD_TIME_CHANGED
					.equals(intent.getAction())) {
				timeView.setText(intent
						.getStringExtra(Intent.EXTRA_TEXT));
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		View view = LayoutInflater.from(this)
				.inflate(R.layout.recorder_view, null);
		timeView = view.findViewById(R.id.time);
		// Seeds the text with the elapsed time sent by the service, so it is right before the next
		// one-second tick.
		timeView.setText(getIntent()
				.getStringExtra(Intent.EXTRA_TEXT));
		return new AlertDialog.Builder(this)
				.setTitle(R.string.title_record).setIcon(
						R.drawable.call_recorder).setView(view)
				.setNegativeButton(R.string.discard, this)
				.setOnCancelListener(this).setPositiveButton(R.string.accept,
						this).create();
	}
	
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(this,CallRecorder.class);
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			intent.setAction(CallRecorder.ACTION_DISCARD);
			startService(intent);
		} else if (which == DialogInterface.BUTTON_POSITIVE) {
			intent.setAction(CallRecorder.ACTION_ACCEPT);
			startService(intent);
		}
		// Any button closes the activity, including one other than the two checked above.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
	}
}
