/*
 * Stand-in for the phone's telephony stack: a Robolectric shadow of the framework's CallManager,
 * which on Robolectric never has a call. A run sets the call here; the stand-in phone and call are
 * Mockito mocks that answer from it, and a change of the call is sent to the registered handler as
 * the phone does on a precise call state change.
 */
package com.qualcomm.recorder;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.os.Handler;

import com.android.internal.telephony.Call;
import com.android.internal.telephony.CallManager;
import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CallManager.class, isInAndroidSdk = false)
public class ShadowCallManager {

	private static PhoneConstants.State state = PhoneConstants.State.IDLE;

	private static Call.State foregroundCallState = Call.State.IDLE;

	private static boolean backgroundCallHeld;

	private static int phoneType = PhoneConstants.PHONE_TYPE_GSM;

	private static Handler handler;

	private static int what;

	private static Object obj;

	/** Sets the call as the phone has it now and tells the registered handler. */
	public static void setCall(PhoneConstants.State phoneState, Call.State fgCallState,
			boolean bgCallHeld, int type) {
		state = phoneState;
		foregroundCallState = fgCallState;
		backgroundCallHeld = bgCallHeld;
		phoneType = type;
		if (handler != null)
			handler.obtainMessage(what, obj).sendToTarget();
	}

	@Implementation
	protected boolean hasActiveFgCall() {
		return foregroundCallState.isAlive();
	}

	@Implementation
	protected PhoneConstants.State getState() {
		return state;
	}

	@Implementation
	protected boolean hasActiveBgCall() {
		return backgroundCallHeld;
	}

	@Implementation
	protected Call.State getActiveFgCallState() {
		return foregroundCallState;
	}

	@Implementation
	protected Phone getFgPhone() {
		Call call = mock(Call.class);
		when(call.getState()).thenReturn(foregroundCallState);
		Phone phone = mock(Phone.class);
		when(phone.getPhoneType()).thenReturn(phoneType);
		when(phone.getForegroundCall()).thenReturn(call);
		return phone;
	}

	@Implementation
	protected void registerForPreciseCallStateChanged(Handler h, int message, Object o) {
		// Only the last handler is kept, so a new registration replaces the old one, unlike
		// CallManager, which keeps a list of registrants.
		handler = h;
		what = message;
		obj = o;
	}
}
