package standin.glasses;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * Stand-in for the glasses' companion app (a host program on the phone that can't be had), set up
 * on Robolectric's shadows: the installed package, its token provider and its media service, which
 * plays the glasses. install(app) is the one entry for tests and the start command.
 *
 * The token provider always answers with a token, so the link client never starts the companion
 * app's authorisation activity.
 */
public final class GlassesCompanion {
    public static final String PACKAGE = "com.qualerix.sprite.aiapp";
    public static final String SERVICE_ACTION = "com.qualerix.sprite.aiapp.externalapp.MEDIA_STREAM_SERVICE";
    public static final String AUTH_AUTHORITY = "com.qualerix.sprite.aiapp.cxrl.provider";
    public static final String VERSION_NAME = "1.9.0";
    public static final int VERSION_CODE = 10110000;

    private GlassesCompanion() {}

    /** Installs the companion app and returns its media service (the glasses), which a run can read. */
    public static CompanionMediaService install(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = VERSION_NAME;
        info.versionCode = VERSION_CODE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);

        Robolectric.setupContentProvider(CompanionAuthProvider.class, AUTH_AUTHORITY);

        CompanionMediaService service = new CompanionMediaService();
        // Bind extras (token, caller package) are not part of intent matching.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(SERVICE_ACTION).setPackage(PACKAGE),
                new ComponentName(PACKAGE, PACKAGE + ".externalapp.MediaStreamService"),
                service);
        return service;
    }
}
