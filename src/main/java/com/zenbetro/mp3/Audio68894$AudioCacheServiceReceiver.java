/*
 * Broadcast receiver holding a reference to the Audio68894 activity; its onReceive takes no action
 * on any intent it receives.
 */
package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68894$AudioCacheServiceReceiver extends BroadcastReceiver {
          Audio68894 activity;
  
          @Override
          public void onReceive(Context context, Intent intent) {
          }
  }
