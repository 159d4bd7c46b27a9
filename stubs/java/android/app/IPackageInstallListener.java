/*
 * Stand-in for the vendor firmware's android.app.IPackageInstallListener (the platform lacks it):
 * the answer of PackageManagerExtra.installPackage.
 */
package android.app;

public interface IPackageInstallListener {

    void packageInstalled(String packageName, int returnCode);
}
