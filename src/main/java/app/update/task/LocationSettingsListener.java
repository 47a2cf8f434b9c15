/*
 * Dialog button handler that opens the system location settings screen from the given activity and
 * then dismisses the dialog. The which argument is ignored, so it acts the same for whichever
 * button it is attached to.
 */
package app.update.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * LocationSettingsListener class -
 * listener for navigating to the location settings screen of the phone
 */
public class LocationSettingsListener implements DialogInterface.OnClickListener {

    /** The parent activity */
    public final Activity activity;

    /**
     * Constructs a new LocationSettingsListener instance
     *
     * @param activity the app activity
     */
    public LocationSettingsListener(Activity activity) {
        this.activity = activity;
    }

    /** Overrides onClick method of dialog listener */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        // intent - navigate to location settings screen
        Intent gpsIntent = new Intent(
                android.provider.Settings
                        .ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(gpsIntent);

        dialog.dismiss();
    }
}
