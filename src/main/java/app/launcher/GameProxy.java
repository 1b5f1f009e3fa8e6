/*
 * Defines a Binder interface that lets one process drive a game runtime in another. Through it the
 * caller can start and exit the runtime, pass messages and resources, report lifecycle and focus
 * changes, and forward network results, download results, input events and surface changes.
 * GameProxyStub is the receiving side: its onTransact unpacks each incoming Parcel and calls the
 * matching abstract method, which a concrete subclass implements. Proxy is the sending side: each
 * of its methods writes the interface token and its arguments into a Parcel, then transacts with
 * the remote binder under a numbered code. Both sides must use the same code table and must write
 * and read fields in the same order, and asInterface decides which side a caller gets.
 */
package app.launcher;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import java.util.Map;

/**
 * Every method declares RemoteException because a call may cross a process boundary. A Stub
 * subclass supplies the real behaviour, and a Proxy forwards each call to it.
 */
public interface GameProxy
                          extends
                          IInterface
{

	/**
	 * Subclasses supply the method bodies. The stub itself only registers with Binder and decodes
	 * incoming transactions, so one instance acts as both the Binder object and the local
	 * GameProxy.
	 */
	abstract class GameProxyStub
                         extends
                         Binder
                         implements
                         GameProxy
	{

		public GameProxyStub()
		{
			// Registering under DESCRIPTOR lets queryLocalInterface on this binder return this
			// object. That is how asInterface skips the Parcel round trip for callers in the same
			// process.
			attachInterface(this, DESCRIPTOR);
		}

		// Returns the local implementation when in the same process, otherwise a remote proxy.
		public static GameProxy asInterface(IBinder binder)
		{
			// A null binder yields null rather than a Proxy, so callers must check the result.
			if (binder == null) {
				return null;
			}
			// queryLocalInterface returns the object attached in the constructor only when the
			// binder lives in this process under the same descriptor. For a binder from another
			// process it returns null.
			IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof GameProxy)
				return (GameProxy)iin;
			// Each call wraps the binder in a new Proxy; no instance is cached.
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder()
		{
			// The stub is its own binder, unlike Proxy, which returns the remote binder it wraps.
			return this;
		}

		@Override
		public boolean onTransact(int code,
		                          Parcel data,
		                          Parcel reply,
		                          int flags) throws RemoteException
		{

			final String descriptor = DESCRIPTOR;
			// INTERFACE_TRANSACTION is the standard descriptor query. Answering it lets the other
			// side check which interface this binder implements without invoking any method.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(descriptor);
				return true;
			}
			else {
				switch (code) {
				case TRANSACTION_startRuntime:
					// enforceInterface reads the token that Proxy wrote first with
					// writeInterfaceToken and throws if it names another interface. It must
					// therefore run before any argument is read.
					data.enforceInterface(descriptor);
					// Arguments are read in the order Proxy.startRuntime writes them: map, int,
					// then binder. The stub's class loader is passed so map values of app-defined
					// types can be rebuilt, and a null binder written for a missing callback reads
					// back as null.
					startRuntime(data.readHashMap(getClass()
					                             .getClassLoader()),
					            data.readInt(), GameCallback.Stub
					            .asInterface(data.readStrongBinder()));
					// writeNoException must be the first thing written to reply, because the
					// Proxy's readException consumes it before anything else. An exception thrown
					// by startRuntime skips this line and is written to the reply by Binder
					// instead.
					reply.writeNoException();
					return true;
				case TRANSACTION_startGame:
					data.enforceInterface(descriptor);
					startGame(data.readHashMap(getClass()
					                           .getClassLoader()));
					reply.writeNoException();
					return true;
				case TRANSACTION_exit:
					data.enforceInterface(descriptor);
					exit(data.readInt());
					reply.writeNoException();
					return true;
				// This case, like every one-way case below, writes nothing to reply. The Proxy
				// sends these calls with FLAG_ONEWAY and no reply Parcel, so nothing waits for a
				// result.
				case TRANSACTION_sendMessage:
					data.enforceInterface(descriptor);
					sendMessage(data.readString(),
					            data.readHashMap(getClass()
					                             .getClassLoader()),
					            data.readInt());
					return true;
				case TRANSACTION_addResource:
					data.enforceInterface(descriptor);
					addResource(data.readString());
					reply.writeNoException();
					return true;
				case TRANSACTION_onResume:
					data.enforceInterface(descriptor);
					// Only the token was sent for this code, so no arguments are read.
					onResume();
					return true;
				case TRANSACTION_onPause:
					data.enforceInterface(descriptor);
					onPause();
					return true;
				case TRANSACTION_onDestroy:
					data.enforceInterface(descriptor);
					// The instance id is the only argument, read as a single int.
					onDestroy(data.readInt());
					return true;
				case TRANSACTION_onWindowFocusChanged:
					data.enforceInterface(descriptor);
					// The focus flag arrives as an int. Any nonzero value becomes true, which
					// matches the 1 or 0 the Proxy writes.
					onWindowFocusChanged(0 != data.readInt());
					reply.writeNoException();
					return true;
				case TRANSACTION_onRpcBroadcast:
					data.enforceInterface(descriptor);
					// createByteArray reads a length-prefixed array and returns null when the
					// sender wrote a null array, so header and body may each be null.
					onRpcBroadcast(data.readString(),
					               data.createByteArray(),
					               data.createByteArray());
					return true;
				case TRANSACTION_onWebSocketOpen:
					data.enforceInterface(descriptor);
					onWebSocketOpen(data.readString(), data.readInt());
					return true;
				case TRANSACTION_onWebSocketText:
					data.enforceInterface(descriptor);
					onWebSocketText(data.readString(), data.readInt());
					return true;
				case TRANSACTION_onWebSocketBinary:
					// Here the byte array comes before the tag, unlike the string-first WebSocket
					// calls, because Proxy.onWebSocketBinary writes them in that order.
					data.enforceInterface(descriptor);
					onWebSocketBinary(data.createByteArray(),
					                  data.readInt());
					return true;
				case TRANSACTION_onWebSocketFailure:
					data.enforceInterface(descriptor);
					onWebSocketFailure(data.readString(), data.readInt());
					return true;
				case TRANSACTION_onWebSocketClose:
					data.enforceInterface(descriptor);
					onWebSocketClose(data.readString(), data.readInt());
					return true;
				case TRANSACTION_onHttpResponse:
					data.enforceInterface(descriptor);
					// Status, header, body and tag are read in the order Proxy.onHttpResponse
					// writes them. Reading the first int after the string would treat string data
					// as the status.
					onHttpResponse(data.readInt(), data.readString(),
					               data.createByteArray(),
					               data.readInt());
					return true;
				case TRANSACTION_onHttpFailure:
					data.enforceInterface(descriptor);
					onHttpFailure(data.readString(), data.readInt());
					return true;
				case TRANSACTION_onDownloadSuccess:
					data.enforceInterface(descriptor);
					// Two ints follow the path: the cache flag, where nonzero means true, then the
					// tag. Reading them in the other order would swap the values without any error
					// being raised.
					onDownloadSuccess(data.readString(),
					                  0 != data.readInt(),
					                  data.readInt());
					return true;
				case TRANSACTION_onDownloadFailure:
					data.enforceInterface(descriptor);
					onDownloadFailure(data.readString(), data.readInt());
					return true;
				case TRANSACTION_onDownloadProgress:
					data.enforceInterface(descriptor);
					// The field order is download, then total as a long, then tag as an int. The
					// widths must match on both sides, or every later field is misread.
					onDownloadProgress(data.readInt(), data.readLong(),
					                   data.readInt());
					return true;
				case TRANSACTION_onKeyDown:
					data.enforceInterface(descriptor);
					// The key code comes before a presence marker. A marker of 1 means a full
					// KeyEvent follows in the Parcel; a marker of 0 means nothing follows and the
					// handler receives null. For example, a key code sent with a null event
					// arrives as that code followed by 0, and no event bytes.
					int downKeyCode = data.readInt();
					KeyEvent downEvent;
					if (0 != data.readInt()) {
						downEvent = KeyEvent.CREATOR.createFromParcel(data);
					}
					else {
						downEvent = null;
					}
					onKeyDown(downKeyCode, downEvent);
					return true;
				case TRANSACTION_onKeyUp:
					data.enforceInterface(descriptor);
					// Same layout as onKeyDown: key code, presence marker, then the event only
					// when the marker is nonzero.
					int upKeyCode = data.readInt();
					KeyEvent upEvent;
					if (0 != data.readInt()) {
						upEvent = KeyEvent.CREATOR.createFromParcel(data);
					}
					else {
						upEvent = null;
					}
					onKeyUp(upKeyCode, upEvent);
					return true;
				case TRANSACTION_sendTouchEvent:
					data.enforceInterface(descriptor);
					// Touch events carry no separate key code, so the presence marker is the first
					// field after the token.
					MotionEvent touchEvent;
					if (0 != data.readInt()) {
						touchEvent = MotionEvent.CREATOR.createFromParcel(data);
					}
					else {
						touchEvent = null;
					}
					sendTouchEvent(touchEvent);
					return true;
				case TRANSACTION_onKeyMultiple:
					data.enforceInterface(descriptor);
					// The repeat count sits between the key code and the presence marker. Both
					// ints must be read before the marker, or the event would be parsed from the
					// wrong position.
					int multipleKeyCode = data.readInt();
					int repeatCount = data.readInt();
					KeyEvent multipleEvent;
					if (0 != data.readInt()) {
						multipleEvent = KeyEvent.CREATOR.createFromParcel(data);
					}
					else {
						multipleEvent = null;
					}
					onKeyMultiple(multipleKeyCode, repeatCount, multipleEvent);
					return true;
				case TRANSACTION_onKeyLongPress:
					data.enforceInterface(descriptor);
					// Same layout as onKeyDown, dispatched under its own code.
					int longPressKeyCode = data.readInt();
					KeyEvent longPressEvent;
					if (0 != data.readInt()) {
						longPressEvent = KeyEvent.CREATOR.createFromParcel(data);
					}
					else {
						longPressEvent = null;
					}
					onKeyLongPress(longPressKeyCode, longPressEvent);
					return true;
				case TRANSACTION_sendGenericMotionEvent:
					data.enforceInterface(descriptor);
					// Same marker-then-event layout as the touch case, with no leading key code.
					MotionEvent genericEvent;
					if (0 != data.readInt()) {
						genericEvent = MotionEvent.CREATOR.createFromParcel(data);
					}
					else {
						genericEvent = null;
					}
					sendGenericMotionEvent(genericEvent);
					return true;
				case TRANSACTION_onSurfaceCreated:
					data.enforceInterface(descriptor);
					// Surface calls are the only Parcelable-carrying calls that wait for a reply.
					// The caller stays blocked until onSurfaceCreated returns, so the handler sees
					// the surface before the caller moves on.
					Surface createdSurface;
					if (0 != data.readInt()) {
						createdSurface = Surface.CREATOR.createFromParcel(data);
					}
					else {
						createdSurface = null;
					}
					onSurfaceCreated(createdSurface);
					reply.writeNoException();
					return true;
				case TRANSACTION_onSurfaceChanged:
					data.enforceInterface(descriptor);
					// Same presence-marker decoding as onSurfaceCreated. A null surface reaches
					// the handler as null.
					Surface changedSurface;
					if (0 != data.readInt()) {
						changedSurface = Surface.CREATOR.createFromParcel(data);
					}
					else {
						changedSurface = null;
					}
					onSurfaceChanged(changedSurface);
					reply.writeNoException();
					return true;
				case TRANSACTION_onSurfaceDestroyed:
					data.enforceInterface(descriptor);
					// Same decoding as the other surface calls. The reply is written only after
					// onSurfaceDestroyed returns.
					Surface destroyedSurface;
					if (0 != data.readInt()) {
						destroyedSurface = Surface.CREATOR.createFromParcel(data);
					}
					else {
						destroyedSurface = null;
					}
					onSurfaceDestroyed(destroyedSurface);
					reply.writeNoException();
					return true;
				}
			}
			// Codes not in the table fall through to Binder's default handling instead of being
			// reported as handled.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Implements every GameProxy method by marshalling its arguments into a Parcel and calling
		 * transact on the wrapped binder. It holds no state besides that binder.
		 */
		public static class Proxy implements GameProxy
		{
			/**
			 * This is the binder all transactions go to; asBinder returns this same object.
			 */
			public IBinder remote;

			public Proxy(IBinder remote)
			{
				this.remote = remote;
			}

			public IBinder asBinder()
			{
				return remote;
			}

			@Override
			public void startRuntime(Map params,
			                        int instanceId,
			                        GameCallback callback) throws RemoteException
			{
				// Parcels come from a pool through obtain. They go back with recycle in the
				// finally block, so they are released even when transact or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					// The token must be written first because the stub's enforceInterface reads it
					// before any argument.
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeMap(params);
					_data.writeInt(instanceId);
					// A missing callback is still written, as a null binder, so the field count
					// stays the same on both sides.
					_data.writeStrongBinder(null != callback ? callback.asBinder() : null);
					// Flags of 0 make this a blocking call: transact returns only after the stub's
					// onTransact has finished and filled _reply.
					remote.transact(TRANSACTION_startRuntime, _data, _reply, 0);
					// readException consumes the no-exception marker, or rethrows on this side an
					// exception the stub side reported.
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void startGame(Map params) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// writeMap encodes keys and values generically. A null map is allowed, and the
					// stub's readHashMap returns null for it.
					_data.writeMap(params);
					remote.transact(TRANSACTION_startGame, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void exit(int instanceId) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The instance id is sent as one int, the only field after the token.
					_data.writeInt(instanceId);
					remote.transact(TRANSACTION_exit, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void sendMessage(String type, Map extra, int tag) throws RemoteException
			{
				// One-way calls obtain only a data Parcel. With FLAG_ONEWAY, transact returns
				// without waiting for the stub and takes null for the reply.
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(type);
					_data.writeMap(extra);
					_data.writeInt(tag);
					// Because the call is one-way, a failure inside the stub's sendMessage is not
					// reported back to this caller.
					remote.transact(TRANSACTION_sendMessage, _data, null, FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void addResource(String path) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null path is written as a null string, and the stub reads it back as null.
					_data.writeString(path);
					remote.transact(TRANSACTION_addResource, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onResume() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					// Only the interface token is written, because the stub reads nothing else for
					// this code.
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_onResume, _data, null, FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void onPause() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_onPause, _data, null, FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void onDestroy(int instanceId) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// onDestroy and exit both send only an instance id. They differ in that this
					// one does not wait for the stub.
					_data.writeInt(instanceId);
					remote.transact(TRANSACTION_onDestroy, _data, null, FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void onWindowFocusChanged(boolean hasFocus) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The boolean travels as an int: 1 for true, 0 for false.
					_data.writeInt(hasFocus ? 1 : 0);
					remote.transact(TRANSACTION_onWindowFocusChanged, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onRpcBroadcast(String context, byte[] header, byte[] body) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Strings and arrays may be null. writeByteArray records a null array so that
					// the stub's createByteArray returns null for it.
					_data.writeString(context);
					_data.writeByteArray(header);
					_data.writeByteArray(body);
					remote.transact(TRANSACTION_onRpcBroadcast, _data, null, FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void onWebSocketOpen(String protocol, int tag) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(protocol);
					_data.writeInt(tag);
					remote.transact(TRANSACTION_onWebSocketOpen, _data, null, FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void onWebSocketText(String text, int tag) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(text);
					_data.writeInt(tag);
					remote.transact(TRANSACTION_onWebSocketText, _data, null, FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void onWebSocketBinary(byte[] binary, int tag) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The array is written before the tag, the order the stub's onWebSocketBinary
					// case reads.
					_data.writeByteArray(binary);
					_data.writeInt(tag);
					remote.transact(TRANSACTION_onWebSocketBinary, _data, null, FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void onWebSocketFailure(String error, int tag) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(error);
					_data.writeInt(tag);
					remote.transact(TRANSACTION_onWebSocketFailure, _data, null, FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void onWebSocketClose(String reason, int tag) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(reason);
					_data.writeInt(tag);
					remote.transact(TRANSACTION_onWebSocketClose, _data, null, FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void onHttpResponse(int status,
			                           String header,
			                           byte[] body,
			                           int tag) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The status int goes first, ahead of the header string, matching the stub's
					// read order.
					_data.writeInt(status);
					_data.writeString(header);
					_data.writeByteArray(body);
					_data.writeInt(tag);
					remote.transact(TRANSACTION_onHttpResponse, _data, null, FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void onHttpFailure(String reason, int tag) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(reason);
					_data.writeInt(tag);
					remote.transact(TRANSACTION_onHttpFailure, _data, null, FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void onDownloadSuccess(String path,
			                              boolean fromCache,
			                              int tag) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(path);
					// The fromCache flag is encoded as 1 or 0; the stub treats any nonzero value as
					// true.
					_data.writeInt(fromCache ? 1 : 0);
					_data.writeInt(tag);
					remote.transact(TRANSACTION_onDownloadSuccess, _data, null, FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void onDownloadFailure(String reason, int tag) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(reason);
					_data.writeInt(tag);
					remote.transact(TRANSACTION_onDownloadFailure, _data, null, FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void onDownloadProgress(int download, long total, int tag) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(download);
					// total is written as an 8-byte long, while download and tag are 4-byte ints.
					// A mismatched read on the stub side would shift every later field.
					_data.writeLong(total);
					_data.writeInt(tag);
					remote.transact(TRANSACTION_onDownloadProgress, _data, null, FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void onKeyDown(int keyCode, KeyEvent event) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(keyCode);
					// A null event is encoded as a 0 marker with no payload. A non-null event is a
					// 1 marker followed by the event's own writeToParcel output, which the stub
					// reads back through KeyEvent.CREATOR.
					if (event != null) {
						_data.writeInt(1);
						event.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					remote.transact(TRANSACTION_onKeyDown, _data, null, FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void onKeyUp(int keyCode, KeyEvent event) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(keyCode);
					if (event != null) {
						_data.writeInt(1);
						event.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					remote.transact(TRANSACTION_onKeyUp, _data, null, FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void sendTouchEvent(MotionEvent event) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Same presence encoding as the key calls, but no key code precedes the
					// marker.
					if (event != null) {
						_data.writeInt(1);
						event.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					remote.transact(TRANSACTION_sendTouchEvent, _data, null, FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(keyCode);
					// The repeat count goes between the key code and the marker, matching the
					// stub's read order.
					_data.writeInt(repeatCount);
					if (event != null) {
						_data.writeInt(1);
						event.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					remote.transact(TRANSACTION_onKeyMultiple, _data, null, FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void onKeyLongPress(int keyCode, KeyEvent event) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(keyCode);
					if (event != null) {
						_data.writeInt(1);
						event.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					remote.transact(TRANSACTION_onKeyLongPress, _data, null, FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void sendGenericMotionEvent(MotionEvent event) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if (event != null) {
						_data.writeInt(1);
						event.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					remote.transact(TRANSACTION_sendGenericMotionEvent, _data, null, FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void onSurfaceCreated(Surface surface) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A Surface is written with the same 1 or 0 presence marker, so a null surface
					// reaches onSurfaceCreated as null.
					if (surface != null) {
						_data.writeInt(1);
						surface.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					// This call blocks until the stub's onSurfaceCreated returns, unlike the
					// input-event calls, which are one-way.
					remote.transact(TRANSACTION_onSurfaceCreated, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onSurfaceChanged(Surface surface) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if (surface != null) {
						_data.writeInt(1);
						surface.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					// Blocking, like onSurfaceCreated; readException surfaces any failure reported
					// by the stub.
					remote.transact(TRANSACTION_onSurfaceChanged, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onSurfaceDestroyed(Surface surface) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if (surface != null) {
						_data.writeInt(1);
						surface.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					// Blocking as well, so the caller learns that onSurfaceDestroyed has returned
					// on the stub side before continuing.
					remote.transact(TRANSACTION_onSurfaceDestroyed, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * These codes are the wire contract shared by Proxy and onTransact, so both sides must be
		 * built from the same numbering. Inserting or reordering an entry shifts every later code
		 * and routes calls to the wrong method. For example, onSurfaceDestroyed is
		 * FIRST_CALL_TRANSACTION + 28, which is 29, because FIRST_CALL_TRANSACTION is 1.
		 */
		static final int TRANSACTION_startRuntime = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_startGame = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_exit = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_addResource = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_onResume = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_onPause = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_onDestroy = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_onWindowFocusChanged = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_onRpcBroadcast = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_onWebSocketOpen = IBinder.FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_onWebSocketText = IBinder.FIRST_CALL_TRANSACTION + 11;
		static final int TRANSACTION_onWebSocketBinary = IBinder.FIRST_CALL_TRANSACTION + 12;
		static final int TRANSACTION_onWebSocketFailure = IBinder.FIRST_CALL_TRANSACTION + 13;
		static final int TRANSACTION_onWebSocketClose = IBinder.FIRST_CALL_TRANSACTION + 14;
		static final int TRANSACTION_onHttpResponse = IBinder.FIRST_CALL_TRANSACTION + 15;
		static final int TRANSACTION_onHttpFailure = IBinder.FIRST_CALL_TRANSACTION + 16;
		static final int TRANSACTION_onDownloadSuccess = IBinder.FIRST_CALL_TRANSACTION + 17;
		static final int TRANSACTION_onDownloadFailure = IBinder.FIRST_CALL_TRANSACTION + 18;
		static final int TRANSACTION_onDownloadProgress = IBinder.FIRST_CALL_TRANSACTION + 19;
		static final int TRANSACTION_onKeyDown = IBinder.FIRST_CALL_TRANSACTION + 20;
		static final int TRANSACTION_onKeyUp = IBinder.FIRST_CALL_TRANSACTION + 21;
		static final int TRANSACTION_sendTouchEvent = IBinder.FIRST_CALL_TRANSACTION + 22;
		static final int TRANSACTION_onKeyMultiple = IBinder.FIRST_CALL_TRANSACTION + 23;
		static final int TRANSACTION_onKeyLongPress = IBinder.FIRST_CALL_TRANSACTION + 24;
		static final int TRANSACTION_sendGenericMotionEvent = IBinder.FIRST_CALL_TRANSACTION + 25;
		static final int TRANSACTION_onSurfaceCreated = IBinder.FIRST_CALL_TRANSACTION + 26;
		static final int TRANSACTION_onSurfaceChanged = IBinder.FIRST_CALL_TRANSACTION + 27;
		/**
		 * This is the highest code in use, 1 + 28 = 29. Adding a method at the next offset, 29,
		 * leaves every existing code unchanged.
		 */
		static final int TRANSACTION_onSurfaceDestroyed = IBinder.FIRST_CALL_TRANSACTION + 28;
	}

	/**
	 * Every Proxy call writes this as the interface token, and every stub case checks it with
	 * enforceInterface. Both sides must hold the identical string, or each call fails that check.
	 */
	static final String DESCRIPTOR = "com.garvitor.unity3d.IGameProxy";

	/**
	 * Only startRuntime, startGame, exit, addResource, onWindowFocusChanged and the three
	 * surface calls wait for a reply. All other methods are sent one-way.
	 */
	public void startRuntime(Map params, int instanceId, GameCallback callback) throws RemoteException;

	/**
	 * Blocking call. The map is rebuilt on the stub side with the stub's class loader.
	 */
	public void startGame(Map params) throws RemoteException;

	/**
	 * Blocking call that carries only the instance id.
	 */
	public void exit(int instanceId) throws RemoteException;

	/**
	 * One-way. The tag is passed through to the stub exactly as given.
	 */
	public void sendMessage(String type, Map extra, int tag) throws RemoteException;

	/**
	 * Blocking call with a single string argument.
	 */
	public void addResource(String path) throws RemoteException;

	/**
	 * One-way, with no arguments beyond the token.
	 */
	public void onResume() throws RemoteException;

	public void onPause() throws RemoteException;

	/**
	 * One-way, carrying only the instance id.
	 */
	public void onDestroy(int instanceId) throws RemoteException;

	/**
	 * Blocking call; the flag is sent as an int.
	 */
	public void onWindowFocusChanged(boolean hasFocus) throws RemoteException;

	/**
	 * One-way. Either byte array may be null.
	 */
	public void onRpcBroadcast(String context, byte[] header, byte[] body) throws RemoteException;

	/**
	 * In each WebSocket call below, the tag is the last field written and read.
	 */
	public void onWebSocketOpen(String protocol, int tag) throws RemoteException;

	public void onWebSocketText(String text, int tag) throws RemoteException;

	public void onWebSocketBinary(byte[] binary, int tag) throws RemoteException;

	public void onWebSocketFailure(String error, int tag) throws RemoteException;

	public void onWebSocketClose(String reason, int tag) throws RemoteException;

	/**
	 * One-way. Fields are written in parameter order, with the body as a length-prefixed array.
	 */
	public void onHttpResponse(int status, String header, byte[] body, int tag) throws RemoteException;

	public void onHttpFailure(String reason, int tag) throws RemoteException;

	public void onDownloadSuccess(String path, boolean fromCache, int tag) throws RemoteException;

	public void onDownloadFailure(String reason, int tag) throws RemoteException;

	/**
	 * total is the only long argument in the interface.
	 */
	public void onDownloadProgress(int download, long total, int tag) throws RemoteException;

	/**
	 * The event may be null; it is sent behind a presence marker.
	 */
	public void onKeyDown(int keyCode, KeyEvent event) throws RemoteException;

	public void onKeyUp(int keyCode, KeyEvent event) throws RemoteException;

	/**
	 * The event may be null; only the marker and the event itself are sent.
	 */
	public void sendTouchEvent(MotionEvent event) throws RemoteException;

	public void onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) throws RemoteException;

	public void onKeyLongPress(int keyCode, KeyEvent event) throws RemoteException;

	public void sendGenericMotionEvent(MotionEvent event) throws RemoteException;

	/**
	 * The surface may be null. The call waits for the stub to finish.
	 */
	public void onSurfaceCreated(Surface surface) throws RemoteException;

	public void onSurfaceChanged(Surface surface) throws RemoteException;

	public void onSurfaceDestroyed(Surface surface) throws RemoteException;
}
