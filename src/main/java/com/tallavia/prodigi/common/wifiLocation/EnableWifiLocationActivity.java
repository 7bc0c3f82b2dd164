/*
 * Guides the user through turning on Wi-Fi, location, or both, picking a state graph from
 * whichever request extra the launching intent carries. onCreate links four state handler objects,
 * each built with this activity, by numbered events and starts the machine. The static helpers act
 * on an activity passed to them: they either announce a localized message or open an info dialog
 * and close this screen. When a result returns with request code 1 or 2, onActivityResult blanks
 * the message and dispatches event 3, which sends the machine back to an earlier state.
 */
package com.tallavia.prodigi.common.wifiLocation;

import android.content.Intent;
import android.os.Bundle;

import app.speech.verbosity.LocalizedString;
import app.speech.verbosity.SpeechManager;
import app.support.StateMachine;
import app.support.StateMachine.State;
import app.ui.events.EmptyRunnableHolder;

import com.tallavia.prodigi.common.application.CommonActivity;
import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigi.common.menu.AccessibleDialog;
import com.tallavia.prodigi.common.menu.template.InfoDialogActivity;
import com.tallavia.prodigiupdater.R;

public class EnableWifiLocationActivity extends CommonActivity
{
    static final String TAG = EnableWifiLocationActivity.class.getName();

    //------------------------------------------------------------------------
    //   Attributes
    //------------------------------------------------------------------------

    /** The View to show messages **/
    AccessibleDialog messageView;

    /** The item currently shown in the message view **/
    LocalizedString currentItem;

    /** True if the requester just wants us to enable the wifi. False otherwise */
    boolean wifiOnly;

    /** The StateMachine to use **/
    StateMachine stateMachine;

    /**
     * The handlers are built as fields, so each activity instance has its own set. The same
     * objects serve as the source and target states for every transition added in onCreate.
     */
    private State startState = new StartStateHandler(this);

    private State wifiState = new WifiStateHandler(this);

    private State locationState = new LocationStateHandler(this);

    private State locationResultState = new LocationResultStateHandler(this);

    //------------------------------------------------------------------------
    //   Helpers
    //------------------------------------------------------------------------

    /** Shows the message with the given id in the message view */
    static void showMessage(EnableWifiLocationActivity activity, int messageId)
    {
        // The localized string is kept in currentItem before it is announced, so currentItem
        // always holds the last message shown.
        activity.currentItem = CommonApplication.resourceHelper.getLocalized(messageId);
        activity.messageView.announceMessage(activity.currentItem, SpeechManager.getStrategy());
    }

    /** Opens an info dialog with the given message and closes this activity */
    static void showInfoAndFinish(EnableWifiLocationActivity activity, int messageId)
    {
        Intent intent = new Intent(activity, InfoDialogActivity.class);
        // The extra carries the resource id as an int, not the resolved text.
        intent.putExtra("MessageString", messageId);
        activity.startActivity(intent);
        // Finishing right after starting the dialog leaves the dialog in this activity's place.
        activity.finish();
    }

    //------------------------------------------------------------------------
    //   Menu
    //------------------------------------------------------------------------

    @Override
    public final EmptyRunnableHolder createTransitions()
    {
        EmptyRunnableHolder holder = new EmptyRunnableHolder(0);

        // Only key 1 is mapped, to the back handler.
        holder.runnables.put(1, new BackMenuHandler(this));

        return holder;
    }

    //------------------------------------------------------------------------
    //   Lifecycle listeners
    //------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.accessible_dialog);

        messageView = findViewById(R.id.accessible_dialog);

        wifiOnly = false;
        stateMachine = new StateMachine();

        // The extras are checked in this order, so an intent carrying several runs only the first
        // matching branch. For example, WIFI_LOCATION_REQUEST together with WIFI_REQUEST still
        // builds the full graph and leaves wifiOnly false.
        if (getIntent().hasExtra("WIFI_LOCATION_REQUEST"))
        {
            stateMachine.addTransition(1, startState, locationState);
            stateMachine.addTransition(2, startState, wifiState);
            // Event 2 is shared: from startState it leads to wifiState, and from locationState it
            // leads to locationResultState.
            stateMachine.addTransition(2, locationState, locationResultState);
            stateMachine.addTransition(3, wifiState, startState);
            stateMachine.addTransition(3, locationResultState, locationState);
            stateMachine.start(startState);
        }
        else if (getIntent().hasExtra("WIFI_REQUEST"))
        {
            wifiOnly = true;
            stateMachine.addTransition(2, startState, wifiState);
            stateMachine.addTransition(3, wifiState, startState);
            stateMachine.start(startState);
        }
        else if (getIntent().hasExtra("LOCATION_REQUEST"))
        {
            // The location-only graph starts directly at locationState and has no transitions from
            // startState.
            stateMachine.addTransition(2, locationState, locationResultState);
            stateMachine.addTransition(3, locationResultState, locationState);
            stateMachine.start(locationState);
        }
        else
        {
            // Unknown request
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Both request codes are handled the same way, and resultCode is ignored. Returning while
        // in wifiState dispatches 3 and goes to startState; returning while in locationResultState
        // goes to locationState. Any other request code changes nothing.
        if (requestCode == 1)
        {
            messageView.setMessage(LocalizedString.EMPTY);
            stateMachine.dispatch(3);
        }
        else if (requestCode == 2)
        {
            messageView.setMessage(LocalizedString.EMPTY);
            stateMachine.dispatch(3);
        }
    }
}
