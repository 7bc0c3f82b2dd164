/*
 * Runnable for the wifi and location screen that speaks the current item's display text once, so
 * the speech can be interrupted.
 */
package com.tallavia.prodigi.common.wifiLocation;

import app.speech.verbosity.SpeechManager;
import tts.service.Interruptibility;

/**
 * Coming back to the screen: speaks the message shown again.
 */
class BackMenuHandler implements Runnable
{
    final EnableWifiLocationActivity activity;

    BackMenuHandler(EnableWifiLocationActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        // Before any message is shown the item is null and nothing is spoken.
        if (activity.currentItem != null)
        {
            SpeechManager.getStrategy().speak(activity.currentItem.display, false, Interruptibility.INTERRUPTIBLE);
        }
    }
}
