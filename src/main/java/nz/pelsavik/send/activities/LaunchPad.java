/*
 * Hosts the app's two-page home screen (HOME and RECEIVED) and routes to other screens according
 * to static flags on Send. onCreate connects a ViewPager to a TitlePageIndicator and may show a
 * first-run nickname prompt. Each onResume consumes pending send, receive or history flags,
 * registers a WifiDirectHelper receiver that onPause unregisters, and asks for a menu rebuild.
 * onCreateOptionsMenu builds a different action bar for each page and records the NFC and Wifi
 * Direct status in nfcState and wifiDirect. onOptionsItemSelected reads that status to choose
 * among the dialogs built in onCreateDialog.
 */
package nz.pelsavik.send.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import nz.pelsavik.send.R;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.fragments.HistoryFragment;
import nz.pelsavik.send.fragments.TitleFragment;
import nz.pelsavik.send.helpers.EmailHelper;
import nz.pelsavik.send.helpers.ScreenOrientationHelper;
import nz.pelsavik.send.helpers.WifiDirectHelper;

public class LaunchPad extends SherlockFragmentActivity {
	private ViewPager mPager;
	private TitleFragmentAdapter mAdapter;
	private PageIndicator mIndicator;

	/**
	 * These mirror which page is showing and are set only by updateActionMenu; after its first
	 * call exactly one of them is true.
	 */
	public boolean history = false;
	public boolean title = false;

	private SharedPreferences pref;
	private SharedPreferences.Editor prefEdit;

	private AlertDialog alertDialog;

	/**
	 * A new instance replaces this on every onResume, and onPause must unregister that same
	 * instance.
	 */
	private WifiDirectHelper mWifiDirectHelper;
	/**
	 * setWifiDirectIndicator sets this while the menu is built; it decides which Wifi Direct
	 * dialog the indicator opens.
	 */
	public boolean wifiDirect;

	/**
	 * setBeamIndicator records this on each menu build; the BEAM item and the disabled dialog's
	 * button read it to pick a dialog or a settings screen.
	 */
	private NfcState nfcState;

	// Menu items
	private final int OPTIONS = 1;
	private final int ABOUT = 2;
	private final int DELETE = 3;
	private final int BEAM = 4;
	private final int WIFI_DIRECT = 5;
	private final int FEEDBACK = 6;
	private final int PRO = 7;

	// Dialogs
	private final int DIALOG_ABOUT = 0;
	/**
	 * These ids go to showDialog and are matched in onCreateDialog. Managed dialogs are created
	 * once per id and then reused, so the values only need to be distinct.
	 */
	private final int DIALOG_BEAM_ENABLED = 1;
	private final int DIALOG_BEAM_DISABLED = 2;
	private final int DIALOG_WIFI_DIRECT_ENABLED = 3;
	private final int DIALOG_WIFI_DIRECT_DISABLED = 4;
	private final int DIALOG_GET_PRO = 5;

	@Override
	public void onResume() {
		// The checks run in priority order: a pending send first, then a receive, then a jump to
		// the RECEIVED page. The first two finish this activity and start another.
		if (Send.toSend) {
			Send.toSend = false;
			Intent mIntent = new Intent(this, Send.PairPickerClass);
			finish();
			startActivity(mIntent);
		} else if (Send.toReceive) {
			// CLEAR_TOP removes activities above an existing ReceiveActivity in the task, and
			// EXCLUDE_FROM_RECENTS keeps it out of the recents list.
			Intent mIntent = new Intent(this, ReceiveActivity.class);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			finish();
			startActivity(mIntent);
		} else if (Send.fileReceived || Send.toHistory) {
			Send.fileReceived = false;
			Send.toHistory = false;
			// Page 1 is RECEIVED in TitleFragmentAdapter, and true scrolls to it smoothly.
			mPager.setCurrentItem(1, true);
		}

		// This runs even when a branch above has called finish(), so the registration always pairs
		// with the unregister in onPause.
		checkWifiDirect();
		// Reloads the nickname saved by enterNickname or OptionsActivity, giving an empty string
		// if none has been saved yet.
		Send.NICKNAME = pref.getString("nickname", "");
		getSupportActionBar().setTitle(
				getResources().getString(R.string.app));
		// Resyncs history and title with the current page, since the page may have changed while
		// the activity was paused.
		updateActionMenu();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// Unregisters the instance registered by the latest checkWifiDirect; if onResume and
		// onPause stop pairing, unregisterReceiver throws IllegalArgumentException.
		unregisterReceiver(mWifiDirectHelper);
		super.onPause();
	}

