/*
 * Binder interface that lets clients query and drive CallRecorder across processes, following the
 * AIDL pattern. Stub is the service side: onTransact maps each transaction code to the matching
 * method and writes booleans as 1 or 0. asInterface returns the local object when the binder lives
 * in the same process. Otherwise it returns a Proxy that packs each call into a Parcel, transacts
 * and reads the reply. The transaction codes and the descriptor must match on both sides for a
 * call to reach the right method.
 */
package com.qualcomm.recorder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallRecorder extends IInterface {

	public boolean isRecording() throws RemoteException;

	public void startOrShowRecord() throws RemoteException;

	public boolean isEnabled() throws RemoteException;

	public abstract static class Stub extends Binder implements ICallRecorder {

		private static final java.lang.String DESCRIPTOR = "com.qualcomm.recorder.ICallRecorder";

		static final int TRANSACTION_isRecording = 1;

		static final int TRANSACTION_startOrShowRecord = 2;

		static final int TRANSACTION_isEnabled = 3;

		public Stub() {
			// Registers this object under DESCRIPTOR so queryLocalInterface can find it within the
			// same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ICallRecorder asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// Same-process callers get the Stub itself and skip parceling; any other binder is
			// wrapped in a Proxy.
			if (((iin != null) && (iin instanceof ICallRecorder))) {
				return ((ICallRecorder) iin);
			}
			return new ICallRecorder.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				// Answers the standard descriptor query with this interface's name.
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_isRecording: {
				// Rejects a call whose interface token does not match DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isRecording();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_startOrShowRecord: {
				data.enforceInterface(DESCRIPTOR);
				this.startOrShowRecord();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isEnabled: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isEnabled();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ICallRecorder {

			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return ICallRecorder.Stub.DESCRIPTOR;
			}

			@Override
			public boolean isRecording() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(ICallRecorder.Stub.TRANSACTION_isRecording,
							_data, _reply, 0);
					// Rethrows an exception that the remote side wrote into the reply, before any
					// result is read.
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					// Both parcels go back to the pool even when transact throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void startOrShowRecord() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(
							ICallRecorder.Stub.TRANSACTION_startOrShowRecord,
							_data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isEnabled() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(ICallRecorder.Stub.TRANSACTION_isEnabled,
							_data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}
}
