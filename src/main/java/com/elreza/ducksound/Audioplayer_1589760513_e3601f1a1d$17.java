package com.elreza.ducksound;

final class Audioplayer_1589760513_e3601f1a1d$17
	implements HostInfoListener
{
	final Audioplayer_1589760513_e3601f1a1d this$0;
	final AudioItem val$item;
	
	Audioplayer_1589760513_e3601f1a1d$17(Audioplayer_1589760513_e3601f1a1d audioplayer_1589760513_e3601f1a1d, AudioItem item)
	{
		this.this$0 = audioplayer_1589760513_e3601f1a1d;
		val$item = item;
	}
	
	@Override
	public final void onHostInfo(HostInfo host)
	{
		// Dialog 3 is removed first. Dialog 2 is shown only after every info field is filled and
		// infoReady is true.
		this.this$0.removeDialog(3);
		Audioplayer_1589760513_e3601f1a1d.access$4900(this.this$0);
		this.this$0.infoTitle = val$item.title;
		// A null host leaves empty strings, never null, in the host fields.
		if (host != null)
		{
			this.this$0.infoHostName = host.name;
			this.this$0.infoHostAddress = host.address;
			this.this$0.infoHostDetails = host.details;
		}
		else
		{
			this.this$0.infoHostName = "";
			this.this$0.infoHostAddress = "";
			this.this$0.infoHostDetails = "";
		}
		this.this$0.infoExtra = "";
		this.this$0.infoUrl = val$item.url;
		Audioplayer_1589760513_e3601f1a1d.access$4700(this.this$0);
		this.this$0.infoReady = true;
		Audioplayer_1589760513_e3601f1a1d.access$5100(this.this$0);
		this.this$0.showDialog(2);
	}
}
