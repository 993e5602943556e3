/*
 * Records the voice-call audio stream to AMR files in a CallRecord folder on external storage and
 * reports its state. Clients bind and call startOrShowRecord, which either starts a MediaRecorder
 * or reopens CallRecordDialog; the dialog later sends ACCEPT or DISCARD back through startService.
 * A Handler drives a one-second timer whose broadcasts refresh an ongoing notification and the
 * dialog. The same Handler shows result toasts and saves the recording when a call state change
 * means recording is no longer allowed. A non-null mRecorder is the single recording flag, and
 * stop() must run before the file is deleted or reported.
 */
package com.qualcomm.recorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.internal.telephony.CallManager;
import com.android.internal.telephony.PhoneConstants;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CallRecorder extends Service {

	private static final int MESSAGE_RESULT_CODE = 2;

	private static final int MESSAGE_TIMER = 1;

	private static final int MESSAGE_PHONE_STATE_CHANGED = 3;

	static final String ACTION_ACCEPT = "com.qualcomm.action.ACCEPT_RECORD";

	static final String ACTION_DISCARD = "com.qualcomm.action.DISCARD_RECORD";

	static final String ACTION_RECORD_STOP = "com.qualcomm.action.RECORD_STOP";

	static final String ACTION_RECORD_TIME_CHANGED = "com.qualcomm.action.RECORD_TIME_CHANGED";

	private static final String ACTION_SHOW_TIMER = "com.qualcomm.action.RECORD_SHOW_TIMER";

	private static final String RECORD_FILE_DIRECTORY = Environment
			.getExternalStorageDirectory()
			+ File.separator + "CallRecord";

	private static final String RECORD_FILE_SUFFIX = ".amr";

	private static final String TAG = "CallRecorder";

	private static final int CODE_SUCCESS = 5;

	private static final int CODE_NOT_INCALL = 4;

	private static final int CODE_INTERNAL_ERROR = 3;

	private static final int CODE_IO_ERROR = 2;

	private static final int CODE_NO_SDCARD = 1;

	private static final String TIME_FORMAT = "%02d:%02d";

	/**
	 * Wall-clock time at which recording began; startTimer sets it, and it feeds the elapsed
	 * string and the notification timestamp.
	 */
	private long startTime;

	private NotificationManager notificationManager;

	private CallManager mCM = CallManager.getInstance();

	/**
	 * Output file of the current or last recording; it is kept after accept so the success toast
	 * can show its path, and delete clears it.
	 */
	private File mSampleFile = null;

	private MediaRecorder mRecorder;

	private String getTimerStr() {
		// Whole seconds elapsed: 125 s gives delta/60 = 2 and delta%60 = 5, formatted as "02:05".
		// Minutes are not capped, so 3725 s shows "62:05".
		long delta = (System.currentTimeMillis() - startTime) / 1000;
		return String.format(TIME_FORMAT, delta / 60, delta % 60);
	}

	@Override
	public void onCreate() {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_RECORD_STOP);
		filter.addAction(ACTION_RECORD_TIME_CHANGED);
		filter.addAction(ACTION_SHOW_TIMER);
		registerReceiver(recordStateReceiver, filter);

		// Call state changes arrive on recordHandler as MESSAGE_PHONE_STATE_CHANGED, where a
		// recording is saved once isEnabled(false) turns false.
		mCM.registerForPreciseCallStateChanged(recordHandler,
				MESSAGE_PHONE_STATE_CHANGED, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops any running recording first. The notification is also cancelled directly, because
		// the ACTION_RECORD_STOP broadcast from stop may not reach the receiver before it is
		// unregistered.
		stop();
		cancelNotification();
		unregisterReceiver(recordStateReceiver);
		mCM.unregisterForPreciseCallStateChanged(recordHandler);
	}

	private void createFileByDate() throws IOException {
		File directory = new File(RECORD_FILE_DIRECTORY);
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String fileName = formatter.format(calendar.getTime());
		File sampleFile = new File(directory, fileName + RECORD_FILE_SUFFIX);
		// Only a missing directory that mkdirs fails to create throws; an existing directory is
		// used as is.
		if (!sampleFile.getParentFile().exists()
				&& !sampleFile.getParentFile().mkdirs())
			throw new IOException("can not create directory:"
					+ sampleFile.getParent());
		int i = 1;
		// Avoids overwriting: if name.amr exists, it tries name(1).amr, then name(2).amr, and so
		// on until a free name is found.
		while (sampleFile.exists()) {
			sampleFile = new File(directory, fileName + "(" + i
					+ ")" + RECORD_FILE_SUFFIX);
			++i;
		}
		if (!sampleFile.createNewFile())
			throw new IOException("can not create sample file:"
					+ sampleFile.getPath());
		mSampleFile = sampleFile;
	}

	private void notifyTimer() {
		Intent intent = new Intent(ACTION_RECORD_TIME_CHANGED);
		intent.putExtra(Intent.EXTRA_TEXT, getTimerStr());
		sendBroadcast(intent);
	}

	private void notifyStop() {
		Intent intent = new Intent(ACTION_RECORD_STOP);
		sendBroadcast(intent);
	}

	private void notifyRecordDialog() {
		Intent intent = new Intent(this,CallRecordDialog.class);
		intent.putExtra(Intent.EXTRA_TEXT, getTimerStr());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void notifyNotification(String timerStr) {
		Intent intent = new Intent(ACTION_SHOW_TIMER);
		// Tapping the notification broadcasts ACTION_SHOW_TIMER, which recordStateReceiver turns
		// into reopening the dialog.
		PendingIntent pending = PendingIntent.getBroadcast(this, 0, intent, 0);
		Notification notification = new Notification(R.drawable.call_recorder,
				getString(R.string.message_recording), startTime);
		// FLAG_NO_CLEAR keeps the notification up while recording; only cancelNotification removes
		// it, using the same id 0.
		notification.flags = Notification.FLAG_NO_CLEAR;
		notification.setLatestEventInfo(this,
				getString(R.string.message_recording), timerStr, pending);
		notificationManager.notify(0, notification);
	}

	private void cancelNotification() {
		notificationManager.cancel(0);
	}

	private boolean isRecording() {
		return mRecorder != null;
	}

	/**
	 * Recording is allowed only when all of these hold: a foreground call is active; if not yet
	 * recording, the phone is not ringing; if recording, there is no background call unless
	 * detectConference is true; and the foreground call is not still dialing.
	 */
	private boolean isEnabled(boolean detectConference) {
		// GSM and SIP phones use the call manager's active call state
		return mCM.hasActiveFgCall()
				&& (isRecording() || mCM.getState() != PhoneConstants.State.RINGING)
				&& (!isRecording() || !mCM.hasActiveBgCall() || detectConference)
				&& ((mCM.getFgPhone().getPhoneType() == PhoneConstants.PHONE_TYPE_GSM || mCM
						.getFgPhone().getPhoneType() == PhoneConstants.PHONE_TYPE_SIP) ? !mCM.getActiveFgCallState().isDialing() : !mCM
						.getFgPhone().getForegroundCall().getState()
						.isDialing());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return callRecorder;
	}

	private ICallRecorder.Stub callRecorder = new ICallRecorder.Stub() {

		@Override
		public boolean isRecording() throws RemoteException {
			return CallRecorder.this.isRecording();
		}

		@Override
		public void startOrShowRecord() throws RemoteException {
			// A second request while recording only brings the dialog back instead of starting
			// another recorder.
			if (isRecording()) {
				notifyRecordDialog();
			} else {
				initAndStartRecorder();
			}
		}

		@Override
		public boolean isEnabled() throws RemoteException {
			// Passes true, so for remote callers a background call during recording does not make
			// the recorder count as disabled.
			return CallRecorder.this.isEnabled(true);
		}

	};

	private Handler recordHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_TIMER:
				notifyTimer();
				// Re-posts itself every second until stop removes pending MESSAGE_TIMER messages;
				// each tick broadcasts the elapsed time.
				sendEmptyMessageDelayed(MESSAGE_TIMER, 1000);
				break;
			case MESSAGE_RESULT_CODE:
				// Result codes go through the handler, so the toast is shown on the handler's
				// thread rather than the caller's, which may be a binder thread.
				onResultCode((Integer) msg.obj);
				break;
			case MESSAGE_PHONE_STATE_CHANGED:
				// With detectConference false, a background call that appears during recording, or
				// a foreground call that ends, makes this false and saves the recording. When
				// nothing is recording, accept does nothing.
				if (!isEnabled(false))
					accept();
				break;
			}
		}
	};

	/**
	 * Synchronized with stop so that a start on a binder thread and a stop on the main thread do
	 * not interleave on mRecorder. The checks run in order: call state, mounted storage, file
	 * creation, then recorder setup, and each failure posts its own result code.
	 */
	private synchronized void initAndStartRecorder() {
		if (!isEnabled(true)) {
			recordHandler.obtainMessage(MESSAGE_RESULT_CODE,
					CODE_NOT_INCALL).sendToTarget();
			return;
		}
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			recordHandler.obtainMessage(MESSAGE_RESULT_CODE,
					CODE_NO_SDCARD).sendToTarget();
			return;
		}
		try {
			createFileByDate();
		} catch (IOException e) {
			Log.w(TAG, "error when create sample file:" + e);
			recordHandler.obtainMessage(MESSAGE_RESULT_CODE,
					CODE_INTERNAL_ERROR).sendToTarget();
			return;
		}

		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(mSampleFile.getAbsolutePath());
			mRecorder.prepare();
			mRecorder.start();
			// The timer starts only after start succeeds, so startTime matches the beginning of
			// the recording.
			startTimer();
		} catch (IllegalStateException e) {
			Log.w(TAG, "error when start record:" + e);
			recordHandler.obtainMessage(MESSAGE_RESULT_CODE,
					CODE_INTERNAL_ERROR).sendToTarget();
			// stop releases the partly set-up recorder, and delete removes the empty file that
			// createFileByDate made.
			stop();
			delete();
		} catch (IOException e) {
			Log.w(TAG, "error when start record:" + e);
			recordHandler.obtainMessage(MESSAGE_RESULT_CODE,
					CODE_INTERNAL_ERROR).sendToTarget();
			stop();
			delete();
		}
	}

	private void startTimer() {
		startTime = System.currentTimeMillis();
		recordHandler.sendEmptyMessage(MESSAGE_TIMER);
	}

	private void delete() {
		if (mSampleFile != null) {
			mSampleFile.delete();
			mSampleFile = null;
		}
	}

	private void discard() {
		if (isRecording()) {
			// Stops before deleting, so the recorder no longer writes to the file being removed.
			stop();
			delete();
		}
	}

	private void accept() {
		if (isRecording()) {
			// mSampleFile is left set so onResultCode can put its path in the success message.
			stop();
			recordHandler
					.obtainMessage(MESSAGE_RESULT_CODE, CODE_SUCCESS).sendToTarget();
		}
	}

	private synchronized void stop() {
		// Removes the pending tick even when no recorder exists, so no time broadcast follows a
		// stop.
		recordHandler.removeMessages(MESSAGE_TIMER);
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (IllegalStateException e) {
				// A failed stop is only logged; reset and release still run, so mRecorder is
				// always cleared.
				Log.w(TAG, "error when stop:" + e);
			}
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
			// Tells the dialog to close and tells this service's own receiver to drop the
			// notification.
			notifyStop();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// These actions come from CallRecordDialog's buttons; a null intent is ignored.
			if (ACTION_DISCARD.equals(action)) {
				discard();
			} else if (ACTION_ACCEPT.equals(action)) {
				accept();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private BroadcastReceiver recordStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_RECORD_TIME_CHANGED.equals(intent.getAction())) {
				String timerStr = intent.getStringExtra(Intent.EXTRA_TEXT);
				// The service listens to its own time broadcasts, so the notification text changes
				// each second along with the dialog.
				notifyNotification(timerStr);
			} else if (ACTION_RECORD_STOP.equals(intent.getAction())) {
				cancelNotification();
			} else if (ACTION_SHOW_TIMER.equals(intent.getAction())) {
				notifyRecordDialog();
			}
		}
	};

	private void onResultCode(int code) {
		String message = null;
		switch (code) {
		case CODE_SUCCESS:
			// Only CODE_SUCCESS reads mSampleFile, which accept leaves set; a code with no case
			// here shows no toast.
			message = getString(R.string.message_success,
					mSampleFile.getAbsoluteFile());
			break;
		case CODE_INTERNAL_ERROR:
		case CODE_IO_ERROR:
			message = getString(R.string.message_internal_error);
			break;
		case CODE_NO_SDCARD:
			message = getString(R.string.message_no_sdcard);
			break;
		case CODE_NOT_INCALL:
			message = getString(R.string.message_not_incall);
			break;
		}
		if (message != null)
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

}
