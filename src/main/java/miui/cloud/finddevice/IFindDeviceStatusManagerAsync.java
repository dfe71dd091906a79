/*
 * Defines a Binder interface with eight operations, each taking one or two callback binders and
 * returning a boolean, along with the Stub a service extends to receive calls and the Proxy a
 * client uses to send them. A client obtains an instance through Stub.asInterface. Across
 * processes, each Proxy method writes the interface token, any boolean flag and the callback
 * binders into a Parcel, makes a blocking transact with a fixed code, rethrows any remote
 * exception, and reads one int back as the result. On the receiving side, onTransact checks the
 * token, reads the same fields in the same order, calls the abstract method, and replies with a
 * no-exception header plus that int. Default returns false from every operation and null as its
 * binder.
 */
package miui.cloud.finddevice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every operation reports its outcome as a boolean returned to the caller, and the callbacks
 * travel as binders, so the receiving side gets an object it can call across processes.
 */
public interface IFindDeviceStatusManagerAsync extends IInterface {
   /**
    * Written as the interface token of each user call and checked by onTransact, so both sides
    * must use the same string or enforceInterface rejects the call.
    */
   String DESCRIPTOR = "miui.cloud.finddevice.IFindDeviceStatusManagerAsync";

   boolean close(IFindDeviceOperationResultCallback callback) throws RemoteException;

   boolean ft(IFindDeviceOperationResultCallback callback) throws RemoteException;

   boolean getFindDeviceInfo(IFindDeviceInfoCallback callback) throws RemoteException;

   boolean getFindDeviceInfoWithLockMessageFromServer(IFindDeviceOperationResultCallback callback, IFindDeviceInfoWithLockMessageCallback infoCallback) throws RemoteException;

   boolean open(boolean enable, IFindDeviceOperationResultCallback callback) throws RemoteException;

   boolean purge(IFindDeviceOperationResultCallback callback) throws RemoteException;

   boolean unlock(IFindDeviceOperationResultCallback callback) throws RemoteException;

   boolean withdraw(IFindDeviceOperationResultCallback callback) throws RemoteException;

   /**
    * A service extends this class and implements the eight operations. The constructor registers
    * the object under DESCRIPTOR, which lets a caller in the same process get it directly instead
    * of a Proxy.
    */
   public abstract static class Stub extends Binder implements IFindDeviceStatusManagerAsync {
      /**
       * Codes 1 to 8 fall in the range that starts at IBinder.FIRST_CALL_TRANSACTION, which is 1,
       * so each of these calls has its token checked. Proxy and onTransact share these constants,
       * and changing a number on one side only would route a call to the wrong method.
       */
      static final int TRANSACTION_close = 3;
      static final int TRANSACTION_ft = 6;
      static final int TRANSACTION_getFindDeviceInfo = 1;
      static final int TRANSACTION_getFindDeviceInfoWithLockMessageFromServer = 7;
      static final int TRANSACTION_open = 2;
      static final int TRANSACTION_purge = 4;
      static final int TRANSACTION_unlock = 5;
      static final int TRANSACTION_withdraw = 8;

      public Stub() {
         // Makes queryLocalInterface(DESCRIPTOR) return this object, which is how asInterface
         // recognises a same-process binder.
         this.attachInterface(this, DESCRIPTOR);
      }

