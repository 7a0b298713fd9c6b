/*
 * Background runnable that removes the current test item's bitmap from the activity's cache and
 * waits in 200 ms steps until the index check passes, then sends handler message 2.
 */
package cn.com.callador.pocket_health.mobi.color_vision.activity;

import cn.com.callador.pocket_health.mobi.color_vision.model.ColorVisionItem;

final class ImageCleanupTask implements Runnable
{
	@Override
	public final void run() 
	{
		ColorVisionItem testItem = (ColorVisionItem)activity.repo.getItems().get(activity.currentIndex);
		activity.bitmaps.remove(testItem.getItemId());
		do
		{
			// It keeps waiting while currentIndex is at or past imageIndex and not on the last
			// item. For example, with currentIndex 3, imageIndex 3 and 14 items, both tests fail
			// (3 <= 2 and 3 >= 13), so it sleeps.
			if (activity.currentIndex <= activity.imageIndex - 1
					|| activity.currentIndex >= activity.repo.
					getItems().size() - 1)
				break;
			try
			{
				Thread.sleep(200L);
			}
			catch (InterruptedException interruptedexception)
			{
				interruptedexception.printStackTrace();
			}
		} while (true);
		activity.messageHandler.sendEmptyMessage(2);
	}

    private ImageCleanupTask(ColorVisionTestActivity activity)
    {
        this.activity = activity;
    }

    ImageCleanupTask(ColorVisionTestActivity activity, byte ignored)
    {
        this(activity);
    }

    final ColorVisionTestActivity activity;
}
