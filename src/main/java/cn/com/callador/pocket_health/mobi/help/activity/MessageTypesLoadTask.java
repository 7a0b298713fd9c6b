/*
 * Loads the message types off the UI thread, stores them in the activity's typeList and posts
 * whatLoadTypes, or whatLoadFailed on any exception.
 */
package cn.com.callador.pocket_health.mobi.help.activity;

import cn.com.callador.pocket_health.mobi.help.api.HelpService;

import java.util.List;

final class MessageTypesLoadTask implements Runnable {

	final MessageBoardActivity activity;
	
	MessageTypesLoadTask(MessageBoardActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		HelpService service = null;

		try {
			service = new HelpService();

			// Set before posting so that handleMessage finds the list already filled.
			activity.typeList = (List) service.queryTypes();
			activity.handler.sendEmptyMessage(activity.whatLoadTypes);
			
		} catch (Exception ex) {
			ex.printStackTrace();
			activity.handler.sendEmptyMessage(activity.whatLoadFailed);
		}
	}
}
