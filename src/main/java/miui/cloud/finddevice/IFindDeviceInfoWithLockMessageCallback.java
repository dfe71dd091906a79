/*
 * Sends a FindDeviceInfoWithLockMessage to a listener as a one-way Binder call. asInterface hands
 * back the Stub itself for an in-process binder or wraps a remote one in a Proxy. Proxy.onData
 * parcels the token and the message and transacts code 1 with no reply. Stub.onTransact verifies
 * the token, rebuilds the message with its CREATOR and invokes the subclass's onData. Default does
 * nothing, and its asBinder returns null.
 */
package miui.cloud.finddevice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Parcelable.Creator;
import android.os.RemoteException;

public interface IFindDeviceInfoWithLockMessageCallback extends IInterface {
   String DESCRIPTOR = "miui.cloud.finddevice.IFindDeviceInfoWithLockMessageCallback";

   void onData(FindDeviceInfoWithLockMessage message) throws RemoteException;

   public abstract static class Stub extends Binder implements IFindDeviceInfoWithLockMessageCallback {
      /**
       * Proxy.onData and the onTransact switch both rely on this code. Changing only one of them
       * makes calls fall through to Binder's default handling.
       */
      static final int TRANSACTION_onData = 1;

      public Stub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      public static IFindDeviceInfoWithLockMessageCallback asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // A new Proxy is built on every call for a binder without a matching local interface.
            return localInterface != null && localInterface instanceof IFindDeviceInfoWithLockMessageCallback ? (IFindDeviceInfoWithLockMessageCallback)localInterface : new Stub.Proxy(binder);
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface(DESCRIPTOR);
         }

         if (code == IBinder.INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
         } else {
            switch (code) {
            case TRANSACTION_onData:
               this.onData(_Parcel.readTypedObject(data, FindDeviceInfoWithLockMessage.CREATOR));
               // Nothing is written to reply, because the Proxy sends one way and reads no answer.
               return true;
            default:
               return super.onTransact(code, data, reply, flags);
            }
         }
      }

      private static class Proxy implements IFindDeviceInfoWithLockMessageCallback {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return DESCRIPTOR;
         }

         public void onData(FindDeviceInfoWithLockMessage message) throws RemoteException {
            // The parcel comes from a pool, and the finally block recycles it whether transact
            // returns or throws RemoteException.
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               _Parcel.writeTypedObject(data, message, 0);
               this.mRemote.transact(Stub.TRANSACTION_onData, data, null, IBinder.FLAG_ONEWAY);
            } finally {
               data.recycle();
            }

         }
      }
   }

   public static class Default implements IFindDeviceInfoWithLockMessageCallback {
      public IBinder asBinder() {
         return null;
      }

      public void onData(FindDeviceInfoWithLockMessage message) throws RemoteException {
      }
   }

   class _Parcel {
      /**
       * Encodes the message as int 1 plus its fields, or as a lone int 0 when it is null.
       */
      private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T parcelable, int flags) {
         if (parcelable != null) {
            parcel.writeInt(1);
            parcelable.writeToParcel(parcel, flags);
         } else {
            parcel.writeInt(0);
         }

      }

      /**
       * Reads the flag first; 0 gives null without touching the creator.
       */
      private static <T> T readTypedObject(Parcel parcel, Creator<T> creator) {
         return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
      }
   }
}
