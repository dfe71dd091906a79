/*
 * Reports a FindDeviceOperationResult back to a caller over Binder without blocking the sender.
 * The sending side gets a Proxy from asInterface and calls onData, which writes the interface
 * token and the result, marked as present or null, and transacts code 1 one way. The receiving
 * Stub subclass gets onData from onTransact once the token check and the result's CREATOR have
 * run. _Parcel keeps the write and read formats in step.
 */
package miui.cloud.finddevice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Parcelable.Creator;
import android.os.RemoteException;

public interface IFindDeviceOperationResultCallback extends IInterface {
   String DESCRIPTOR = "miui.cloud.finddevice.IFindDeviceOperationResultCallback";

   void onData(FindDeviceOperationResult result) throws RemoteException;

   public abstract static class Stub extends Binder implements IFindDeviceOperationResultCallback {
      static final int TRANSACTION_onData = 1;

      public Stub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      /**
       * An in-process binder returns the attached Stub directly, so onData runs on the caller's
       * thread with the same object and no parceling.
       */
      public static IFindDeviceOperationResultCallback asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            return localInterface != null && localInterface instanceof IFindDeviceOperationResultCallback ? (IFindDeviceOperationResultCallback)localInterface : new Stub.Proxy(binder);
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface(DESCRIPTOR);
         }

         // The descriptor query is handled before the switch and outside the token-checked range.
         if (code == IBinder.INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
         } else {
            switch (code) {
            case TRANSACTION_onData:
               this.onData(_Parcel.readTypedObject(data, FindDeviceOperationResult.CREATOR));
               return true;
            default:
               // Codes other than 1 and INTERFACE_TRANSACTION go to Binder.onTransact.
               return super.onTransact(code, data, reply, flags);
            }
         }
      }

      private static class Proxy implements IFindDeviceOperationResultCallback {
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

         public void onData(FindDeviceOperationResult result) throws RemoteException {
            // The parcel is recycled in finally, so an exception from transact does not leak it
            // from the pool.
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               _Parcel.writeTypedObject(data, result, 0);
               this.mRemote.transact(Stub.TRANSACTION_onData, data, null, IBinder.FLAG_ONEWAY);
            } finally {
               data.recycle();
            }

         }
      }
   }

   public static class Default implements IFindDeviceOperationResultCallback {
      public IBinder asBinder() {
         return null;
      }

      public void onData(FindDeviceOperationResult result) throws RemoteException {
      }
   }

   class _Parcel {
      /**
       * Example: a null result writes only int 0, while a non-null one writes int 1 and then the
       * result's own fields with flags 0.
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
       * A non-zero flag means a result follows; 0 returns null.
       */
      private static <T> T readTypedObject(Parcel parcel, Creator<T> creator) {
         return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
      }
   }
}
