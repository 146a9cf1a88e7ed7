package app.wrapper;

import android.os.IBinder;

import app.binder.BaseProxy;

public final class ObjectWrapperProxy extends BaseProxy implements ObjectWrapper {
    /**
     * Package-private, so proxies are only created through Stub.asInterface. The descriptor must
     * equal the Stub's.
     */
    ObjectWrapperProxy(IBinder delegate) {
        super(delegate, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
