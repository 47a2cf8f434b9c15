// Stand-in for AndroidX appcompat's AppCompatActivity, which is served only as an AAR archive that
// Maven puts on no class path: a plain framework Activity, which is all the app's screens use.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Unlike AndroidX's, offers no support action bar.
 */
public class AppCompatActivity extends Activity {
}
