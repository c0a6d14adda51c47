/*
 * Builds the launch screen, whose two image buttons open the send flow and the receive screen. The
 * send target class is read from Send.PairPickerClass, and the receive target is ReceiveActivity.
 */
package nz.pelsavik.send.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockFragment;

import nz.pelsavik.send.R;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.activities.LaunchPad;
import nz.pelsavik.send.activities.ReceiveActivity;

public class TitleFragment extends SherlockFragment {

    /*
     * Intents for the send and receive screens
     */
    private Intent send_intent, receive_intent;
    private LaunchPad activity;

    public static TitleFragment newInstance() {
        return new TitleFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a LaunchPad, or it throws ClassCastException.
        activity = (LaunchPad) getSherlockActivity();
    }

    public void onMenuClick() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.launch_pad, null);

        // set up send button
        ImageButton s_button = (ImageButton) view
                .findViewById(R.id.button_send);
        // Send.PairPickerClass is read each time the view is created, so a change to it only
        // affects views created afterwards.
        send_intent = new Intent(getSherlockActivity().getApplicationContext(),
                            Send.PairPickerClass);
        
        s_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                startActivity(send_intent);
            }
        });

        // set up receive button
        ImageButton r_button = (ImageButton) view
                .findViewById(R.id.button_receive);
        // Each intent is built once per view and reused on every click of its button.
        receive_intent = new Intent(getSherlockActivity(),
                ReceiveActivity.class);
        r_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                startActivity(receive_intent);
            }
        });

        // This lets the fragment take part in the host activity's options menu.
        setHasOptionsMenu(true);
        return view;
    }
}
