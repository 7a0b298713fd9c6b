/*
 * Feeds device byte streams into a PacketParser and checks two things: what parse returns, and the
 * codes of the Handler messages it sends. Streams come from HealthDevice builders or from the
 * local frame helper. Results are filtered down to CheckSummary objects with a positive average.
 * Messages collect in a main-looper Handler and are read only after whats() runs the looper. setUp
 * builds a fresh parser after reloading settings into the CheckDataHolder singleton, but
 * eachCommandReadsItsOwnTable relies on one parser keeping state between its parse calls.
 */
package cn.com.callador.pocket_health.mobi.base_check.protocol.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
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

	/**
	 * Copies of every message the parser's Handler receives, in delivery order; it fills only when
	 * the main looper runs (see whats).
	 */
	private final List<Message> messages = new ArrayList<Message>();
	private PacketParser parser;

	@Before
	public void setUp() {
		// Settings must be in the CheckDataHolder singleton before the parser is built; report and
		// values are cleared so state from an earlier test cannot reach this one.
		new DatabaseFileLoader(RuntimeEnvironment.getApplication()).initDatabases();
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		CheckDataHolder.getInstance().setSettings(db.loadAppConf(RuntimeEnvironment.getApplication()));
		db.close();
		CheckDataHolder.getInstance().setReport(null);
		CheckDataHolder.getInstance().setValues(null);

		parser = new PacketParser();
		// Messages go to the main looper, so they are delivered only when whats() runs it, not
		// while parse is still working.
		parser.setHandler(new Handler(Looper.getMainLooper(), new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// The Looper recycles a Message after dispatch, so keeping msg itself would leave
				// fields reset by the time the test reads them.
				Message copy = Message.obtain();
				copy.copyFrom(msg);
				messages.add(copy);
				return true;
			}
		}));
	}

	/**
	 * Builds a full device stream for one temperature reading; protocol is 43, 44 or 45 in these
	 * tests, each compared against its own table in eachCommandReadsItsOwnTable.
	 */
	private static byte[] temperatureStream(float body, float ambient, int protocol) {
		return HealthDevice.install().seconds(0).leaveOutSidReply()
				.bodyTemperature(body).ambient(ambient).protocol(protocol).buildStream();
	}

	/**
	 * parse returns a raw list of mixed objects; only CheckSummary entries with an average above
	 * zero are kept.
	 */
	private List<CheckSummary> summaries(List list) {
		List<CheckSummary> out = new ArrayList<CheckSummary>();
		for (Object o : list)
			if (o instanceof CheckSummary && ((CheckSummary) o).getAverage() > 0)
				out.add((CheckSummary) o);
		return out;
	}

	/**
	 * Runs the main looper first so every message the parser posted reaches the callback, then
	 * returns the what codes in order.
	 */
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
		// Parses in 5-byte slices so reads end mid-frame; Math.min trims the last slice, e.g. a
		// 23-byte stream gives slices of 5, 5, 5, 5 and 3.
		for (int i = 0; i < bytes.length; i += 5) {
			byte[] part = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 5));
			// Each call sees only its slice, so the parser has to carry leftover bytes between
			// calls for the frame to complete.
			all.addAll(parser.parse(part, part.length));
		}
		List<CheckSummary> s = summaries(all);

		// Exactly one summary shows the pieces were joined once, neither lost nor parsed twice.
		assertEquals(1, s.size());
		assertEquals(36.8f, s.get(0).getAverage(), 0.051f);
	}

	@Test
	public void headerWithBadChecksumIsSkippedAndTheNextFrameRead() {
		byte[] good = temperatureStream(36.6f, 25f, 43);
		byte[] bad = good.clone();
		// CFG 帧(第一帧)的校验字节出错：它的内容不被当作帧处理
		bad[6] = (byte) (bad[6] + 1);
		// The damaged stream goes first, so the parser must get past the bad header and still find
		// the frames that follow in both streams.
		byte[] both = new byte[bad.length + good.length];
		System.arraycopy(bad, 0, both, 0, bad.length);
		System.arraycopy(good, 0, both, bad.length, good.length);

		List<CheckSummary> s = summaries(parser.parse(both, both.length));
		List<Integer> w = whats();

		// 坏帧头之后的帧照常解析；只有好的 CFG 帧发出 993
		assertEquals(2, s.size());
		// Two summaries means the damaged stream's reading survived as well as the intact one's;
		// counting 993 then shows only the intact first frame produced that message.
		int replies = 0;
		for (int x : w)
			if (x == 993) replies++;
		assertEquals(1, replies);
	}

	@Test
	public void bytesWithoutAValidHeaderGiveNothing() {
		// 200 bytes of the sequence i*7+3 cut to a byte; the test expects no parse result and no
		// Handler message from them.
		byte[] noise = new byte[200];
		for (int i = 0; i < noise.length; i++)
			noise[i] = (byte) (i * 7 + 3);

		assertEquals(0, parser.parse(noise, noise.length).size());
		assertEquals(0, whats().size());
	}

	@Test
	public void temperatureOutsideTheThresholdsIsReportedLowOrHigh() {
		// With bounds of 35 and 42, a reading of 34.0 falls below and 42.8 above; the test expects
		// codes 997 and 998 for these.
		parser.setThresholds(35f, 42f);
		byte[] low = temperatureStream(34.0f, 25f, 43);
		parser.parse(low, low.length);
		assertTrue(whats().contains(997));

		// Clears the first reading's messages so the second check sees only what the high reading
		// sends.
		messages.clear();
		byte[] high = temperatureStream(42.8f, 25f, 43);
		parser.parse(high, high.length);
		assertTrue(whats().contains(998));
	}

	/** 启动时解出的参考表文件里改几行 */
	private static void changeTable(String path, String sql) {
		// Edits the reference-table file in place; the parser's later results show the change.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL(sql);
		db.close();
	}

	/** 设备发出的一帧：帧头、校验和，数据按帧头逐字节编码(同设备替身) */
	private static byte[] frame(int s1, int command, int sample) {
		// Each seed byte derives the next: for s1 = 41, s2 = 2173 & 0xFF = 125 and s3 = 6625 &
		// 0xFF = 225.
		int s2 = (s1 * 53) & 0xFF, s3 = (s2 * 53) & 0xFF;
		// The sample is stored big-endian: 59577 becomes bytes 232 and 185.
		byte[] payload = {(byte) (sample >> 8), (byte) sample};
		int[] h = {s1, s2, s3, 0, payload.length, command};
		byte[] out = new byte[7 + payload.length];
		int sum = 0;
		for (int i = 0; i < 6; i++) {
			out[i] = (byte) h[i];
			sum += h[i];
		}
		// The checksum is the low byte of the six header bytes' sum: for s1 = 41, command 94 and a
		// 2-byte payload, 41+125+225+0+2+94 = 487 and 487 & 0xFF = 231.
		out[6] = (byte) sum;
		for (int i = 0; i < payload.length; i++)
			out[7 + i] = (byte) (payload[i] ^ ((s1 * (i + 1) + s2 + s3 * (i >> 3)) & 0xFF));
		return out;
	}

	/**
	 * Asserts exactly one summary, so each caller also checks that no extra reading appeared.
	 */
	private CheckSummary summaryOf(byte[] bytes) {
		List<CheckSummary> s = summaries(parser.parse(bytes, bytes.length));
		assertEquals(1, s.size());
		return s.get(0);
	}

	@Test
	public void eachCommandReadsItsOwnTable() {
		// 表 44 的环境温度(rt)高 2 度、参考温度(rt2)高 3 度；表 45 的表观温度高 1 度
		changeTable(DatabaseFileLoader.getVt02Path(), "update rt set st = st + 2");
		changeTable(DatabaseFileLoader.getVt02Path(), "update rt2 set st = st + 3");
		changeTable(DatabaseFileLoader.getVt03Path(), "update vt set t = t + 1");

		CheckSummary s43 = summaryOf(temperatureStream(36.8f, 25f, 43));
		CheckSummary s44 = summaryOf(temperatureStream(36.8f, 25f, 44));
		// Command 44 must come out exactly 2 higher than command 43 for the same 36.8/25 reading,
		// within float error.
		assertEquals(s43.getVariance() + 2, s44.getVariance(), 0.01f);
		// 45 与 43 的读数相同，表观温度按表 45 查
		CheckSummary s45 = summaryOf(temperatureStream(36.8f, 25f, 45));
		assertEquals(s43.getMedian() + 1, s45.getMedian(), 0.1f);

		// 94 号命令按表 43、93 号按表 44 换算，之后的体温帧带上它
		byte[] ref94 = frame(41, 94, 59577);
		parser.parse(ref94, ref94.length);
		float base43 = summaryOf(temperatureStream(36.8f, 25f, 43)).getDeviation();
		byte[] ref93 = frame(42, 93, 59577);
		parser.parse(ref93, ref93.length);
		float base44 = summaryOf(temperatureStream(36.8f, 25f, 43)).getDeviation();
		// A value above 20 shows the reference frame took effect; the second is 3 higher because
		// of the +3 made to rt2.
		assertTrue(base43 > 20);
		assertEquals(base43 + 3, base44, 0.01f);
	}
}
