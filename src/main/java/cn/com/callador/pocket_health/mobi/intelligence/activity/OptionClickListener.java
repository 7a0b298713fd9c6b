/*
 * Handles a tap on an option image. It locks answers for this item, plays one tick sound if the
 * option's tag matches the item's refKey and another if not, and hides the tapped view. It then
 * starts a 400 ms translate animation of a copy of the option's bitmap, from the tap position to
 * the item's key position on the background picture. The chosen option is stored in the cache's
 * extras under the item id, and AnimationEndListener takes over when the animation ends.
 */
package cn.com.callador.pocket_health.mobi.intelligence.activity;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import cn.com.callador.pocket_health.mobi.intelligence.model.IntelligenceItem;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.util.BitmapLoader;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class OptionClickListener implements View.OnClickListener {

    OptionClickListener(IntelligenceTestActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // answerLocked is cleared only when message 2 shows the next item, so repeated taps during
        // the animation are ignored.
        if (activity.answerLocked) return;
        activity.answerLocked = true;
        LinearLayout currentGroup = (LinearLayout) activity.flipper
                .getChildAt(activity.pageSwitcher.getCurrentIndex());
        ImageView itemImage = (ImageView) currentGroup
                .findViewById(R.id.imgIntelligenceItem);
        IntelligenceItem currentItem = (IntelligenceItem) activity.items
                .get(activity.currentIndex);
        // The tag is the 1-based option number set in addOptionViews.
        if (currentItem.getRefKey() == Integer.parseInt(v.getTag()
                .toString()))
            // 回答正确
            activity.playSound(R.raw.tick_01);
        else
            // 回答错误
            activity.playSound(R.raw.tick_02);
        ((ImageView) v).setAlpha(0);
        // The copy is a new view, so the tapped view keeps its place in its row while the copy
        // moves.
        ImageView flyingView = new ImageView(activity);
        Bitmap bmp;
        if (CheckDataHolder.getInstance().getAge() == 0) {
            bmp = BitmapLoader.loadEncryptedAsset(activity,
                    "intelligence/" + (activity.currentIndex + 1)
                            + "/" + v.getTag());
        } else {
            bmp = BitmapLoader
                    .loadFile((String) activity.bitmapPaths
                            .get(currentItem.getId() + "/"
                                    + v.getTag()));
        }
        LayoutParams params = new LayoutParams(
                (int) (bmp.getWidth() * activity.scale),
                (int) (bmp.getHeight() * activity.scale));
        // All locations are window coordinates. The target is the item image's corner plus the key
        // position scaled like the drawn background, so keyPosX 100 at scale 1.5 adds 150 px.
        int[] coords = new int[2], imageViewCoords = new int[2], frameCoords = new int[2];
        FrameLayout mainView = (FrameLayout) activity
                .findViewById(R.id.vw_main_frame);
        v.getLocationInWindow(coords);
        itemImage.getLocationInWindow(imageViewCoords);
        imageViewCoords[0] += (int) (currentItem.getKeyPosX() * activity.scale);
        imageViewCoords[1] += (int) (currentItem.getKeyPosY() * activity.scale);
        mainView.getLocationInWindow(frameCoords);
        // Margins are measured from the main frame because flyingLayer is a child of it.
        params.topMargin = coords[1] - frameCoords[1];
        params.leftMargin = coords[0] - frameCoords[0]
                + (int) activity.marginOffset;
        flyingView.setLayoutParams(params);
        flyingView.setImageBitmap(bmp);
        activity.flyingLayer.addView(flyingView);
        // The start position already includes marginOffset, so it is subtracted here to make the
        // copy land on the target.
        TranslateAnimation animation = new TranslateAnimation(0,
                imageViewCoords[0] - coords[0]
                        - activity.marginOffset, 0,
                imageViewCoords[1] - coords[1]);
        animation.setDuration(400);
        animation.setInterpolator(AnimationUtils
                .loadInterpolator(activity,
                        android.R.anim.accelerate_decelerate_interpolator));
        // Without fill-after, the view returns to its start when the animation ends;
        // AnimationEndListener hides it.
        animation.setFillAfter(false);
        flyingView.startAnimation(animation);
        animation
                .setAnimationListener(new AnimationEndListener(
                        activity, flyingView));
        // The answer is recorded whether or not it is correct, and keying by item id keeps one
        // answer per item.
        activity.testData.getExtras().put(currentItem.getId(),
                Integer.parseInt(v.getTag()
                        .toString()));
    }
    final IntelligenceTestActivity activity;
}
