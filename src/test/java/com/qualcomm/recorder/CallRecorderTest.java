/*
 * Tests the CallRecorder service through its ICallRecorder binder under Robolectric, with the call
 * state faked by ShadowCallManager and external storage pointed at a folder under target. setUp
 * empties the recording folder, sets an off-hook GSM call with an active foreground call, creates
 * the service and binds to it. Each test drives the service through helpers that call
 * startOrShowRecord, open the dialog, click its buttons or change the call. After every step the
 * helpers run the main looper, so that posted work, toasts and timer ticks take effect before the
 * assertions.
 */
package com.qualcomm.recorder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.TextView;

import com.android.internal.telephony.Call;
import com.android.internal.telephony.PhoneConstants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallRecorderTest {

	/**
	 * Recordings are expected in this folder; setUp makes its parent the external storage root, so
	 * the service writes here and not to a real card.
	 */
	private static final File DIRECTORY = new File("target/sdcard/CallRecord").getAbsoluteFile();

	private final Application context = RuntimeEnvironment.getApplication();

	private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

	private ServiceController<CallRecorder> service;

	private ICallRecorder recorder;

	private ActivityController<CallRecordDialog> dialog;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageDirectory(DIRECTORY.getParentFile().toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The files are deleted before the folder because File.delete fails on a non-empty
		// directory. Each test then starts with no folder, which lets refusesWithoutCardOrFolder
		// put a plain file in its place.
		if (DIRECTORY.isDirectory())
			for (File file : DIRECTORY.listFiles())
				file.delete();
		DIRECTORY.delete();
		// The allowed call is set before the service is built, so the service sees an active call
		// from the start.
		call(PhoneConstants.State.OFFHOOK, Call.State.ACTIVE, false, PhoneConstants.PHONE_TYPE_GSM);
		service = Robolectric.buildService(CallRecorder.class).create();
		// asInterface on the service's own binder returns the local stub, so these calls skip
		// parcel marshalling; proxyReportsStatusToAnotherProcess covers the marshalled path.
		recorder = ICallRecorder.Stub.asInterface(service.get().onBind(new Intent()));
	}

	@Test
	public void startRecordsIntoDatedFile() throws Exception {
		assertTrue(recorder.isEnabled());
		File file = start();
		// The pattern is eight digits, an underscore, six digits and the .amr suffix, as in
		// 20240101_120000.amr.
		assertTrue(file.getName(), file.getName().matches("\\d{8}_\\d{6}\\.amr"));
		assertTrue(recorder.isRecording());
		// Destroying the service must stop the recording, keep the file and cancel notification 0.
		service.destroy();
		assertFalse(recorder.isRecording());
		assertTrue(file.exists());
		assertNull(shadowOf(notifications).getNotification(0));
	}

	@Test
	public void fileNameClashGetsNumber() throws Exception {
		DIRECTORY.mkdirs();
		Calendar time = Calendar.getInstance();
		// Names are taken for sixty consecutive seconds from now. Whichever second the recording
		// starts in, its plain name exists, so the service must add (1); for example, a start at
		// 12:00:05 must write …_120005(1).amr.
		for (int i = 0; i < 60; i++, time.add(Calendar.SECOND, 1))
			new File(DIRECTORY, new SimpleDateFormat("yyyyMMdd_HHmmss").format(time.getTime()) + ".amr").createNewFile();
		recorder.startOrShowRecord();
		idle(0);
		assertEquals(1, DIRECTORY.list((dir, name) -> name.matches("\\d{8}_\\d{6}\\(1\\)\\.amr")).length);
	}

	@Test
	public void notificationShowsTimeAndOpensDialog() throws Exception {
		start();
		Notification notification = shadowOf(notifications).getNotification(0);
		assertEquals(context.getString(R.string.message_recording), shadowOf(notification).getContentTitle());
		assertEquals("00:00", shadowOf(notification).getContentText());
		// Moving the looper clock on one second fires the timer update, so the text goes from
		// 00:00 to 00:01.
		idle(1000);
		notification = shadowOf(notifications).getNotification(0);
		assertEquals("00:01", shadowOf(notification).getContentText());
		notification.contentIntent.send();
		idle(0);
		assertEquals(CallRecordDialog.class.getName(),
				shadowOf(context).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void showOpensDialogWithUpdatingTime() throws Exception {
		start();
		TextView time = showDialog().findViewById(R.id.time);
		assertEquals("00:00", time.getText().toString());
		idle(1000);
		assertEquals("00:01", time.getText().toString());
	}

	@Test
	public void acceptSavesRecording() throws Exception {
		File file = start();
		// click shows the dialog, presses the button and then delivers the service intent that the
		// button caused.
		click(DialogInterface.BUTTON_POSITIVE);
		assertStopped(file);
		assertTrue(dialog.get().isFinishing());
	}

	@Test
	public void discardDeletesRecording() throws Exception {
		File file = start();
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(recorder.isRecording());
		assertFalse(file.exists());
		assertNull(shadowOf(notifications).getNotification(0));
	}

	@Test
	public void callChangeSavesRecordingOnlyWhenNoLongerAllowed() throws Exception {
		File file = start();
		// A ringing second call alone must not stop the recording, but a held background call must
		// stop it and save the file.
		call(PhoneConstants.State.RINGING, Call.State.ACTIVE, false, PhoneConstants.PHONE_TYPE_GSM);
		assertTrue(recorder.isRecording());
		call(PhoneConstants.State.OFFHOOK, Call.State.ACTIVE, true, PhoneConstants.PHONE_TYPE_GSM);
		assertStopped(file);
		file.delete();
		// The call is reset to an allowed one before recording again; ending the call with IDLE
		// must then save.
		call(PhoneConstants.State.OFFHOOK, Call.State.ACTIVE, false, PhoneConstants.PHONE_TYPE_GSM);
		file = start();
		call(PhoneConstants.State.IDLE, Call.State.IDLE, false, PhoneConstants.PHONE_TYPE_GSM);
		assertStopped(file);
	}

	@Test
	public void refusesOutsideActiveCall() throws Exception {
		// Each row gives phone state, foreground call state and phone type, and every one of them
		// must be refused with the not-in-call message.
		Object[][] calls = { { PhoneConstants.State.IDLE, Call.State.IDLE, PhoneConstants.PHONE_TYPE_GSM },
				{ PhoneConstants.State.RINGING, Call.State.ACTIVE, PhoneConstants.PHONE_TYPE_GSM },
				{ PhoneConstants.State.OFFHOOK, Call.State.DIALING, PhoneConstants.PHONE_TYPE_SIP },
				{ PhoneConstants.State.OFFHOOK, Call.State.ALERTING, PhoneConstants.PHONE_TYPE_CDMA } };
		for (Object[] state : calls) {
			call((PhoneConstants.State) state[0], (Call.State) state[1], false, (Integer) state[2]);
			assertFalse(recorder.isEnabled());
			assertRefused(R.string.message_not_incall);
		}
	}

	@Test
	public void refusesWithoutCardOrFolder() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertRefused(R.string.message_no_sdcard);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A plain file where the folder should be stops the folder from being made, which must
		// give the internal error message.
		DIRECTORY.createNewFile();
		assertRefused(R.string.message_internal_error);
	}

	@Test
	public void proxyReportsStatusToAnotherProcess() throws Exception {
		IBinder stub = service.get().onBind(new Intent());
		// This Binder answers no local interface, so asInterface wraps it in a proxy and every
		// call is parcelled and forwarded to the real stub, as across processes.
		ICallRecorder remote = ICallRecorder.Stub.asInterface(new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return stub.transact(code, data, reply, flags);
			}
		});
		assertTrue(remote.isEnabled());
		assertFalse(remote.isRecording());
		remote.startOrShowRecord();
		idle(0);
		assertTrue(remote.isRecording());
	}

	private void call(PhoneConstants.State state, Call.State fgCallState, boolean bgCallHeld, int phoneType) {
		ShadowCallManager.setCall(state, fgCallState, bgCallHeld, phoneType);
		idle(0);
	}

	private File start() throws RemoteException {
		recorder.startOrShowRecord();
		idle(0);
		File[] files = DIRECTORY.listFiles();
		assertEquals(1, files.length);
		return files[0];
	}

	private AlertDialog showDialog() throws RemoteException {
		recorder.startOrShowRecord();
		// The dialog activity is built from the intent the service started, then its latest
		// AlertDialog is returned.
		dialog = Robolectric.buildActivity(CallRecordDialog.class, shadowOf(context).getNextStartedActivity()).setup();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void click(int button) throws RemoteException {
		showDialog().getButton(button).performClick();
		idle(0);
		// Robolectric records the started service intent but does not deliver it, so the test
		// passes it to the controller by hand.
		service.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 0);
		idle(0);
	}

	private void assertStopped(File file) throws RemoteException {
		assertFalse(recorder.isRecording());
		assertTrue(file.exists());
		assertEquals(context.getString(R.string.message_success, file.getAbsolutePath()),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(notifications).getNotification(0));
	}

	private void assertRefused(int message) throws RemoteException {
		recorder.startOrShowRecord();
		idle(0);
		assertEquals(context.getString(message), ShadowToast.getTextOfLatestToast());
		assertFalse(recorder.isRecording());
		// The folder may be missing, so a refusal passes either with no folder or with an empty
		// one.
		assertFalse(DIRECTORY.isDirectory() && DIRECTORY.list().length > 0);
	}

	private void idle(long millis) {
		// The looper is paused, so idleFor moves its clock by millis and runs the tasks due by
		// then; idle(0) runs only the work already due.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
