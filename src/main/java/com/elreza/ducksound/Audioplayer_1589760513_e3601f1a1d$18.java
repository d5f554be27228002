package com.elreza.ducksound;

final class Audioplayer_1589760513_e3601f1a1d$18
	implements Runnable
{
	final Audioplayer_1589760513_e3601f1a1d this$0;
	final AudioItem val$item;
	
	Audioplayer_1589760513_e3601f1a1d$18(Audioplayer_1589760513_e3601f1a1d audioplayer_1589760513_e3601f1a1d, AudioItem item)
	{
		this.this$0 = audioplayer_1589760513_e3601f1a1d;
		val$item = item;
	}
	
	@Override
	public final void run()
	{
		// Same result as the HostInfoListener path but with no host data. Here access$5100 is
		// called before the fields are filled, not after.
		this.this$0.removeDialog(3);
		Audioplayer_1589760513_e3601f1a1d.access$4900(this.this$0);
		Audioplayer_1589760513_e3601f1a1d.access$5100(this.this$0);
		this.this$0.infoTitle = val$item.title;
		this.this$0.infoHostName = "";
		this.this$0.infoHostAddress = "";
		this.this$0.infoHostDetails = "";
		this.this$0.infoExtra = "";
		this.this$0.infoUrl = val$item.url;
		Audioplayer_1589760513_e3601f1a1d.access$4700(this.this$0);
		this.this$0.infoReady = true;
		this.this$0.showDialog(2);
	}
}
