/*
 * Broadcast receiver type for audio cache events; it carries an Audio71350 field, and onReceive
 * returns without reading the intent.
 */
package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio71350$AudioCacheServiceReceiver
        extends BroadcastReceiver
{
    Audio71350 activity;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // cache broadcasts need no handling here
    }
}
