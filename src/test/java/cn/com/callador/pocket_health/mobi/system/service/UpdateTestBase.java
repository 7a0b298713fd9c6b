/*
 * Shared @Before for update tests: it marks external storage as mounted and fills CheckDataHolder
 * with the app config, the web_url address, the external files directory path, and the
 * clouds_data_support resource as an int. The method is final, so subclasses add their own @Before
 * methods, which JUnit runs after this superclass one.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import android.app.Application;
import android.os.Environment;

import cn.com.callador.pocket_health.ServerTest;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * 软件升级测试的共同准备：服务器替身、插着的存储卡，以及启动时存下的设置、服务器地址和下载目录。
 */
public abstract class UpdateTestBase extends ServerTest {

	protected Application context;

	@Before
	public final void prepareUpdate() {
		context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CheckDataHolder holder = CheckDataHolder.getInstance();
		holder.setSettings(new DatabaseHelper(context).loadAppConf(context));
		holder.setSubtitle(context.getString(R.string.web_url));
		// Storage is marked mounted first; otherwise getExternalFilesDir(null) may return null and
		// this line would throw.
		holder.setTitle(context.getExternalFilesDir(null).getAbsolutePath());
		// parseInt throws NumberFormatException if the resource is not a whole number.
		holder.setAge(Integer.parseInt(context.getString(R.string.clouds_data_support)));
	}
}
