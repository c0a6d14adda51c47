/*
 * Shows the preferences from R.xml.preferences and copies changes into Send's static fields while
 * the screen is in the foreground. The nickname field's Done key saves and closes its dialog as if
 * OK were pressed. The Wifi Direct checkbox is greyed out when WifiDirectHelper reports it
 * unavailable. The change listener is registered in onResume and removed in onPause.
 */
package nz.pelsavik.send.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import nz.pelsavik.send.R;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.helpers.ScreenOrientationHelper;
import nz.pelsavik.send.helpers.WifiDirectHelper;

public class OptionsActivity extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	EditTextPreference nicknamePref;
	CheckBoxPreference wifiDirectPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenOrientationHelper.setScreenOrientation(this);
		addPreferencesFromResource(R.xml.preferences);
		nicknamePref = (EditTextPreference) findPreference("nickname");
		// The summary shows the currently saved nickname.
		nicknamePref.setSummary(nicknamePref.getText());
		nicknamePref.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
		nicknamePref.getEditText().setSingleLine();
		nicknamePref.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Passing BUTTON_POSITIVE marks the dialog result as positive, so the text is
					// saved when the following dismiss closes the dialog.
					nicknamePref.onClick(nicknamePref.getDialog(), DialogInterface.BUTTON_POSITIVE);
					nicknamePref.getDialog().dismiss();
					handled = true;
				}
				return handled;
			}
		});
		// The checkbox is looked up only in this branch, so wifiDirectPref stays null when Wifi
		// Direct is available.
		if (!WifiDirectHelper.isEnabled) {
			wifiDirectPref = (CheckBoxPreference) findPreference("wifi direct");
			wifiDirectPref.setEnabled(false);
			wifiDirectPref.setSummaryOff("Wifi Direct not available");
			wifiDirectPref.setSummaryOn("Wifi Direct not available");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// This runs for any changed key, so the nickname summary and Send.NICKNAME refresh even
		// when another option changed. If the Wifi Direct key is absent, it defaults to true.
		nicknamePref.setSummary(nicknamePref.getText());
		Send.NICKNAME = nicknamePref.getText();
		if (key.equals("wifi direct")) {
			Send.ENABLE_WIFI_DIRECT = sharedPreferences.getBoolean(key, true);
		}
	}

}
