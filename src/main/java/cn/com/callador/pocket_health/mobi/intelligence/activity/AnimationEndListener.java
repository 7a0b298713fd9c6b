/*
 * Finishes an answer animation by hiding the flying option image and drawing that option's bitmap
 * into the current page's item image at the item's key position. It then starts a background
 * NextItemTask to advance the test. It reads the activity's shared fields (flipper, pageSwitcher,
 * items, currentIndex, scale, loadedImageIndex) on the UI thread after OptionClickListener has set
 * up the animation.
 */
package cn.com.callador.pocket_health.mobi.intelligence.activity;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.callador.pocket_health.mobi.intelligence.model.IntelligenceItem;
import cn.com.callador.pocket_health.mobi.intelligence.widget.IntelligenceItemImage;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class AnimationEndListener implements Animation.AnimationListener {

    private ImageView imageView;

    public AnimationEndListener(IntelligenceTestActivity activity,
                                ImageView imageView) {
        this.activity = activity;
        this.imageView = imageView;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // The flying copy is hidden because the bitmap is redrawn into the item image below;
        // showCurrentItem later clears it from flyingLayer.
        imageView.setVisibility(View.GONE);
        LinearLayout currentGroup = (LinearLayout) activity.flipper
                .getChildAt(activity.pageSwitcher.getCurrentIndex());
        IntelligenceItemImage itemImage = (IntelligenceItemImage) currentGroup
                .findViewById(R.id.imgIntelligenceItem);
        IntelligenceItem itm = (IntelligenceItem) activity.items
                .get(activity.currentIndex);
        itemImage.updateBitmap(
                ((BitmapDrawable) imageView
                        .getDrawable()).getBitmap(), itm.getKeyPosX(), itm.getKeyPosY(),
                activity.scale);
        // The loading indicator appears only when a later item exists and its images are not
        // stored yet. For example, currentIndex 2 with loadedImageIndex 2 means item 3 is still
        // downloading.
        if (activity.currentIndex < activity.items.size() - 1
                && activity.loadedImageIndex <= activity.currentIndex)
            if (activity.currentIndex < activity.items.size() - 1)
                activity.showLoading();
        new Thread(new NextItemTask(activity)).start();
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {

    }

    @Override
    public final void onAnimationStart(Animation animation) {

    }

    final IntelligenceTestActivity activity;

}
