/*
 * Client-side ObjectWrapper over a remote binder, created by ObjectWrapper.Stub.asInterface
 * through its package-private constructor.
 */
package app.wrapper;

import android.os.IBinder;

import com.google.android.gms.internal.common.zza;

public final class ObjectWrapperProxy extends zza implements ObjectWrapper {
    ObjectWrapperProxy(IBinder delegate) {
        super(delegate, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
