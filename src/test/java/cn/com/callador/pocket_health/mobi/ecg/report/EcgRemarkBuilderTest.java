/*
 * Unit tests for EcgRemarkBuilder. analyze counts events in one window of R peaks into an
 * EcgRecord and returns whether the window was analysed. buildRemark turns the record's counts
 * into conclusion text. peaks() turns sample gaps at 125 per second into peak lists. The same
 * record is reused across analyze calls, so counts add up and the heart rate reflects the latest
 * window.
 */
package cn.com.callador.pocket_health.mobi.ecg.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.com.callador.pocket_health.mobi.bp.calc.WaveformAnalyzer;
import cn.com.callador.pocket_health.mobi.bp.model.Peak;
import cn.com.callador.pocket_health.mobi.ecg.model.EcgRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import cn.com.callador.pocket_health.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * 心电分析规则：一个窗口内 R 波间隔 → 漏搏、停搏、不齐、过速、过缓；结论文字的门限
 */
@RunWith(AppTestRunner.class)
public class EcgRemarkBuilderTest {

	private final WaveformAnalyzer analyzer = new WaveformAnalyzer(250, 37, 15);

	/** R 波序号（125 点/秒），按给出的间隔排列 */
	private static List peaks(int... gaps) {
		// Starts at index 10 and adds each gap cumulatively, so n gaps give n + 1 peaks. For
		// example, (104, 104) gives 10, 114, 218.
		List list = new ArrayList();
		int index = 10;
		list.add(new Peak(3500, index));
		for (int gap : gaps) {
			index += gap;
			list.add(new Peak(3500, index));
		}
		return list;
	}

	@Test
	public void regularBeatsCountNothingAndSetTheRate() {
		EcgRecord record = new EcgRecord();
		// 104 samples at 125 per second is 0.832 s, and 60 / 0.832 ≈ 72.1, which is 72 beats per
		// minute.
		assertTrue(EcgRemarkBuilder.analyze(analyzer, peaks(104, 104, 104, 104, 104), record));
		assertEquals(72, record.getHeartRate());
		assertEquals(0, record.getLeakCount() + record.getStopCount() + record.getIrregularCount()
				+ record.getFastCount() + record.getSlowCount());
	}

	@Test
	public void eachKindOfEventIsCountedAndCountsAddUpOverWindows() {
		EcgRecord record = new EcgRecord();
		// 一个心动周期没有 R 波：漏搏（不算不齐）
		EcgRemarkBuilder.analyze(analyzer, peaks(104, 104, 208, 104, 104), record);
		assertEquals(1, record.getLeakCount());
		assertEquals(0, record.getIrregularCount());
		// 2 秒以上没有 R 波：停搏（不算漏搏）
		EcgRemarkBuilder.analyze(analyzer, peaks(104, 104, 260, 104, 104), record);
		assertEquals(1, record.getStopCount());
		assertEquals(1, record.getLeakCount());
		// 该窗口平均心率 55 次/分，同时记一次过缓
		assertEquals(1, record.getSlowCount());
		// 间隔偏离中位数两成以上：心律不齐
		EcgRemarkBuilder.analyze(analyzer, peaks(104, 104, 140, 104, 104), record);
		assertEquals(1, record.getIrregularCount());
		// 125 次/分：过速；50 次/分：过缓
		EcgRemarkBuilder.analyze(analyzer, peaks(60, 60, 60, 60), record);
		EcgRemarkBuilder.analyze(analyzer, peaks(150, 150, 150), record);
		assertEquals(1, record.getFastCount());
		assertEquals(2, record.getSlowCount());
		assertEquals(50, record.getHeartRate());
		// 再来一个漏搏窗口，计数累加
		EcgRemarkBuilder.analyze(analyzer, peaks(104, 208, 104, 104), record);
		assertEquals(2, record.getLeakCount());
	}

	@Test
	public void fewerThanThreeBeatsAreNotAnalysed() {
		EcgRecord record = new EcgRecord();
		// One gap gives only two peaks, so analyze returns false and leaves the record untouched.
		assertFalse(EcgRemarkBuilder.analyze(analyzer, peaks(300), record));
		assertEquals(0, record.getHeartRate());
		assertEquals(0, record.getStopCount());
	}

	@Test
	public void remarkNamesTheEventsReachingTheMinimumCount() {
		EcgRecord record = new EcgRecord();
		// The third argument is the minimum count. With 1 both events are named, joined by "、".
		// With 2 only leaks are named. true wraps the text in <b>. An empty record gives "" even
		// at minimum 0, so zero counts are never named.
		record.setLeakCount(2);
		record.setIrregularCount(1);
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("漏搏、心律不齐", EcgRemarkBuilder.buildRemark(app, record, 1, false));
		assertEquals("漏搏", EcgRemarkBuilder.buildRemark(app, record, 2, false));
		assertEquals("<b>漏搏</b>", EcgRemarkBuilder.buildRemark(app, record, 2, true));
		assertEquals("", EcgRemarkBuilder.buildRemark(app, new EcgRecord(), 0, false));
	}
}
