package com.opera.spx;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

public class ShellService extends Service {
	/**
	 * Binding clients receive this Messenger's binder, and their messages are delivered to a
	 * ServiceHandler built with this service.
	 */
	protected Messenger messenger = new Messenger(new ServiceHandler(this));
	
	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

}
