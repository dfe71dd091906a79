/*
 * Delivers FindDeviceInfo values one way over Binder. A sender turns an IBinder into a Proxy
 * through asInterface, and Proxy.onData writes the token and the info into a parcel and sends
 * transaction code 1. The receiving Stub subclass gets the call in onTransact, which checks the
 * token, rebuilds the info through its CREATOR and calls onData. Both sides encode the value
 * through the _Parcel pair, which marks null with a leading int.
 */
package miui.cloud.finddevice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Parcelable.Creator;
import android.os.RemoteException;

public interface IFindDeviceInfoCallback extends IInterface {
   String DESCRIPTOR = "miui.cloud.finddevice.IFindDeviceInfoCallback";

   void onData(FindDeviceInfo info) throws RemoteException;

   public abstract static class Stub extends Binder implements IFindDeviceInfoCallback {
      /**
       * Proxy.onData and the onTransact switch must agree on this code. Its value equals
       * IBinder.FIRST_CALL_TRANSACTION, so the token check applies to it.
       */
      static final int TRANSACTION_onData = 1;

      public Stub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      /**
       * A null binder gives null. A Stub in this process is returned as is, so calls skip
       * parceling. Any other binder gets a new Proxy on each call.
       */
      public static IFindDeviceInfoCallback asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            return localInterface != null && localInterface instanceof IFindDeviceInfoCallback ? (IFindDeviceInfoCallback)localInterface : new Stub.Proxy(binder);
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         // Only user call codes carry the token the Proxy writes. A mismatched token makes
         // enforceInterface throw SecurityException.
         if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface(DESCRIPTOR);
         }

         // INTERFACE_TRANSACTION sits outside the checked range, so it is answered without a
         // token.
         if (code == IBinder.INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
         } else {
            switch (code) {
            case TRANSACTION_onData:
               this.onData(_Parcel.readTypedObject(data, FindDeviceInfo.CREATOR));
               return true;
            default:
               return super.onTransact(code, data, reply, flags);
            }
         }
      }

      private static class Proxy implements IFindDeviceInfoCallback {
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

         public void onData(FindDeviceInfo info) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               _Parcel.writeTypedObject(data, info, 0);
               // FLAG_ONEWAY returns without waiting for the remote side. That is why no reply
               // parcel is passed, and the remote side's exceptions never come back here.
               this.mRemote.transact(Stub.TRANSACTION_onData, data, null, IBinder.FLAG_ONEWAY);
            } finally {
               data.recycle();
            }

         }
      }
   }

   public static class Default implements IFindDeviceInfoCallback {
      public IBinder asBinder() {
         return null;
      }

      public void onData(FindDeviceInfo info) throws RemoteException {
      }
   }

   class _Parcel {
      /**
       * A null value becomes one int 0; a non-null one becomes int 1 followed by its own fields.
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
       * A non-zero flag makes the creator read the fields and 0 gives null, so onData can receive
       * null when the sender passed null.
       */
      private static <T> T readTypedObject(Parcel parcel, Creator<T> creator) {
         return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
      }
   }
}
