/*
 * Routes showDialog, dismissDialog and removeDialog past ShadowActivity to the real Activity code
 * through the Platform reflector. Managed dialogs are then shown, dismissed and removed by
 * Activity's own logic, which calls the app's two-argument onCreateDialog.
 */
package nz.pelsavik.send;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own showDialog only calls onCreateDialog(int), while Android calls
 * onCreateDialog(int, Bundle), which the app overrides; this lets Android's managed dialogs run.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Platform.class, activity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(Platform.class, activity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(Platform.class, activity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Platform {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
