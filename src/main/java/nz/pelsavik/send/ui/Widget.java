/*
 * Home screen widget with send, receive and history buttons. onUpdate wires each button to a
 * broadcast back to this provider carrying that button's action string. onReceive sets the
 * matching static flag on Send, marks the launch as coming from the widget, and opens LaunchPad in
 * a new task. Any other broadcast goes to the base class, so system widget updates still reach
 * onUpdate.
 */
package nz.pelsavik.send.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import nz.pelsavik.send.R;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.activities.LaunchPad;

public class Widget extends AppWidgetProvider {
	public static String ACTION_WIDGET_SEND = "ActionReceiverSend";
	public static String ACTION_WIDGET_RECEIVE = "ActionReceiverReceive";
	public static String ACTION_WIDGET_HISTORY = "ActionReceiverHistory";	
	
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
        	R.layout.widget_layout);            
        
        // Register an onClickListener
        Intent sendIntent = new Intent(context, Widget.class);
        sendIntent.setAction(ACTION_WIDGET_SEND);
        // Request code 0 is shared by all three buttons, but they still get separate
        // PendingIntents because intent matching compares actions and each action differs.
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, sendIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_button_send, actionPendingIntent);
        
        // Register an onClickListener
        Intent receiveIntent = new Intent(context, Widget.class);
        receiveIntent.setAction(ACTION_WIDGET_RECEIVE);
        actionPendingIntent = PendingIntent.getBroadcast(context, 0, receiveIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_button_receive, actionPendingIntent);
        
        // Register an onClickListener
        Intent historyIntent = new Intent(context, Widget.class);
        historyIntent.setAction(ACTION_WIDGET_HISTORY);
        actionPendingIntent = PendingIntent.getBroadcast(context, 0, historyIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_button_history, actionPendingIntent);        
        
        // Push update for the widgets to the home screen
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }
	
	@Override
    public void onReceive(Context context, Intent intent) {
		// Set before the action is checked, so broadcasts passed on to the base class also mark a
		// widget launch.
		Send.WIDGET_LAUNCH = true;
        if (intent.getAction().equals(ACTION_WIDGET_SEND)) {
        	Send.toSend = true;
    		Intent mIntent = new Intent(context, LaunchPad.class);
    		// A broadcast receiver's context has no activity task, so starting an activity from it
    		// needs FLAG_ACTIVITY_NEW_TASK.
    		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		context.startActivity(mIntent);
        } else if (intent.getAction().equals(ACTION_WIDGET_RECEIVE)) {
        	Send.toReceive = true;
	    	Intent mIntent = new Intent(context, LaunchPad.class);
	    	mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	context.startActivity(mIntent);
        } else if (intent.getAction().equals(ACTION_WIDGET_HISTORY)) {
        	Send.toHistory = true;
        	Intent mIntent = new Intent(context, LaunchPad.class);
		    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		    
		    context.startActivity(mIntent);
        } else
            super.onReceive(context, intent); // please keep this line!
    }
}
