// Stand-in for androidx.profileinstaller's ProfileInstallerInitializer (an AAR that this build cannot use):
// only the type the app's merged runnable names.
package androidx.profileinstaller;

public class ProfileInstallerInitializer {
}
