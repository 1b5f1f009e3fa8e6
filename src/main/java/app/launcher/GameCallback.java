package app.launcher;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Binder interface spanning two processes. Each method has a fixed transaction code, 1 through 23
 * in declaration order. Both sides must agree on that numbering and on argument order.
 */
public interface GameCallback extends IInterface {
    void onInitSuccess() throws RemoteException;

    void onInitFailure(int errorCode, String errorMessage) throws RemoteException;

    void onReady() throws RemoteException;

    void onStartSuccess() throws RemoteException;

    void onStartFailure(int errorCode, String errorMessage) throws RemoteException;

    void onExitSuccess() throws RemoteException;

    void onExitFailure(int errorCode, String errorMessage) throws RemoteException;

    void onAddResourceSuccess(String resourceId) throws RemoteException;

    /**
     * From here on, every call except requestData and checkResource is sent one-way. The caller
     * does not wait, and no remote exception comes back.
     */
    void onAddResourceFailure(String resourceId, int errorCode, String errorMessage) throws RemoteException;

    void notifyEvent(String type, Map params, int flags, boolean isWakeUp) throws RemoteException;

    /**
     * One of only two calls that return a value. The caller blocks until the other side replies.
     */
    String requestData(String key, Map params, int priority) throws RemoteException;

    void onNetworkResult(int socketId, String address, String port, String sessionData, String identifier) throws RemoteException;

    void onMessage(String channel, String payload) throws RemoteException;

    void sendRpc(String methodName, byte[] params, byte[] callback) throws RemoteException;

    void openWebSocket(String url, String protocols, int id) throws RemoteException;

    void sendWebSocketText(String text, int id) throws RemoteException;

    void sendWebSocketBinary(byte[] data, int id) throws RemoteException;

    void closeWebSocket(int id) throws RemoteException;

    void sendHttp(int id, String url, byte[] body, String method, int connectTimeout, int readTimeout, int writeTimeout, int retryCount) throws RemoteException;

    void cancelHttp(int id) throws RemoteException;

    void downloadFile(String url, int id) throws RemoteException;

    boolean checkResource(String resourcePath, String resourceHash, boolean forceUpdate) throws RemoteException;

    void onStatusChanged(int status, int flags) throws RemoteException;

    public static abstract class Stub extends Binder implements GameCallback {

        /**
         * Must equal the descriptor on the remote side. It is written as the first token of every
         * request and checked on arrival.
         */
        private static final String DESCRIPTOR = "com.garvitor.unity3d.IGameCallback";