	/**
	 * Positions other than 0 and 1 leave both flags unchanged, and the adapter only has those two
	 * pages. invalidateOptionsMenu makes onCreateOptionsMenu run again so the menu matches the
	 * page.
	 */
	private void updateActionMenu() {
		if (mPager.getCurrentItem() == 1) {
			history = true;
			title = false;
		} else if (mPager.getCurrentItem() == 0) {
			title = true;
			history = false;
		}
		invalidateOptionsMenu();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenOrientationHelper.setScreenOrientation(this);
		// Publishes this instance through a static field on Send so other code can reach the
		// activity.
		Send.mLaunchPad = this;
		setContentView(R.layout.main);

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// One editor is kept for the activity's life, and enterNickname writes through it.
		prefEdit = pref.edit();

		checkInit();

		mAdapter = new TitleFragmentAdapter(getSupportFragmentManager());

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);

		TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.indicator);
		mIndicator = indicator;

		mIndicator.setViewPager(mPager);
		// Each page selection rebuilds the menu, so the action bar shows the actions for the new
		// page.
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int page) {
				updateActionMenu();
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// dp sizes become pixels by multiplying by density. For example, density 2.0 gives a 4px
		// footer line, a 6px indicator and a 40px minimum height.
		final float density = getResources().getDisplayMetrics().density;
		indicator.setFooterColor(getResources().getColor(
				R.color.abs__holo_blue_light));
		indicator.setFooterLineHeight(2 * density); // 2dp
		indicator.setFooterIndicatorHeight(3 * density); // 3dp
		indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
		// Colours are ARGB: alpha 0xAA (170/255) makes unselected titles partly transparent black,
		// and selected titles are opaque black.
		indicator.setTextColor(0xAA000000);
		indicator.setSelectedColor(0xFF000000);
		indicator.setMinimumHeight((int) (20 * density));
		indicator.setSelectedBold(true);
	}

	/**
	 * Shows the nickname prompt only while the "first time" preference is true, and it defaults to
	 * true. The prompt cannot be cancelled and stays open until enterNickname accepts a non-empty
	 * name and clears the flag.
	 */
	private void checkInit() {
		final EditText input = new EditText(this);
		input.setSingleLine(true);
		input.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PERSON_NAME);

		if (pref.getBoolean("first time", true)) {

			// Prefills the field with the Bluetooth device name when possible; without Bluetooth,
			// getDefaultAdapter returns null and the field starts empty.
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			String nickname = bluetoothAdapter != null ? bluetoothAdapter.getName() : null;
			if (nickname != null) {
				input.setText(nickname);
			}

			// Builder for the nickname dialog, overrides the positive button
			// 'OK'
			final AlertDialog.Builder nameBuilder = new AlertDialog.Builder(
					this)
					.setTitle(
							"Welcome to "
									+ getResources().getString(R.string.app))
					.setView(input)
					.setMessage("Enter a nickname for your device:")
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								// The listener is empty because the button only has to exist for
								// getButton to find it. Its click is replaced in onShow, so the
								// dialog does not close on an empty nickname.
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							});

			// Create dialog from builder
			alertDialog = nameBuilder.create();

			alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					// getButton only returns the button once the dialog is shown, which is why
					// this is done in the OnShowListener.
					Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							enterNickname(input, alertDialog);
						}
					});
				}
			});

			input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					// Forces the soft keyboard open as soon as the field gets focus.
					if (hasFocus) {
						alertDialog
								.getWindow()
								.setSoftInputMode(
										WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});

			// Show the dialog
			alertDialog.show();
		}

		// Allow Enter key to submit nickname
		input.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key-down is handled, so one press submits once. Returning true consumes
				// Enter instead of letting the single-line field act on it.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						enterNickname(input, alertDialog);
						return true;
					default:
						break;
					}
				}
				return false;
			}
		});

	}

	/**
	 * Rejects only an exactly empty string, so a whitespace-only name passes. On success, commit()
	 * writes the name and the cleared first-run flag synchronously before the dialog closes, so
	 * the prompt won't return on the next launch.
	 */
	public void enterNickname(EditText input, AlertDialog alertDialog) {
		String userInput = input.getText().toString();
		if (userInput.equals("")) {
			Toast.makeText(this, "Please enter a nickname", Toast.LENGTH_SHORT)
					.show();
		} else {
			prefEdit.putString("nickname", userInput);
			prefEdit.putBoolean("first time", false);
			prefEdit.commit();
			alertDialog.dismiss();
			Send.NICKNAME = userInput;
			Toast.makeText(
					this,
					"Hi "
							+ userInput
							+ ", welcome to "
							+ getResources().getString(
									R.string.app), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Refreshes NFC status via Send.checkNfc and adds an indicator only if the device has NFC. The
	 * indicator starts off. From JELLYBEAN up, both NFC and Beam must be enabled to turn it on;
	 * below JELLYBEAN, NFC alone is enough. For example, API at JELLYBEAN or above with NFC on and
	 * Beam off gives BEAM_DISABLED and the off icon.
	 */
	private void setBeamIndicator(Menu menu) {
		Send.checkNfc();
		if (Send.hasNfc) {
			MenuItem beamMenu = menu.add(0, BEAM, 0, "BEAM Disabled");
			beamMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			beamMenu.setIcon(R.drawable.beam_indicator_off);
			if (Send.API >= Send.JELLYBEAN) {
				if (Send.nfcEnabled) {
					if (Send.beamEnabled) {
						nfcState = NfcState.ENABLED;
						beamMenu.setTitle("BEAM Enabled").setIcon(
								R.drawable.beam_indicator_on);
					} else {
						nfcState = NfcState.BEAM_DISABLED;
					}
				} else {
					nfcState = NfcState.NFC_DISABLED;
				}
			} else if (Send.nfcEnabled) {
				beamMenu.setTitle("Beam Enabled").setIcon(
						R.drawable.beam_indicator_on);
				nfcState = NfcState.ENABLED;
			} else {
				nfcState = NfcState.NFC_DISABLED;
			}
		}
	}

	/**
	 * Picks which settings screen the BEAM dialog opens: wireless settings for NFC_DISABLED, NFC
	 * sharing for BEAM_DISABLED.
	 */
	private static enum NfcState {
		NFC_DISABLED, ENABLED, BEAM_DISABLED;
	}

	/**
	 * The indicator is on only when WifiDirectHelper.isEnabled and the user option
	 * Send.ENABLE_WIFI_DIRECT are both true. If either is false, it gets the off icon, a
	 * "Disabled" title and wifiDirect = false.
	 */
	private void setWifiDirectIndicator(Menu menu) {
		MenuItem wifiDirectMenu = menu.add(0, WIFI_DIRECT, 0,
				"Wifi Direct Enabled");
		wifiDirectMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if (WifiDirectHelper.isEnabled) {
			if (Send.ENABLE_WIFI_DIRECT) {
				wifiDirect = true;
				wifiDirectMenu.setIcon(R.drawable.wifi_direct_indicator_on);
			} else {
				wifiDirect = false;
				wifiDirectMenu.setTitle("Wifi Direct Disabled");
				wifiDirectMenu.setIcon(R.drawable.wifi_direct_indicator_off);
			}
		} else {
			wifiDirect = false;
			wifiDirectMenu.setTitle("Wifi Direct Disabled");
			wifiDirectMenu.setIcon(R.drawable.wifi_direct_indicator_off);
		}
	}

	/**
	 * Registers a fresh helper for Wifi P2P state broadcasts and queries the current state. The
	 * callback's argument isn't read here; it only triggers a menu rebuild, after which
	 * setWifiDirectIndicator reads WifiDirectHelper.isEnabled.
	 */
	private void checkWifiDirect() {
		mWifiDirectHelper = new WifiDirectHelper();
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		registerReceiver(mWifiDirectHelper, mIntentFilter);
		WifiDirectHelper.isEnabled(new WifiDirectHelper.IsEnabledListener() {
			@Override
			public void result(boolean enabled) {
				invalidateOptionsMenu();
			}
		});
	}

	// Initiate Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Page 0 (HOME) gets options, feedback, about and the status indicators, while page 1
		// (RECEIVED) gets only Delete. Building the HOME menu also ends any action mode on the
		// history page.
		super.onCreateOptionsMenu(menu);
		if (mPager.getCurrentItem() == 0) {
			if (Send.mHistoryFragment != null) {
				Send.mHistoryFragment.exitActionMode();
			}

			menu.addSubMenu(0, OPTIONS, 0, "Options");

			// The order values 0 to 3 keep Options, Pro, Feedback and About in that sequence, and
			// Pro appears only in the lite build.
			if (Send.IS_LITE) {
				menu.addSubMenu(0, PRO, 1, "What's in Pro?");
			}

			menu.addSubMenu(0, FEEDBACK, 2, "Feedback");
			menu.addSubMenu(0, ABOUT, 3, "About");

			// Below ICS, the BEAM and WIFI_DIRECT items are never created.
			if (Send.API >= Send.ICS) {
				setBeamIndicator(menu);
				setWifiDirectIndicator(menu);
			}
		}
		if (mPager.getCurrentItem() == 1) {
			menu.add(0, DELETE, 0, "Delete")
					.setIcon(R.drawable.discard)
					.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_IF_ROOM
									| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		return true;
	}

	// Handle menu selections
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every case then falls through to the superclass, whose return value is passed back.
		switch (item.getItemId()) {
		case OPTIONS:
			Intent intent = new Intent(this, OptionsActivity.class);
			startActivity(intent);
			break;
		case ABOUT:
			showDialog(DIALOG_ABOUT);
			break;
		case DELETE:
			Send.mHistoryFragment.onDeleteAction();
			break;
		case BEAM:
			// Any state other than ENABLED opens the disabled dialog, whose button chooses the
			// settings screen from nfcState.
			if (nfcState == NfcState.ENABLED) {
				showDialog(DIALOG_BEAM_ENABLED);
			} else if (nfcState == NfcState.NFC_DISABLED
					|| nfcState == NfcState.BEAM_DISABLED) {
				showDialog(DIALOG_BEAM_DISABLED);
			}
			break;
		case WIFI_DIRECT:
			if (wifiDirect)
				showDialog(DIALOG_WIFI_DIRECT_ENABLED);
			else
				showDialog(DIALOG_WIFI_DIRECT_DISABLED);
			break;
		case FEEDBACK:
			EmailHelper
					.sendEmail(this, "Send! Feedback: General",
							"Please put your comments below, thank you for the feedback!");
			break;
		case PRO:
			showDialog(DIALOG_GET_PRO);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ABOUT:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("About Send!").setMessage(R.string.About)
					.setIcon(R.drawable.ic_launcher);
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			break;
		case DIALOG_BEAM_ENABLED:
			AlertDialog.Builder beamEnabledBuilder = new AlertDialog.Builder(
					this);
			beamEnabledBuilder.setTitle("BEAM to Send Enabled!")
					.setIcon(R.drawable.beam_icon)
					.setMessage(R.string.beam_launchpad_info);
			dialog = beamEnabledBuilder.create();
			dialog.setCanceledOnTouchOutside(true);
			break;
		case DIALOG_BEAM_DISABLED:
			AlertDialog.Builder beamDisabledBuilder = new AlertDialog.Builder(
					this);
			beamDisabledBuilder
					.setTitle("Enable BEAM to Send!")
					.setIcon(R.drawable.beam_icon)
					.setMessage(R.string.beam_launchpad_disabled)
					.setPositiveButton("Enable BEAM",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// nfcState is read at click time, not at build time, so a
									// reused dialog still opens the matching screen.
									if (nfcState == NfcState.NFC_DISABLED) {
										Toast.makeText(
												getApplicationContext(),
												"Please activate NFC and press Back to return to Send!",
												Toast.LENGTH_LONG).show();
										Intent wirelessSettingsIntent = new Intent(
												Settings.ACTION_WIRELESS_SETTINGS);
										wirelessSettingsIntent
												.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
										startActivity(wirelessSettingsIntent);
									} else if (nfcState == NfcState.BEAM_DISABLED) {
										Toast.makeText(
												getApplicationContext(),
												"Please activate BEAM and press Back to return to Send!",
												Toast.LENGTH_LONG).show();
										Intent nfcSharingIntent = new Intent(
												"android.settings.NFCSHARING_SETTINGS");
										nfcSharingIntent
												.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
										startActivity(nfcSharingIntent);
									}
								}
							})
					.setNegativeButton("Not Now",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = beamDisabledBuilder.create();
			dialog.setCanceledOnTouchOutside(true);
			break;
		case DIALOG_WIFI_DIRECT_ENABLED:
			AlertDialog.Builder wifiDirectEnabledBuilder = new AlertDialog.Builder(
					this);
			wifiDirectEnabledBuilder
					.setTitle("Wifi Direct Enabled!")
					.setIcon(R.drawable.wifi_direct_icon)
					.setNeutralButton("Disable Wifi Direct",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// This button doesn't change anything itself; it only opens
									// the options screen, where the Wifi Direct checkbox is.
									Intent intent = new Intent(
											LaunchPad.this,
											OptionsActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
									startActivity(intent);
									Toast.makeText(
											Send.getAppContext(),
											"Disable Wifi Direct in the options menu.",
											Toast.LENGTH_LONG).show();
								}
							}).setMessage(R.string.wifi_direct_launchpad_info);
			dialog = wifiDirectEnabledBuilder.create();
			dialog.setCanceledOnTouchOutside(true);
			break;
		case DIALOG_WIFI_DIRECT_DISABLED:
			AlertDialog.Builder wifiDirectDisabledBuilder = new AlertDialog.Builder(
					this);
			wifiDirectDisabledBuilder
					.setTitle("Enable Wifi Direct")
					.setIcon(R.drawable.wifi_direct_icon)
					.setMessage(R.string.wifi_direct_launchpad_disabled)
					.setPositiveButton("Enable Wifi Direct",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									String text = null;
									Intent targetIntent = null;
									// Picks one target: the options screen if the app option is
									// off; otherwise wireless settings on exactly ICS, or Wi-Fi
									// settings above ICS. For example, with the option on and API
									// above ICS, it opens Wi-Fi settings with the "Please enable
									// Wifi" text.
									if (!Send.ENABLE_WIFI_DIRECT) {
										text = "Enable Wifi Direct in the options menu.";
										targetIntent = new Intent(
												LaunchPad.this,
												OptionsActivity.class);
									} else if (Send.API == Send.ICS) {
										text = "Please enable Wifi Direct and press Back to return to Send!";
										targetIntent = new Intent(
												Settings.ACTION_WIRELESS_SETTINGS);
									} else if (Send.API > Send.ICS) {
										text = "Please enable Wifi and press Back to return to Send!";
										targetIntent = new Intent(
												Settings.ACTION_WIFI_SETTINGS);
									}
									Toast.makeText(getApplicationContext(),
											text, Toast.LENGTH_LONG).show();
									targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
									startActivity(targetIntent);
								}
							})
					.setNegativeButton("Not Now",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = wifiDirectDisabledBuilder.create();
			dialog.setCanceledOnTouchOutside(true);
			break;
		case DIALOG_GET_PRO:
			AlertDialog.Builder proBuilder = new AlertDialog.Builder(this);
			proBuilder.setTitle("What's in Pro?")
					.setIcon(R.drawable.icon_play_store)
					.setMessage(R.string.pro_info)
					.setNegativeButton("Later", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton("Go Pro!", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final Intent intent = new Intent(
									Intent.ACTION_VIEW);
							intent.setData(Uri
									.parse("market://details?id=nz.pelsavik.send.pro"));
							startActivity(intent);
							dialog.dismiss();
						}
					});
			// This is the only dialog here that isn't set to cancel on an outside touch.
			dialog = proBuilder.create();
			break;
		}
		return dialog;
	}

	/**
	 * Has two fixed pages: 0 is HOME (TitleFragment) and 1 is RECEIVED (HistoryFragment), and the
	 * activity checks these same numbers throughout. FragmentPagerAdapter calls getItem only when
	 * a page's fragment isn't already in the fragment manager. Positions beyond 1 would return
	 * null, but getCount keeps them out.
	 */
	class TitleFragmentAdapter extends FragmentPagerAdapter {
		public TitleFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment mFragment = null;
			switch (position) {
			case 0:
				mFragment = TitleFragment.newInstance();
				break;
			case 1:
				mFragment = HistoryFragment.newInstance();
				break;
			}
			return mFragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = null;
			switch (position) {
			case 0:
				title = "HOME";
				break;
			case 1:
				title = "RECEIVED";
				break;
			}
			return title;
		}

		@Override
		public int getCount() {
			return 2;
		}
	}
}
