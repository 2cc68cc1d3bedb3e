package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder client. Each call writes the token first and then its arguments, in the exact order the
 * remote side reads them.
 */
public final class ServiceProxy extends BinderProxyBase {

    public final ServiceInterface fetchBinder(BinderInterface token, String caller, int userId) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtils.writeBinder(data, token);
        data.writeString(caller);
        data.writeInt(userId);
        // Transaction codes 2, 8, 4 and 7 must match the remote dispatcher. The four methods
        // differ only in code and payload.
        Parcel reply2 = transact(data, 2);
        ServiceInterface asInterface = BinderInterface.asInterface(reply2.readStrongBinder());
        // The reply binder is read before recycling, because a recycled parcel must not be read
        // again.
        reply2.recycle();
        return asInterface;
    }

    public final ServiceInterface fetchBinderWithExtra(BinderInterface token, String caller, int userId, BinderInterface extra) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtils.writeBinder(data, token);
        data.writeString(caller);
        data.writeInt(userId);
        ParcelUtils.writeBinder(data, extra);
        Parcel reply2 = transact(data, 8);
        ServiceInterface asInterface = BinderInterface.asInterface(reply2.readStrongBinder());
        reply2.recycle();
        return asInterface;
    }

    public final ServiceInterface fetchBinderByName(BinderInterface token, String componentName, int userId) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtils.writeBinder(data, token);
        data.writeString(componentName);
        data.writeInt(userId);
        Parcel reply2 = transact(data, 4);
        ServiceInterface asInterface = BinderInterface.asInterface(reply2.readStrongBinder());
        reply2.recycle();
        return asInterface;
    }

    public final ServiceInterface fetchBinderFlagged(BinderInterface token, String caller, boolean flag, long requestId) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtils.writeBinder(data, token);
        data.writeString(caller);
        // The boolean is sent as an int, 1 or 0, followed by the request id as a long.
        data.writeInt(flag ? 1 : 0);
        data.writeLong(requestId);
        Parcel reply2 = transact(data, 7);
        ServiceInterface asInterface = BinderInterface.asInterface(reply2.readStrongBinder());
        reply2.recycle();
        return asInterface;
    }

    public ServiceProxy(final IBinder iBinder, final String str, final int i) {
        super(iBinder, str, i);
    }
}
