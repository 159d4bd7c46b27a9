/*
 * Compile-only stand-in for the vendor firmware's android.content.pm.IPackageManager: its
 * 4-argument deletePackageAsUser, which the platform jar has only in a 5-argument form. At run time
 * Robolectric loads the platform's own class first.
 */
package android.content.pm;

import android.os.IBinder;
import android.os.RemoteException;

public interface IPackageManager {

    void deletePackageAsUser(String packageName, IPackageDeleteObserver observer, int userId,
            int flags) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements IPackageManager {
        /**
         * Always null; the platform's version wraps a non-null binder.
         */
        public static IPackageManager asInterface(IBinder obj) {
            return null;
        }
    }
}
