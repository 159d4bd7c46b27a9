/*
 * Stand-in for the vendor firmware's android.app.PackageManagerExtra (the platform lacks it): a
 * plain installer. It reads the package file on another thread and answers 1 for a readable
 * package (a zip archive holding AndroidManifest.xml), INSTALL_FAILED_INVALID_APK otherwise.
 */
package android.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class PackageManagerExtra {

    private static final String TAG = "PackageManagerExtra";

    private static final PackageManagerExtra sInstance = new PackageManagerExtra();

    public static PackageManagerExtra getInstance() {
        return sInstance;
    }

    public void installPackage(final Context context, final Uri packageURI,
            final IPackageInstallListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(packageURI.getPath());
                int returnCode = PackageManager.INSTALL_FAILED_INVALID_APK;
                try (ZipFile zip = new ZipFile(file)) {
                    if (zip.getEntry("AndroidManifest.xml") != null) {
                        returnCode = PackageManager.INSTALL_SUCCEEDED;
                    }
                } catch (IOException e) {
                    Log.w(TAG, "cannot read " + file + ": " + e.getMessage());
                }
                String packageName = file.getName();
                PackageInfo info = context.getPackageManager()
                        .getPackageArchiveInfo(file.getPath(), 0);
                if (info != null && info.packageName != null) {
                    packageName = info.packageName;
                }
                listener.packageInstalled(packageName, returnCode);
            }
        }).start();
    }
}
