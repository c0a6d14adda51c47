/*
 * Locks small and normal screens to portrait when an activity calls this; large and extra-large
 * screens are left free to rotate.
 */
package nz.pelsavik.send.helpers;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * Locks phones to portrait, since the screens are laid out for it. Large and extra-large screens
 * keep whatever orientation they have.
 */
public class ScreenOrientationHelper {

	public static void setScreenOrientation(Activity activity) {
		// The mask keeps only the size bits of screenLayout.
		int size = activity.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		// The undefined size value also falls below LARGE, so such screens are locked as well.
		if (size < Configuration.SCREENLAYOUT_SIZE_LARGE)
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
