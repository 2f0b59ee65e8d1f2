/*
 * Declares a binder interface for the IObjectWrapper descriptor, with an abstract stub that
 * registers that descriptor and converts a raw IBinder into an ObjectWrapper.
 */
package dynamic;

import android.os.IBinder;
import android.os.IInterface;

import common.BaseBinder;

public interface ObjectWrapper extends IInterface {

    public static abstract class ObjectWrapperStub extends BaseBinder implements ObjectWrapper {
        public ObjectWrapperStub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        public static ObjectWrapper asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            // A binder from this process yields its local object directly; any other binder is
            // wrapped in an ObjectWrapperProxy, and a null binder gives null.
            return queryLocalInterface instanceof ObjectWrapper ? (ObjectWrapper) queryLocalInterface : new ObjectWrapperProxy(iBinder);
        }
    }
}
