/*
 * Resets the pull service's message cursor to zero when the user-switch broadcast arrives, so the
 * pull task reloads the saved cursor for whichever user is current.
 */
package cn.com.callador.pocket_health.mobi.online_message.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class LastIdResetReceiver extends BroadcastReceiver{

		final MessagePullService service;
		
		LastIdResetReceiver(MessagePullService service){
			this.service = service;
		}
		
		@Override
		public final void onReceive(Context context, Intent intent) {
			service.lastMessageId = 0;
			Log.i("MSG","set lastMessageId=0!");
		}
		
	}