      /**
       * Returns null for a null binder, the object itself when it is local and implements this
       * interface, and a new Proxy wrapping the binder in every other case.
       */
      public static IFindDeviceStatusManagerAsync asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            return localInterface != null && localInterface instanceof IFindDeviceStatusManagerAsync ? (IFindDeviceStatusManagerAsync)localInterface : new IFindDeviceStatusManagerAsync.Stub.Proxy(binder);
         }
      }

      public IBinder asBinder() {
         return this;
      }

      /**
       * Dispatches on the transaction code, and each branch reads its arguments in exactly the
       * order the matching Proxy method wrote them.
       */
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         // Only user codes, from IBinder.FIRST_CALL_TRANSACTION to IBinder.LAST_CALL_TRANSACTION,
         // carry an interface token.
         // System transactions such as the descriptor query have none, so enforcing on them would
         // fail.
         if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface(DESCRIPTOR);
         }

         boolean result;
         switch(code) {
         case IBinder.INTERFACE_TRANSACTION:
            // The reply holds only the descriptor string, with no exception header.
            reply.writeString(DESCRIPTOR);
            return true;
         case TRANSACTION_getFindDeviceInfo:
            // The callback comes from the binder that Proxy wrote with writeStrongInterface and is
            // passed to the implementation as its only argument.
            boolean findDeviceInfo = this.getFindDeviceInfo(IFindDeviceInfoCallback.Stub.asInterface(data.readStrongBinder()));
            // The reply is a no-exception header followed by the result as 1 or 0, which is the
            // layout Proxy expects when it calls readException and then readInt.
            reply.writeNoException();
            reply.writeInt(findDeviceInfo ? 1 : 0);
            return true;
         case TRANSACTION_open:
            boolean enable;
            // Any nonzero int counts as true. The flag is read before the callback binder because
            // Proxy.open writes it first.
            if (data.readInt() != 0) {
               enable = true;
            } else {
               enable = false;
            }

            result = this.open(enable, IFindDeviceOperationResultCallback.Stub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
         case TRANSACTION_close:
            result = this.close(IFindDeviceOperationResultCallback.Stub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
         case TRANSACTION_purge:
            result = this.purge(IFindDeviceOperationResultCallback.Stub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
         case TRANSACTION_unlock:
            result = this.unlock(IFindDeviceOperationResultCallback.Stub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
         case TRANSACTION_ft:
            result = this.ft(IFindDeviceOperationResultCallback.Stub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
         case TRANSACTION_getFindDeviceInfoWithLockMessageFromServer:
            // Reads the result callback first and the info callback second, matching the order
            // Proxy writes them; swapping the reads would hand each binder to the wrong parameter.
            boolean withLockMessage = this.getFindDeviceInfoWithLockMessageFromServer(IFindDeviceOperationResultCallback.Stub.asInterface(data.readStrongBinder()), IFindDeviceInfoWithLockMessageCallback.Stub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            reply.writeInt(withLockMessage ? 1 : 0);
            return true;
         case TRANSACTION_withdraw:
            result = this.withdraw(IFindDeviceOperationResultCallback.Stub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
         default:
            // Codes outside this switch go to Binder's default handling, which returns false for
            // codes it does not know.
            return super.onTransact(code, data, reply, flags);
         }
      }

      /**
       * Client side of the interface, holding the service binder. Each method obtains a request
       * Parcel and a reply Parcel and blocks until the service answers.
       */
      private static class Proxy implements IFindDeviceStatusManagerAsync {
         /**
          * The service binder every call is sent through; asBinder also returns it.
          */
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public boolean close(IFindDeviceOperationResultCallback callback) throws RemoteException {
            // Both Parcels come from a pool and go back in the finally block, even when transact
            // or readException throws.
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean result = false;

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeStrongInterface(callback);
               // A flags value of 0 makes the call synchronous, so the reply is filled in by the
               // time transact returns.
               this.mRemote.transact(Stub.TRANSACTION_close, data, reply, 0);
               // If the service wrote an exception, it is rethrown here, before any attempt to
               // read the result int that follows only a no-exception header.
               reply.readException();
               // Decodes the reply int with nonzero as true, matching the 1 or 0 written by
               // onTransact.
               if (reply.readInt() != 0) {
                  result = true;
               }
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Follows the same request and reply sequence as close, using TRANSACTION_ft.
          */
         public boolean ft(IFindDeviceOperationResultCallback callback) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean result = false;

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeStrongInterface(callback);
               this.mRemote.transact(Stub.TRANSACTION_ft, data, reply, 0);
               reply.readException();
               if (reply.readInt() != 0) {
                  result = true;
               }
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Takes an IFindDeviceInfoCallback rather than the operation result callback, but the
          * marshalling is otherwise the same as close.
          */
         public boolean getFindDeviceInfo(IFindDeviceInfoCallback callback) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean result = false;

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeStrongInterface(callback);
               this.mRemote.transact(Stub.TRANSACTION_getFindDeviceInfo, data, reply, 0);
               reply.readException();
               if (reply.readInt() != 0) {
                  result = true;
               }
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * The only call that carries two binders.
          */
         public boolean getFindDeviceInfoWithLockMessageFromServer(IFindDeviceOperationResultCallback callback, IFindDeviceInfoWithLockMessageCallback infoCallback) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean result = false;

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeStrongInterface(callback);
               // Must follow the first callback, because onTransact reads the result callback
               // before the info callback.
               data.writeStrongInterface(infoCallback);
               this.mRemote.transact(Stub.TRANSACTION_getFindDeviceInfoWithLockMessageFromServer, data, reply, 0);
               reply.readException();
               if (reply.readInt() != 0) {
                  result = true;
               }
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Returns the same string that each call writes as its token.
          */
         public String getInterfaceDescriptor() {
            return DESCRIPTOR;
         }

         public boolean open(boolean enable, IFindDeviceOperationResultCallback callback) throws RemoteException {
            // Starts true and becomes false when the reply int is 0, so the outcome matches the
            // other methods: nonzero means true.
            boolean result = true;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               // The flag is written before the callback, as 1 or 0, in the order onTransact reads
               // it.
               data.writeInt(enable ? 1 : 0);
               data.writeStrongInterface(callback);
               this.mRemote.transact(Stub.TRANSACTION_open, data, reply, 0);
               reply.readException();
               if (reply.readInt() == 0) {
                  result = false;
               }
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Follows the same request and reply sequence as close, using TRANSACTION_purge.
          */
         public boolean purge(IFindDeviceOperationResultCallback callback) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean result = false;

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeStrongInterface(callback);
               this.mRemote.transact(Stub.TRANSACTION_purge, data, reply, 0);
               reply.readException();
               if (reply.readInt() != 0) {
                  result = true;
               }
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Follows the same request and reply sequence as close, using TRANSACTION_unlock.
          */
         public boolean unlock(IFindDeviceOperationResultCallback callback) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean result = false;

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeStrongInterface(callback);
               this.mRemote.transact(Stub.TRANSACTION_unlock, data, reply, 0);
               reply.readException();
               if (reply.readInt() != 0) {
                  result = true;
               }
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Follows the same request and reply sequence as close, using TRANSACTION_withdraw.
          */
         public boolean withdraw(IFindDeviceOperationResultCallback callback) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean result = false;

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeStrongInterface(callback);
               this.mRemote.transact(Stub.TRANSACTION_withdraw, data, reply, 0);
               reply.readException();
               if (reply.readInt() != 0) {
                  result = true;
               }
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }
      }
   }

   /**
    * Every operation returns false without touching its callbacks, and asBinder returns null, so
    * this implementation has no binder to hand to another process.
    */
   public static class Default implements IFindDeviceStatusManagerAsync {
      public IBinder asBinder() {
         return null;
      }

      public boolean close(IFindDeviceOperationResultCallback callback) throws RemoteException {
         return false;
      }

      public boolean ft(IFindDeviceOperationResultCallback callback) throws RemoteException {
         return false;
      }

      public boolean getFindDeviceInfo(IFindDeviceInfoCallback callback) throws RemoteException {
         return false;
      }

      public boolean getFindDeviceInfoWithLockMessageFromServer(IFindDeviceOperationResultCallback callback, IFindDeviceInfoWithLockMessageCallback infoCallback) throws RemoteException {
         return false;
      }

      public boolean open(boolean enable, IFindDeviceOperationResultCallback callback) throws RemoteException {
         return false;
      }

      public boolean purge(IFindDeviceOperationResultCallback callback) throws RemoteException {
         return false;
      }

      public boolean unlock(IFindDeviceOperationResultCallback callback) throws RemoteException {
         return false;
      }

      public boolean withdraw(IFindDeviceOperationResultCallback callback) throws RemoteException {
         return false;
      }
   }
}
