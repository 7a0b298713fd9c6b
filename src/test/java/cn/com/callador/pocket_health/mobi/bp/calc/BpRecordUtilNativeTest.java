/*
 * A plain JUnit test with no Robolectric runner: fillMissingValues must keep a stored SBP
 * parameter of 300, and must leave the DBP parameter at 0 when no DBP is given.
 */
package cn.com.callador.pocket_health.mobi.bp.calc;

import static org.junit.Assert.assertEquals;

import cn.com.callador.pocket_health.mobi.bp.model.Measurement;

import org.junit.Test;

/**
 * 血压定标：已有的灵敏度参数不重算，缺的才补
 */
public class BpRecordUtilNativeTest {

	@Test
	public void storedSensitivityIsNotRecomputed() {
		Measurement calibration = new Measurement();
		calibration.setSbp(120);
		calibration.setFirstPtt(0.25f);
		calibration.setSbpParam(300);
		BpRecordUtil.fillMissingValues(calibration);

		assertEquals(300f, calibration.getSbpParam(), 0f);
		// 没有舒张压时不补舒张压参数
		assertEquals(0f, calibration.getDbpParam(), 0f);
	}
}
