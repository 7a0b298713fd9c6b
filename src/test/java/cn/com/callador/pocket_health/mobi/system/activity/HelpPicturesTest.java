/*
 * Opens each of ten help activities directly, with MainActivity as the return class. For every
 * page in its ScrollLayout, the test requires a WebView that has loaded a file URL, and a picture,
 * found from that URL, that decodes to a bitmap. The native graphics mode is set so that
 * BitmapFactory really decodes the image bytes.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.webkit.WebView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.mobi.base_check.activity.AllInOneCheckHelp;
import cn.com.callador.pocket_health.mobi.base_check.activity.BaseCheckHelp;
import cn.com.callador.pocket_health.mobi.base_check.activity.BodyTempHelpActivity;
import cn.com.callador.pocket_health.mobi.base_check.activity.CloudsCheckHelp;
import cn.com.callador.pocket_health.mobi.bp.activity.BPHelpActivity;
import cn.com.callador.pocket_health.mobi.ecg.activity.ECGHelpActivity;
import cn.com.callador.pocket_health.mobi.sports.activity.SportsGuideHelpActivity;
import cn.com.callador.pocket_health.mobi.temp.activity.BabyTempHelpActivity;
import cn.com.callador.pocket_health.mobi.temp.activity.EmvTempHelpActivity;
import cn.com.callador.pocket_health.mobi.temp.activity.SurfTempHelpActivity;
import cn.com.callador.pocket_health.mobi.widget.ScrollLayout;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * 帮助页的图片：每个检测的帮助页把各页图片写到手机上再载入，没有缺图的页。
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpPicturesTest {

	@Test
	public void everyHelpPageLoadsItsPicture() throws Exception {
		// main is used only as the context for the intents that open the help pages.
		Activity main = AppStart.startApp();
		Class<?>[] helps = { BaseCheckHelp.class, BodyTempHelpActivity.class, AllInOneCheckHelp.class, CloudsCheckHelp.class,
				BPHelpActivity.class, ECGHelpActivity.class, SportsGuideHelpActivity.class, SurfTempHelpActivity.class,
				BabyTempHelpActivity.class, EmvTempHelpActivity.class };
		for (Class<?> c : helps) {
			Intent open = new Intent(main, c).putExtra("returnClassName", MainActivity.class.getName());
			Activity help = Robolectric.buildActivity(c.asSubclass(Activity.class), open).setup().get();
			ScrollLayout pages = (ScrollLayout) help.findViewById(R.id.vw_scroll_pages);
			// Every help activity must have at least one page; the class name is the failure
			// message.
			assertTrue(c.getSimpleName(), pages.getChildCount() > 0);
			for (int i = 0; i < pages.getChildCount(); i++) {
				// 页面 <目录>/help/<图片名>.htm，图片 <目录>/help/images/<图片名>
				String url = shadowOf((WebView) pages.getChildAt(i)).getLastLoadedUrl();
				assertNotNull(c.getSimpleName() + " page " + i, url);
				File page = new File(URI.create(url));
				// The picture shares the page's name without .htm and sits in images beside it.
				// For example, a URL ending in help/x.htm leads to help/images/x.
				File picture = new File(page.getParentFile(), "images/" + page.getName().replace(".htm", ""));
				// readAllBytes throws when the picture file is missing, which fails the test for
				// that page.
				byte[] bytes = Files.readAllBytes(picture.toPath());
				// decodeByteArray returns null for bytes that are not an image, which the
				// assertion turns into a failure naming the file.
				assertNotNull(picture.getPath(), BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
			}
		}
	}
}
