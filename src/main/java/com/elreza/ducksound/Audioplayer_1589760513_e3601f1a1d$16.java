package com.elreza.ducksound;

/**
 * Holds the outer instance and the item it was created for, so each callback acts on that item.
 */
final class Audioplayer_1589760513_e3601f1a1d$16
	implements TrackResolver.Listener
{
	final Audioplayer_1589760513_e3601f1a1d this$0;
	final AudioItem val$item;
	
	Audioplayer_1589760513_e3601f1a1d$16(Audioplayer_1589760513_e3601f1a1d audioplayer_1589760513_e3601f1a1d, AudioItem item)
	{
		this.this$0 = audioplayer_1589760513_e3601f1a1d;
		val$item = item;
	}
	
	@Override
	public final void onResolved(ResolvedTrack track)
	{
		Audioplayer_1589760513_e3601f1a1d.access$3200(this.this$0, val$item, track);
	}
	
	@Override
	public final void onMessage(String msg, int audioFocus)
	{
		// Only audioFocus values -3 and -1 record the message; any other value is ignored.
		if ((audioFocus == -3) || (audioFocus == -1)) {
			this.this$0.lastMessage = msg;
		}
	}
}
