/*
 * Gives each subclass test a fresh ServerStandIn in server: the final @Before starts it and the
 * final @After stops it.
 */
package cn.com.callador.pocket_health;

import cn.com.callador.pocket_health.stubs.server.ServerStandIn;

import org.junit.After;
import org.junit.Before;

/**
 * 测试用：要服务器的测试继承它，每个测试前在本机端口起服务器替身，测试后停下。
 */
public abstract class ServerTest {

	protected ServerStandIn server;

	@Before
	public final void startServer() throws Exception {
		server = ServerStandIn.start();
	}

	@After
	public final void stopServer() {
		server.stop();
	}
}
