/*
 * BroadcastReceiver holding an Audio70977 field whose onReceive ignores every intent it gets.
 */
package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio70977_AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio70977 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
