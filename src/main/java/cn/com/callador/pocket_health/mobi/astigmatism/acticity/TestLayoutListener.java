/*
 * Makes the two test images take up leftover height. On every global layout where the ScrollView's
 * content is shorter than the view, both images get image1's height plus the whole gap, with no
 * margins. The listener never unregisters itself, so this check runs on each layout pass.
 */
package cn.com.callador.pocket_health.mobi.astigmatism.acticity;

import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cn.com.callador.pocket_health.mobi_v2_2.R;

final class TestLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final AstigmatismTest test;
    private final ScrollView scrollView;

    TestLayoutListener(AstigmatismTest test, ScrollView scrollView) {
        this.test = test;
        this.scrollView = scrollView;
    }

    @Override
    public final void onGlobalLayout() {
        LinearLayout layout = (LinearLayout) scrollView.getChildAt(0);

        if (layout.getHeight() < scrollView.getHeight()) {
            LinearLayout image1 = (LinearLayout) layout
                    .findViewById(R.id.vw_astigmatism_test_image1);
            LinearLayout image2 = (LinearLayout) layout
                    .findViewById(R.id.vw_astigmatism_test_image2);
            // Example: a view of 900 px and content of 700 px give a gap of 200, so with image1 at
            // 300 px both images become 500 px.
            int gap = scrollView.getHeight() - layout.getHeight();

            // 设置自动填充剩余高度
            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.FILL_PARENT,
                    image1.getHeight() + gap);
            params.leftMargin = 0;
            params.topMargin = 0;
            params.rightMargin = 0;
            params.bottomMargin = 0;

            image1.setLayoutParams(params);
            image2.setLayoutParams(params);
        }
    }
}
