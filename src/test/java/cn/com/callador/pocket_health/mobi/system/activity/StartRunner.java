/*
 * Starts the server and launches the app through AppStart. It prints the class name of the first
 * screen and then one line per page of MainActivity's grid menu, listing each cell's label. The
 * server is stopped in finally, and nothing is asserted.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import cn.com.callador.pocket_health.stubs.server.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.AppTestRunner;

/**
 * 程序启动（README）：启动服务器替身，从清单的启动页运行启动过程，打印主菜单上的文字。
 * mvn test -Dtest=StartRunner
 */
@RunWith(AppTestRunner.class)
public class StartRunner {

	@Test
	public void start() throws Exception {
		ServerStandIn server = ServerStandIn.start();
		try {
			MainActivity main = (MainActivity) AppStart.startApp();
			System.out.println("== " + main.getClass().getSimpleName());
			for (int p = 0; p < main.gridViews.length; p++) {
				GridView grid = main.gridViews[p];
				StringBuilder line = new StringBuilder("page " + (p + 1) + ":");
				for (int i = 0; i < grid.getAdapter().getCount(); i++) {
					// Null adapter items are skipped, so empty grid cells add no label.
					if (grid.getAdapter().getItem(i) == null) {
						continue;
					}
					// Each label is read from a fresh item view built with a null convertView.
					View item = grid.getAdapter().getView(i, null, (ViewGroup) grid);
					line.append("  ").append(((TextView) item.findViewById(
							cn.com.callador.pocket_health.mobi_v2_2.R.id.txt_main_grid_item)).getText());
				}
				System.out.println(line);
			}
		} finally {
			server.stop();
		}
	}
}
