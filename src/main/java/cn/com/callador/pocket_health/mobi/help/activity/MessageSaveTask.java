/*
 * Sends one message board entry under the current guest user's remote id, then posts the
 * activity's whatSaveOk, or whatSaveFailed on any exception, to its handler.
 */
package cn.com.callador.pocket_health.mobi.help.activity;

import cn.com.callador.pocket_health.mobi.help.api.HelpService;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;

final class MessageSaveTask implements Runnable {

	final MessageBoardActivity activity;
	
	private String typeId;
	private String content;

	public MessageSaveTask(MessageBoardActivity activity,String typeId, String content) {
		this.activity = activity;
		// The type and the text are captured when the send button is pressed, so later edits to
		// the form do not change this task.
		this.typeId = typeId;
		this.content = content;
	}
	
	@Override
	public final void run() {

		try {
			new HelpService().writeMessage(CheckDataHolder.getInstance()
							.getGuestUser().getRemoteUserId(), typeId, content);

			activity.handler.sendEmptyMessage(activity.whatSaveOk);
			
		} catch (Exception ex) {
			ex.printStackTrace();
			activity.handler.sendEmptyMessage(activity.whatSaveFailed);
		}
	}
	
	
}