        public Stub() {
            // Registers this object under the descriptor, so asInterface in the same process
            // returns it directly rather than wrapping it in a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the local object when the binder lives in this
         * process. Otherwise it returns a Proxy that marshals every call.
         */
        public static GameCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface queryLocalInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface != null && (queryLocalInterface instanceof GameCallback)) {
                return (GameCallback) queryLocalInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // INTERFACE_TRANSACTION is the framework's descriptor query. It is answered with the
            // descriptor alone and carries no interface token.
            if (code != INTERFACE_TRANSACTION) {
                switch (code) {
                    case 1:
                        // enforceInterface rejects data whose leading token is not this
                        // descriptor, before any argument is read.
                        data.enforceInterface(descriptor);
                        onInitSuccess();
                        // Two-way codes write the no-exception header so the caller's
                        // readException returns normally.
                        reply.writeNoException();
                        return true;
                    case 2:
                        data.enforceInterface(descriptor);
                        // Arguments are read in exactly the order the Proxy writes them.
                        // Reordering either side misreads every later field.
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
                        // One-way code: the sender passed no reply parcel, so nothing is written
                        // back.
                        return true;
                    case 10:
                        data.enforceInterface(descriptor);
                        // The map is read with this class's loader, which must resolve every value
                        // type the sender put in it. The boolean travels as an int, and any
                        // nonzero value means true.
                        notifyEvent(data.readString(), data.readHashMap(getClass().getClassLoader()), data.readInt(), data.readInt() != 0);
                        return true;
                    case 11:
                        data.enforceInterface(descriptor);
                        String _result = requestData(data.readString(), data.readHashMap(getClass().getClassLoader()), data.readInt());
                        reply.writeNoException();
                        // The result follows the no-exception header, matching the Proxy's
                        // readException followed by readString.
                        reply.writeString(_result);
                        return true;
                    case 12:
                        data.enforceInterface(descriptor);
                        onNetworkResult(data.readInt(), data.readString(), data.readString(), data.readString(), data.readString());
                        return true;
                    case 13:
                        data.enforceInterface(descriptor);
                        onMessage(data.readString(), data.readString());
                        return true;
                    case 14:
                        data.enforceInterface(descriptor);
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
                        // Eight values in the Proxy's write order: id, url, body, method, then
                        // connect, read and write timeouts, and retry count.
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
                        boolean _result2 = checkResource(data.readString(), data.readString(), data.readInt() != 0);
                        reply.writeNoException();
                        // Boolean result encoded as 1 or 0.
                        reply.writeInt(_result2 ? 1 : 0);
                        return true;
                    case 23:
                        data.enforceInterface(descriptor);
                        onStatusChanged(data.readInt(), data.readInt());
                        return true;
                }
            } else {
                reply.writeString(descriptor);
                return true;
            }
            // Codes outside 1 through 23 fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side, used when the binder belongs to another process. Each call writes the token
         * and the arguments, then transacts with the method's code.
         */
        public static class Proxy implements GameCallback {

            public IBinder remote;

            public Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, not this wrapper.
                return this.remote;
            }

            @Override
            public void onInitSuccess() throws RemoteException {
                // Two-way pattern: a request and a reply parcel, with flags 0, so the call blocks
                // until the other side returns.
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(1, obtain, obtain2, 0);
                    // Rethrows any exception the remote side wrote into the reply.
                    obtain2.readException();
                } finally {
                    // Both parcels return to the pool even when transact or readException throws.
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
            public void onAddResourceSuccess(String resourceId) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(resourceId);
                    this.remote.transact(8, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void onAddResourceFailure(String resourceId, int errorCode, String errorMessage) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(resourceId);
                    obtain.writeInt(errorCode);
                    obtain.writeString(errorMessage);
                    // Flag 1 is FLAG_ONEWAY. No reply parcel is passed, the call returns without
                    // waiting, and remote exceptions are not reported here.
                    this.remote.transact(9, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public void notifyEvent(String type, Map params, int flags, boolean isWakeUp) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(type);
                    // Pairs with readHashMap in the Stub; every key and value must be a type
                    // Parcel can write.
                    obtain.writeMap(params);
                    obtain.writeInt(flags);
                    obtain.writeInt(isWakeUp ? 1 : 0);
                    // One-way calls to the same binder are delivered in the order they were sent.
                    this.remote.transact(10, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public String requestData(String key, Map params, int priority) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(key);
                    obtain.writeMap(params);
                    obtain.writeInt(priority);
                    this.remote.transact(11, obtain, obtain2, 0);
                    obtain2.readException();
                    // The string is read only after readException, because the reply starts with
                    // the exception header.
                    return obtain2.readString();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void onNetworkResult(int socketId, String address, String port, String sessionData, String identifier) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeInt(socketId);
                    obtain.writeString(address);
                    obtain.writeString(port);
                    obtain.writeString(sessionData);
                    obtain.writeString(identifier);
                    this.remote.transact(12, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public void onMessage(String channel, String payload) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(channel);
                    obtain.writeString(payload);
                    this.remote.transact(13, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public void sendRpc(String methodName, byte[] params, byte[] callback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(methodName);
                    // A null array is allowed; createByteArray on the other side returns null for
                    // it.
                    obtain.writeByteArray(params);
                    obtain.writeByteArray(callback);
                    this.remote.transact(14, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public void openWebSocket(String url, String protocols, int id) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(url);
                    obtain.writeString(protocols);
                    obtain.writeInt(id);
                    this.remote.transact(15, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public void sendWebSocketText(String text, int id) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(text);
                    obtain.writeInt(id);
                    this.remote.transact(16, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public void sendWebSocketBinary(byte[] data, int id) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeByteArray(data);
                    obtain.writeInt(id);
                    this.remote.transact(17, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public void closeWebSocket(int id) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeInt(id);
                    this.remote.transact(18, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public void sendHttp(int id, String url, byte[] data, String method, int connectTimeout, int readTimeout, int writeTimeout, int retryCount) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeInt(id);
                    obtain.writeString(url);
                    obtain.writeByteArray(data);
                    obtain.writeString(method);
                    obtain.writeInt(connectTimeout);
                    obtain.writeInt(readTimeout);
                    obtain.writeInt(writeTimeout);
                    obtain.writeInt(retryCount);
                    this.remote.transact(19, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public void cancelHttp(int id) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeInt(id);
                    this.remote.transact(20, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public void downloadFile(String url, int id) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(url);
                    obtain.writeInt(id);
                    this.remote.transact(21, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public boolean checkResource(String resourcePath, String resourceHash, boolean forceUpdate) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(resourcePath);
                    obtain.writeString(resourceHash);
                    obtain.writeInt(forceUpdate ? 1 : 0);
                    // Blocks for the reply, which carries the boolean as an int.
                    this.remote.transact(22, obtain, obtain2, 0);
                    obtain2.readException();
                    // Any nonzero value counts as true, matching the Stub's 1 or 0.
                    return obtain2.readInt() != 0;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void onStatusChanged(int status, int flags) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeInt(status);
                    obtain.writeInt(flags);
                    this.remote.transact(23, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }
        }
    }
}
