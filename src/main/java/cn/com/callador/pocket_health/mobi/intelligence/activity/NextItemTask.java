/*
 * Runs in the background after an answer. When the clouds_data_support resource is "1", it deletes
 * the current item's option and background files and drops their paths. It then waits in 200 ms
 * steps until the next item's images are loaded and posts message 2 so the UI thread advances.
 */
package cn.com.callador.pocket_health.mobi.intelligence.activity;

import java.io.File;

import cn.com.callador.pocket_health.mobi.intelligence.model.IntelligenceItem;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class NextItemTask implements Runnable {

    @Override
    public final void run() {
        IntelligenceItem itm = (IntelligenceItem) activity.items
                .get(activity.currentIndex);
        if (activity.getResources()
                .getString(R.string.clouds_data_support)
                .equals("1"))
            for (int i = 0; i < itm.getOptionCount(); i++) {
                String bitmapPath = (String) activity.bitmapPaths
                        .remove(itm.getId() + "/" + (i + 1));
                File bitmapFile = new File(bitmapPath);
                bitmapFile.delete();
            }
        if (activity.getResources()
                .getString(R.string.clouds_data_support)
                .equals("1")) {
            String bitmapPath = (String) activity.bitmapPaths
                    .remove(itm.getId() + "/bg");
            File bitmapFile = new File(bitmapPath);
            bitmapFile.delete();
        }
        // 等待下一项的图片下载完成
        while (activity.currentIndex > activity.loadedImageIndex - 1
                && activity.currentIndex < activity.items.size() - 1) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        activity.handler.sendEmptyMessage(2);
    }

    final IntelligenceTestActivity activity;

    NextItemTask(IntelligenceTestActivity activity) {
        this.activity = activity;
    }

}
