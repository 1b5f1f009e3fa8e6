/*
 * Defines a Binder interface for calls between processes, with a Stub for the receiving side and a
 * Proxy for the calling side. A caller gets a GameCallback from asInterface. The Proxy packs the
 * arguments into a Parcel under a transaction code, and the other side's Stub.onTransact unpacks
 * them in the same order and calls the matching method of its implementation. Codes 1 to 8, 11 and
 * 22 wait for a reply, and the rest are one-way. Both sides must agree on the descriptor, on each
 * code and on each argument order, or calls reach the wrong method or read misplaced values.
 */
package app.launcher;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface GameCallback extends IInterface {
    /**
     * Codes 1 to 8 are two-way: the Proxy blocks in transact until the Stub's handler has run, and
     * readException then rethrows to the caller any exception the other side wrote into the reply.
     */
    void onInitSuccess() throws RemoteException;

    /**
     * The three failure callbacks share one layout, an int code followed by a string message, and
     * onTransact reads them back in that order.
     */
    void onInitFailure(int errorCode, String errorMessage) throws RemoteException;

    /**
     * onReady, onInitSuccess, onStartSuccess and onExitSuccess carry no arguments, so their parcel
     * holds only the interface token.
     */
    void onReady() throws RemoteException;

    void onStartSuccess() throws RemoteException;

    void onStartFailure(int errorCode, String errorMessage) throws RemoteException;

    void onExitSuccess() throws RemoteException;

    void onExitFailure(int errorCode, String errorMessage) throws RemoteException;

    void onAddResourceSuccess(String path) throws RemoteException;

    /**
     * From here on, every call except receiveMessageSync and onCrashHappen is sent one-way. The
     * caller does not wait, and no remote exception comes back.
     */
    void onAddResourceFailure(String path, int errorCode, String errorMessage) throws RemoteException;

    /**
     * The async flag crosses as an int, 1 for true and 0 for false, and the receiver treats any
     * non-zero value as true. The map goes through Parcel.writeMap, so its keys and values must be
     * types a Parcel can write.
     */
    void receiveMessage(String type, Map extra, int tag, boolean async) throws RemoteException;

    /**
     * Blocks until the other side's implementation returns, then hands back the string from the
     * reply; unlike receiveMessage it takes no async flag.
     */
    String receiveMessageSync(String type, Map extra, int tag) throws RemoteException;

    void reportException(int type, String location, String message, String content, String extra) throws RemoteException;

    void reportStatistic(String event, String extraJson) throws RemoteException;

    /**
     * The context string is written first and the two byte arrays after it, header before body,
     * and case 14 reads them in that order.
     */
    void sendRpc(String context, byte[] header, byte[] body) throws RemoteException;

    void openWebSocket(String url, String protocol, int tag) throws RemoteException;

    void sendWebSocketText(String text, int tag) throws RemoteException;

    void sendWebSocketBinary(byte[] binary, int tag) throws RemoteException;

    void closeWebSocket(int tag) throws RemoteException;

    /**
     * Mixes ints, strings and a byte array, so the parameter order here, in Proxy.sendHttp and in
     * case 19 must change together; a mismatch misreads values instead of failing.
     */
    void sendHttp(int method, String url, byte[] body, String header, int readTimeout, int writeTimeout, int connectTimeout, int tag) throws RemoteException;

    void cancelHttp(int tag) throws RemoteException;

    void downloadFile(String url, int tag) throws RemoteException;

    /**
     * Besides receiveMessageSync, the only call from onAddResourceFailure onward that waits for an
     * answer; the boolean result crosses as an int 1 or 0, and so does hasStarBanner.
     */
    boolean onCrashHappen(String stackTrace, String message, boolean hasStarBanner) throws RemoteException;

    /**
     * Highest code, 23; a new method needs an unused code in both onTransact and Proxy, because a
     * reused number routes calls to the wrong handler.
     */
    void onGetFpsCallback(int fps, int frameCount) throws RemoteException;

    /**
     * Receiving side: a concrete subclass implements the methods, and Binder delivers incoming
     * transactions to onTransact, which decodes them and calls those methods on this object.
     */
    public static abstract class Stub extends Binder implements GameCallback {

        /**
         * Each Proxy call writes this token first and each onTransact case checks it; both
         * processes must use the same string, or enforceInterface rejects the call with a
         * SecurityException.
         */
        private static final String DESCRIPTOR = "com.garvitor.unity3d.IGameCallback";

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface on the same
            // binder return it, which asInterface relies on to skip parceling inside one process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static GameCallback asInterface(IBinder obj) {
            // A null binder yields null rather than a Proxy, so callers must check the result.
            if (obj == null) {
                return null;
            }
            // In the process that created the Stub this returns the Stub itself, so calls run
            // directly on the caller's thread with no Parcel; for a binder from another process it
            // returns null and a Proxy wraps the binder.
            IInterface queryLocalInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface != null && (queryLocalInterface instanceof GameCallback)) {
                return (GameCallback) queryLocalInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own binder, while Proxy.asBinder returns the remote one.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // INTERFACE_TRANSACTION is the framework's query for the interface name, and the reply
            // is the descriptor itself instead of a method call.
            if (code != INTERFACE_TRANSACTION) {
                switch (code) {
                    // Each case checks the token first, then reads the arguments in exactly the
                    // order the matching Proxy method wrote them; reading one field out of order
                    // shifts every later read.
                    case 1:
                        data.enforceInterface(descriptor);
                        onInitSuccess();
                        // The two-way codes write an empty no-exception header, so the Proxy's
                        // readException finds success and returns.
                        reply.writeNoException();
                        return true;
                    case 2:
                        data.enforceInterface(descriptor);
                        onInitFailure(data.readInt(), data.readString());
                        reply.writeNoException();
                        return true;
                    case 3:
                        data.enforceInterface(descriptor);
                        onReady();
                        reply.writeNoException();
                        return true;
                    case 4:
                        data.enforceInterface(descriptor);
                        onStartSuccess();
                        reply.writeNoException();
                        return true;
                    case 5:
                        data.enforceInterface(descriptor);
                        onStartFailure(data.readInt(), data.readString());
                        reply.writeNoException();
                        return true;
                    case 6:
                        data.enforceInterface(descriptor);
                        onExitSuccess();
                        reply.writeNoException();
                        return true;
                    case 7:
                        data.enforceInterface(descriptor);
                        onExitFailure(data.readInt(), data.readString());
                        reply.writeNoException();
                        return true;
                    case 8:
                        data.enforceInterface(descriptor);
                        onAddResourceSuccess(data.readString());
                        reply.writeNoException();
                        return true;
                    case 9:
                        data.enforceInterface(descriptor);
                        onAddResourceFailure(data.readString(), data.readInt(), data.readString());
                        // No reply is written because the Proxy sent this one-way with no reply
                        // parcel; the same holds for every case below except 11 and 22.
                        return true;
                    case 10:
                        data.enforceInterface(descriptor);
                        // Map values are unparcelled with this Stub's class loader, so any
                        // Parcelable value class must be visible to it. The int after the tag is
                        // the async flag, and non-zero means true.
                        receiveMessage(data.readString(), data.readHashMap(getClass().getClassLoader()), data.readInt(), data.readInt() != 0);
                        return true;
                    case 11:
                        data.enforceInterface(descriptor);
                        String _result = receiveMessageSync(data.readString(), data.readHashMap(getClass().getClassLoader()), data.readInt());
                        // The no-exception header must come before the string, because the Proxy
                        // calls readException before readString.
                        reply.writeNoException();
                        reply.writeString(_result);
                        return true;
                    case 12:
                        data.enforceInterface(descriptor);
                        reportException(data.readInt(), data.readString(), data.readString(), data.readString(), data.readString());
                        return true;
                    case 13:
                        data.enforceInterface(descriptor);
                        reportStatistic(data.readString(), data.readString());
                        return true;
                    case 14:
                        data.enforceInterface(descriptor);
                        // createByteArray returns null for an array that was written as null, so
                        // sendRpc implementations may receive a null header or body.
                        sendRpc(data.readString(), data.createByteArray(), data.createByteArray());
                        return true;
                    case 15:
                        data.enforceInterface(descriptor);
                        openWebSocket(data.readString(), data.readString(), data.readInt());
                        return true;
                    case 16:
                        data.enforceInterface(descriptor);
                        sendWebSocketText(data.readString(), data.readInt());
                        return true;
                    case 17:
                        data.enforceInterface(descriptor);
                        sendWebSocketBinary(data.createByteArray(), data.readInt());
                        return true;
                    case 18:
                        data.enforceInterface(descriptor);
                        closeWebSocket(data.readInt());
                        return true;
                    case 19:
                        data.enforceInterface(descriptor);
                        // Eight values in the Proxy's write order: method, url, body, header, then
                        // read, write and connect timeouts, and tag.
                        sendHttp(data.readInt(), data.readString(), data.createByteArray(), data.readString(), data.readInt(), data.readInt(), data.readInt(), data.readInt());
                        return true;
                    case 20:
                        data.enforceInterface(descriptor);
                        cancelHttp(data.readInt());
                        return true;
                    case 21:
                        data.enforceInterface(descriptor);
                        downloadFile(data.readString(), data.readInt());
                        return true;
                    case 22:
                        data.enforceInterface(descriptor);
                        // Any non-zero int is taken as true for hasStarBanner, and the result goes
                        // back as exactly 1 or 0.
                        boolean _result2 = onCrashHappen(data.readString(), data.readString(), data.readInt() != 0);
                        reply.writeNoException();
                        reply.writeInt(_result2 ? 1 : 0);
                        return true;
                    case 23:
                        data.enforceInterface(descriptor);
                        onGetFpsCallback(data.readInt(), data.readInt());
                        return true;
                }
            } else {
                reply.writeString(descriptor);
                return true;
            }
            // Codes outside 1 to 23 fall through to Binder's default handling, which covers the
            // framework's own codes and otherwise returns false.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Calling side: each method writes the descriptor and its arguments, then sends them with
         * a fixed code through the remote binder; the binder is its only state.
         */
        public static class Proxy implements GameCallback {

            /**
             * Set by the constructor; it is public and not final, so code that replaces it
             * redirects every later call.
             */
            public IBinder remote;

            public Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onInitSuccess() throws RemoteException {
                // One parcel for the arguments and one for the reply, both taken from Parcel's
                // pool; finally returns both even when transact or readException throws.
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this call wait until the other side's onTransact returns.
                    this.remote.transact(1, obtain, obtain2, 0);
                    // Rethrows any exception the other side recorded in the reply; on success it
                    // just consumes the no-exception header.
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void onInitFailure(int errorCode, String errorMessage) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    // Int first, then string, the order that case 2 reads them.
                    obtain.writeInt(errorCode);
                    obtain.writeString(errorMessage);
                    this.remote.transact(2, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void onReady() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(3, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void onStartSuccess() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(4, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void onStartFailure(int errorCode, String errorMessage) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeInt(errorCode);
                    obtain.writeString(errorMessage);
                    this.remote.transact(5, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void onExitSuccess() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(6, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void onExitFailure(int errorCode, String errorMessage) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeInt(errorCode);
                    obtain.writeString(errorMessage);
                    this.remote.transact(7, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void onAddResourceSuccess(String path) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(path);
                    this.remote.transact(8, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void onAddResourceFailure(String path, int errorCode, String errorMessage) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(path);
                    obtain.writeInt(errorCode);
                    obtain.writeString(errorMessage);
                    // One-way: no reply parcel is passed, the call returns without waiting, and
                    // remote exceptions are not reported here.
                    this.remote.transact(9, obtain, null, FLAG_ONEWAY);
                } finally {
                    // Recycling right after transact is enough here, because the one-way call has
                    // already been sent when transact returns.
                    obtain.recycle();
                }
            }

            @Override
            public void receiveMessage(String type, Map extra, int tag, boolean async) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(type);
                    // writeMap accepts null, and readHashMap on the other side then returns null.
                    obtain.writeMap(extra);
                    obtain.writeInt(tag);
                    // The boolean travels as 1 or 0, and case 10 reads it back with non-zero
                    // meaning true.
                    obtain.writeInt(async ? 1 : 0);
                    this.remote.transact(10, obtain, null, FLAG_ONEWAY);
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public String receiveMessageSync(String type, Map extra, int tag) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(type);
                    obtain.writeMap(extra);
                    obtain.writeInt(tag);
                    this.remote.transact(11, obtain, obtain2, 0);
                    obtain2.readException();
                    // The string is read only after readException succeeds; on a remote exception
                    // nothing is read, and the exception propagates once finally has recycled both
                    // parcels.
                    return obtain2.readString();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void reportException(int type, String location, String message, String content, String extra) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    // One int then four strings, the order case 12 reads them back.
                    obtain.writeInt(type);
                    obtain.writeString(location);
                    obtain.writeString(message);
                    obtain.writeString(content);
                    obtain.writeString(extra);
                    this.remote.transact(12, obtain, null, FLAG_ONEWAY);
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public void reportStatistic(String event, String extraJson) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(event);
                    obtain.writeString(extraJson);
                    this.remote.transact(13, obtain, null, FLAG_ONEWAY);
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public void sendRpc(String context, byte[] header, byte[] body) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(context);
                    // A null array is written as length -1, and createByteArray in case 14 turns
                    // it back into null.
                    obtain.writeByteArray(header);
                    obtain.writeByteArray(body);
                    this.remote.transact(14, obtain, null, FLAG_ONEWAY);
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public void openWebSocket(String url, String protocol, int tag) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(url);
                    obtain.writeString(protocol);
                    // The tag goes last, after url and protocol; the text, binary and close calls
                    // also end with an int tag.
                    obtain.writeInt(tag);
                    this.remote.transact(15, obtain, null, FLAG_ONEWAY);
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public void sendWebSocketText(String text, int tag) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(text);
                    obtain.writeInt(tag);
                    this.remote.transact(16, obtain, null, FLAG_ONEWAY);
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public void sendWebSocketBinary(byte[] binary, int tag) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    // The array comes before the tag here, and case 17 reads createByteArray first
                    // to match.
                    obtain.writeByteArray(binary);
                    obtain.writeInt(tag);
                    this.remote.transact(17, obtain, null, FLAG_ONEWAY);
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public void closeWebSocket(int tag) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeInt(tag);
                    this.remote.transact(18, obtain, null, FLAG_ONEWAY);
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public void sendHttp(int method, String url, byte[] body, String header, int readTimeout, int writeTimeout, int connectTimeout, int tag) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeInt(method);
                    obtain.writeString(url);
                    // The body array sits between two strings, so case 19 must call
                    // createByteArray at exactly this position.
                    obtain.writeByteArray(body);
                    obtain.writeString(header);
                    obtain.writeInt(readTimeout);
                    obtain.writeInt(writeTimeout);
                    obtain.writeInt(connectTimeout);
                    obtain.writeInt(tag);
                    this.remote.transact(19, obtain, null, FLAG_ONEWAY);
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public void cancelHttp(int tag) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeInt(tag);
                    this.remote.transact(20, obtain, null, FLAG_ONEWAY);
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public void downloadFile(String url, int tag) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(url);
                    obtain.writeInt(tag);
                    this.remote.transact(21, obtain, null, FLAG_ONEWAY);
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public boolean onCrashHappen(String stackTrace, String message, boolean hasStarBanner) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(stackTrace);
                    obtain.writeString(message);
                    obtain.writeInt(hasStarBanner ? 1 : 0);
                    // Flag 0: unlike the one-way calls around it, this blocks until the other
                    // side's onCrashHappen returns its answer.
                    this.remote.transact(22, obtain, obtain2, 0);
                    obtain2.readException();
                    // Any non-zero reply counts as true; case 22 writes exactly 1 or 0.
                    return obtain2.readInt() != 0;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void onGetFpsCallback(int fps, int frameCount) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeInt(fps);
                    obtain.writeInt(frameCount);
                    // The last one-way call, code 23, matching the final case in onTransact, where
                    // two ints are read in the same fps-then-frameCount order.
                    this.remote.transact(23, obtain, null, FLAG_ONEWAY);
                } finally {
                    obtain.recycle();
                }
            }
        }
    }
}
