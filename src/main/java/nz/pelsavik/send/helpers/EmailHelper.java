/*
 * Opens an email chooser with the given subject and a body. The body has device details appended:
 * maker, model, Android release and API level, and the app's version name.
 */
package nz.pelsavik.send.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Opens the user's email app with a subject, a body and a few lines about this device.
 */
public class EmailHelper {

	public static void sendEmail(Context context, String subject, String body) {
		// Stays empty if the package cannot be found, so the email is still sent.
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// leave the version empty
		}
		String text = body + "\n\n\n"
				+ "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
				+ "Android version: " + Build.VERSION.RELEASE
				+ " (API " + Build.VERSION.SDK_INT + ")\n"
				+ "App version: " + version + "\n";

		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to apps that handle email.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);

		Intent chooser = Intent.createChooser(intent, "Send email");
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity))
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
