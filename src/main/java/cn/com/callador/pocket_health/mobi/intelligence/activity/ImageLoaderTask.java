/*
 * Downloads the test images on a background thread. For each item in order it fetches one image
 * per option (keys "1" to "n") plus a background image ("bg"). Each image is written to the first
 * writable directory, the session's title directory or else the app's private "intelligence"
 * directory, and its file path is recorded in bitmapPaths under "itemId/key". Once every image of
 * an item is stored it posts message 3 with the item index, which raises loadedImageIndex so
 * NextItemTask can stop waiting. It ends when all items are done, when running turns false, or
 * when a file cannot be written.
 */
package cn.com.callador.pocket_health.mobi.intelligence.activity;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import cn.com.callador.pocket_health.mobi.intelligence.model.IntelligenceItem;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;

final class ImageLoaderTask implements Runnable {

    @Override
    public final void run() {
        // Counts consecutive failures for the current item and is reset to 0 after each item
        // succeeds.
        int errorCount = 0;
        String[] paths = new String[]{
                CheckDataHolder.getInstance().getTitle()
                        + "/intelligence",
                activity.getFileStreamPath("intelligence")
                        .getAbsolutePath()
        };
        // 下载失败时重试同一测试项
        for (int i = 0; i < activity.items.size() && activity.running; ) {
            // The index i advances only on success, so an exception retries the same item from its
            // first image.
            try {
                IntelligenceItem itm = (IntelligenceItem) activity.items
                        .get(i);
                // 获取图片列表
                String[] imageKeys = new String[itm.getOptionCount() + 1];
                for (int j = 0; j < itm.getOptionCount(); j++) {
                    imageKeys[j] = (j + 1) + "";
                }
                imageKeys[imageKeys.length - 1] = "bg";
                for (int j = 0; j < imageKeys.length; j++) {
                    String downloadUrl = CheckDataHolder.getInstance()
                            .getSubtitle()
                            + "/download/intelligence/"
                            + itm.getTestId()
                            + "/"
                            + itm.getId()
                            + "/"
                            + imageKeys[j];
                    URL imageUrl = new URL(downloadUrl);
                    URLConnection connection = imageUrl
                            .openConnection();
                    InputStream dataStream = connection
                            .getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    try {
                        // Reads in 1 KB chunks until read returns -1, so the whole image is held
                        // in memory before it is written.
                        while (true) {
                            byte[] buffer = new byte[1024];
                            int numRead = dataStream.read(buffer);
                            if (numRead != -1) {
                                bos.write(buffer, 0, numRead);
                            } else {
                                break;
                            }
                        }
                    } finally {
                        dataStream.close();
                    }
                    byte[] data = bos.toByteArray();
                    bos.close();
                    boolean written = false;
                    // fileCounter is incremented for every write attempt, including failed ones,
                    // so each attempt gets a new numbered file name.
                    for (int k = 0; k < paths.length; k++) {
                        String imagePath = paths[k] + "/"
                                + activity.fileCounter++;
                        try {
                            FileOutputStream fos = new FileOutputStream(
                                    imagePath);
                            try {
                                fos.write(data);
                            } finally {
                                fos.close();
                            }
                            activity.bitmapPaths.put(itm.getId()
                                            + "/" + imageKeys[j],
                                    imagePath);
                            written = true;
                            break;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // If neither directory accepted the file, message 5 reports the storage error
                    // and the whole download stops.
                    if (!written) {
                        // SD卡写入错误
                        activity.handler.sendEmptyMessage(5);
                        return;
                    }
                }
                // This is posted only after every image of item i is on disk, so a reported index
                // means all of that item's paths are in bitmapPaths.
                Message msg = Message.obtain();
                msg.what = 3;
                Bundle data = new Bundle();
                data.putInt("imageIndex", i);
                msg.setData(data);
                activity.handler.sendMessage(msg);
                errorCount = 0;
                i++;
            } catch (Exception ex) {
                ex.printStackTrace();
                errorCount++;
                // Before the tenth consecutive failure, each retry waits 250 ms. From the tenth
                // on, every further failure posts message 4 and retries the same item at once
                // without the pause.
                if (errorCount >= 10) {
                    activity.handler.sendEmptyMessage(4);
                    continue;
                } else {
                    Log.i("INTELLIGENCE", "load bmp error");
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    final IntelligenceTestActivity activity;

    ImageLoaderTask(IntelligenceTestActivity activity) {
        this.activity = activity;
    }

}
