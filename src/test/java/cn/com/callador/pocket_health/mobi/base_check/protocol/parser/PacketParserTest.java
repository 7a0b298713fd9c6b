package cn.com.callador.pocket_health.mobi.base_check.protocol.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckSummary;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.util.DatabaseFileLoader;
import cn.com.callador.pocket_health.stubs.device.HealthDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import cn.com.callador.pocket_health.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 设备数据帧的解析：帧头校验、分段到达、越界提示
 */
@RunWith(AppTestRunner.class)
public class PacketParserTest {

	private final List<Message> messages = new ArrayList<Message>();
	private PacketParser parser;

	@Before
	public void setUp() {
		new DatabaseFileLoader(RuntimeEnvironment.getApplication()).initDatabases();
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		CheckDataHolder.getInstance().setSettings(db.loadAppConf(RuntimeEnvironment.getApplication()));
		db.close();
		CheckDataHolder.getInstance().setReport(null);
		CheckDataHolder.getInstance().setValues(null);

		parser = new PacketParser();
		parser.setHandler(new Handler(Looper.getMainLooper(), new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Message copy = Message.obtain();
				copy.copyFrom(msg);
				messages.add(copy);
				return true;
			}
		}));
	}

	private static byte[] temperatureStream(float body, float ambient, int protocol) {
		return HealthDevice.install().seconds(0).leaveOutSidReply()
				.bodyTemperature(body).ambient(ambient).protocol(protocol).buildStream();
	}

	private List<CheckSummary> summaries(List list) {
		List<CheckSummary> out = new ArrayList<CheckSummary>();
		for (Object o : list)
			if (o instanceof CheckSummary && ((CheckSummary) o).getAverage() > 0)
				out.add((CheckSummary) o);
		return out;
	}

	private List<Integer> whats() {
		shadowOf(Looper.getMainLooper()).idle();
		List<Integer> w = new ArrayList<Integer>();
		for (Message m : messages)
			w.add(m.what);
		return w;
	}

	@Test
	public void frameSplitOverSeveralReadsIsJoined() {
		byte[] bytes = temperatureStream(36.8f, 22f, 43);
		List all = new ArrayList();
		for (int i = 0; i < bytes.length; i += 5) {
			byte[] part = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 5));
			all.addAll(parser.parse(part, part.length));
		}
		List<CheckSummary> s = summaries(all);

		assertEquals(1, s.size());
		assertEquals(36.8f, s.get(0).getAverage(), 0.051f);
	}

	@Test
	public void headerWithBadChecksumIsSkippedAndTheNextFrameRead() {
		byte[] good = temperatureStream(36.6f, 25f, 43);
		byte[] bad = good.clone();
		// CFG 帧(第一帧)的校验字节出错：它的内容不被当作帧处理
		bad[6] = (byte) (bad[6] + 1);
		byte[] both = new byte[bad.length + good.length];
		System.arraycopy(bad, 0, both, 0, bad.length);
		System.arraycopy(good, 0, both, bad.length, good.length);

		List<CheckSummary> s = summaries(parser.parse(both, both.length));
		List<Integer> w = whats();

		// 坏帧头之后的帧照常解析；只有好的 CFG 帧发出 993
		assertEquals(2, s.size());
		int replies = 0;
		for (int x : w)
			if (x == 993) replies++;
		assertEquals(1, replies);
	}

	@Test
	public void bytesWithoutAValidHeaderGiveNothing() {
		byte[] noise = new byte[200];
		for (int i = 0; i < noise.length; i++)
			noise[i] = (byte) (i * 7 + 3);

		assertEquals(0, parser.parse(noise, noise.length).size());
		assertEquals(0, whats().size());
	}

	@Test
	public void temperatureOutsideTheThresholdsIsReportedLowOrHigh() {
		parser.setThresholds(35f, 42f);
		byte[] low = temperatureStream(34.0f, 25f, 43);
		parser.parse(low, low.length);
		assertTrue(whats().contains(997));

		messages.clear();
		byte[] high = temperatureStream(42.8f, 25f, 43);
		parser.parse(high, high.length);
		assertTrue(whats().contains(998));
	}
}
