// Stand-in for AndroidX core's ActivityCompat (served only as an AAR archive): the two permission
// calls the app makes, handed on to the framework's own.
package androidx.core.app;

import android.app.Activity;
import android.content.Context;

public class ActivityCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // AndroidX also rejects null or empty permission entries; this skips that check.
        activity.requestPermissions(permissions, requestCode);
    }
}
