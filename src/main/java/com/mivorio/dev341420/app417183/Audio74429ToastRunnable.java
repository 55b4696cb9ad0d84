/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev341420.app417183;

import android.widget.Toast;

final class Audio74429ToastRunnable implements Runnable
  {
	Audio74429ToastRunnable(Audio74429 audio) {
	this.audio = audio;
	}
  
  	@Override
  	public final void run()
    {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
	
	final Audio74429 audio;
  }
