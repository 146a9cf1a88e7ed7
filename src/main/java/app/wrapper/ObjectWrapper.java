/*
 * Binder interface for the IObjectWrapper descriptor, whose Stub.asInterface turns an IBinder into
 * an ObjectWrapper. A null binder gives null. An object living in this process is returned
 * directly, and a binder from elsewhere is wrapped in ObjectWrapperProxy.
 */
package app.wrapper;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.common.zzb;

public interface ObjectWrapper extends IInterface {
    abstract static class Stub extends zzb implements ObjectWrapper {
        /**
         * The descriptor passed here is the same string asInterface queries for.
         */
        public Stub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        // Returns the local implementation when in the same process, otherwise a proxy.
        public static ObjectWrapper asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            else {
                IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
                if (localInterface instanceof ObjectWrapper) {
                    return (ObjectWrapper) localInterface;
                }
                else {
                    return new ObjectWrapperProxy(binder);
                }
            }
        }
    }
}
