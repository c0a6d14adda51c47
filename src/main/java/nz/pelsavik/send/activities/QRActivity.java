/*
 * Runs the zxing barcode scanner to read another device's connection details from a QR code. Over
 * the camera preview it shows a hint image that is half the shorter screen side in size and is
 * swapped as the device rotates. On a decode it splits the text into fields. If the Bluetooth
 * address is valid, it forwards the launching intent to SendActivity with the parsed values;
 * otherwise it resumes scanning. The orientation listener is enabled in onCreate when the sensor
 * can report orientation and is disabled in onDestroy.
 */
package nz.pelsavik.send.activities;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;

import nz.pelsavik.send.R;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.connections.SendFileManager;

public class QRActivity extends CaptureActivity
{

	/**
	 * The hint's side as a fraction of the shorter screen side.
	 */
	final float QR_HINT_SIZE = 0.5f;
	private ImageView qrHint;
	int qrHintSize, screenWidth, screenHeight;
	Matrix matrix;
	OrientationEventListener mOrientation;

	int WRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT;
	
@SuppressLint("NewApi")
@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.qr_picker);
        
        // On Honeycomb and later the system bars are dimmed while scanning.
        if (Send.API >= Send.HONEYCOMB)getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		
		qrHint = (ImageView) findViewById(R.id.qr_hint);
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		// The shorter side is used so the square hint fits either way round. For example, 720×1280
		// gives round(720 × 0.5) = 360 px.
		if (screenHeight > screenWidth) qrHintSize = Math.round(screenWidth * QR_HINT_SIZE);
		else qrHintSize = Math.round(screenHeight * QR_HINT_SIZE);
		qrHint.setMaxHeight(qrHintSize);
		qrHint.setMaxWidth(qrHintSize);
		
		qrHint.setLayoutParams(new FrameLayout.LayoutParams(qrHintSize, qrHintSize, Gravity.CENTER));
		
		mOrientation = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) 
		{
	        @Override 
	        public void onOrientationChanged(int orientation) 
	        {
	            // determine our orientation based on sensor response
	            if (orientation <= 315 && (orientation >= 45 || orientation == -1))
	            {
	            	if(orientation > 45 && orientation < 135)
	            	{
	            		qrHint.setImageResource(R.drawable.qr_hint_upside_down);
	            		qrHint.setVisibility(View.VISIBLE);
	            	}
	            	else if(orientation > 135 && orientation < 225)
	            	{
	            		qrHint.setImageResource(R.drawable.qr_hint_right_top);
	            		qrHint.setVisibility(View.VISIBLE);
	            	}
	            	else if(orientation > 225 && orientation < 315)
	            	{
	            		qrHint.setImageResource(R.drawable.qr_hint);
	            		qrHint.setVisibility(View.VISIBLE);
	            	}
	            }
	            else
	            {
	            	qrHint.setImageResource(R.drawable.qr_hint_left_top);
	            	qrHint.setVisibility(View.VISIBLE);
	            }
	        }
		 };
        // Enabled only when the sensor can report orientation. onDestroy disables it again.
        if (mOrientation.canDetectOrientation()) mOrientation.enable();
        
        
	}
	
	@Override
	protected void onDestroy() {
		mOrientation.disable();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	// Returning false means no options menu is shown on this screen.
	return false;
	} 


	@Override
	public void handleDecode(Result rawResult, Bitmap barcode) {
		// The QR text has the form "btMac/wifiMac/ip/flag/port", where flag "1" means Wi-Fi
		// Direct. If there are fewer fields, or the port is not a number, the caught exception
		// keeps the fields read so far, and the port stays Send.WIFI_PORT.
		String result = rawResult.getText();
		final String delims = "[/]";
		final String[] results = result.split(delims);
		String btMac = null;
		String wifiMac = null;
		String wifiAddress = null;
		boolean wifiDirect = false;
		int port = Send.WIFI_PORT;
		
		try
		{
			btMac = results[0]; 
			wifiMac = results[1];
			wifiAddress = results[2];
			if (results[3].equals("1"))wifiDirect = true;
			else wifiDirect = false;
			port = Integer.parseInt(results[4]);
		}
		catch (ArrayIndexOutOfBoundsException e){e.printStackTrace();}
		catch (NumberFormatException e){e.printStackTrace();}
			
		// Only the Bluetooth address decides whether the code is accepted, so the Wi-Fi fields may
		// still be null. On failure, zxing restarts the preview after 1000 ms so another code can
		// be read.
		boolean valid = (BluetoothAdapter.checkBluetoothAddress(btMac));
		
		if (valid)
		{
			connect(result, btMac, wifiMac, wifiAddress, wifiDirect, port);
		}
		else restartPreviewAfterDelay(1000);

	}
	
	private void connect(final String result, String btMac, String wifiMac, String wifiAddress, boolean wifiDirect, int port)
	{
		Intent intent = getIntent();
		// The launching intent is reused with its class switched, so the action, type and extras
		// from the picker go along with the parsed connection values.
		intent.setClass(this, SendActivity.class);
		intent.putExtra("btMAC", btMac);
		intent.putExtra("wifiMAC", wifiMac);
		intent.putExtra("wifi_direct", wifiDirect);
		intent.putExtra("wifiIP", wifiAddress);
		intent.putExtra("wifiPort", port);
		new SendFileManager();
		finish();
		startActivity(intent);
	}

}
