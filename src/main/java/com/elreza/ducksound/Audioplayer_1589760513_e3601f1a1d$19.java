package com.elreza.ducksound;

import android.widget.Toast;

final class Audioplayer_1589760513_e3601f1a1d$19
	implements Runnable
{
	final Audioplayer_1589760513_e3601f1a1d this$0;
	
	Audioplayer_1589760513_e3601f1a1d$19(Audioplayer_1589760513_e3601f1a1d audioplayer_1589760513_e3601f1a1d)
	{
		this.this$0 = audioplayer_1589760513_e3601f1a1d;
	}
	
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// Toast needs a thread with a Looper, so this Runnable must run on the UI thread.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
