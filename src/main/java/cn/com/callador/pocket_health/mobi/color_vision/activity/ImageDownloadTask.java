/*
 * Background runnable that downloads the image of each test item in list order and decodes it to a
 * bitmap. Each bitmap goes into the activity's cache under its item id. Progress goes back to the
 * activity's handler: message 3 carries the finished index, and message 4 reports that an item has
 * failed for good. The loop checks activity.loading before each attempt, so clearing that flag
 * stops it between items. A retry starts again on the same item.
 */
package cn.com.callador.pocket_health.mobi.color_vision.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.util.BitmapLoader;
import cn.com.callador.pocket_health.mobi.color_vision.model.ColorVisionItem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

final class ImageDownloadTask implements Runnable
{

	@Override
	public final void run() 
	{
		// j counts consecutive failures on the current item, and i is the item being fetched.
		int j = 0;
		int i = 0;
		// each image is retried up to 10 times before the failure is reported
		while (i < activity.repo.getItems().size() && activity.loading)
		{
			try
			{
				ColorVisionItem testItem = (ColorVisionItem)activity.repo.getItems().get(i);
				// The URL is the session subtitle followed by /download/color_vision/, then the
				// item's test id, a slash and its item id.
				String s = (new StringBuilder(
						String.valueOf(CheckDataHolder.getInstance().getSubtitle()))).
						append("/download/color_vision/").
						append(testItem.getTestId()).
						append("/").
						append(testItem.getItemId()).
						toString();
				URL url = new URL(s);
				InputStream inputStream = url.openConnection().getInputStream();
				ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
				try
				{
				do
				{
					byte buff[] = new byte[1024];
					// Reads in 1024-byte chunks until read returns -1, and the finally block
					// closes the connection stream even when a read fails.
					int read = inputStream.read(buff);
					if (read == -1)
						break;
					bytesStream.write(buff, 0, read);
				} while (true);
				}
				finally
				{
					inputStream.close();
				}
				Bitmap bitmap = BitmapLoader.loadBytes(bytesStream.toByteArray());
				// When the bytes do not decode to an image, the code throws, so the catch below
				// counts it as a failed attempt.
				if (bitmap == null)
				{
					Exception e = new Exception(
							"Image download error");
					throw e;
				}
				activity.bitmaps.put(testItem.getItemId(), bitmap);
				bytesStream.close();
				Message message = Message.obtain();
				message.what = 3;
				Bundle bundle = new Bundle();
				bundle.putInt("imageIndex", i);
				message.setData(bundle);
				activity.messageHandler.sendMessage(message);
				// A success clears the failure count, so each item gets its own allowance of
				// attempts.
				j = 0;
				i++;
				continue;
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
				j++;
				// Attempts 1 to 9 that fail sleep 250 ms and try the same index again. The 10th
				// failure in a row sends message 4 and leaves the loop, so later items are never
				// fetched.
				if (j < 10)
				{
					try
					{
						Thread.sleep(250L);
					}
					catch (InterruptedException interruptedexception)
					{
						interruptedexception.printStackTrace();
					}
					continue;
				}
				activity.messageHandler.sendEmptyMessage(4);
			}
			break;
		}
	}

    private ImageDownloadTask(ColorVisionTestActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Only the private constructor is used; the byte argument plays no part.
     */
    ImageDownloadTask(ColorVisionTestActivity activity, byte ignored)
    {
        this(activity);
    }

    final ColorVisionTestActivity activity;

}
