package cn.com.callador.pocket_health.mobi.bp.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.callador.pocket_health.mobi.bp.model.Measurement;

import org.junit.Test;

/**
 * 由脉搏波传导时间(PTT)推算血压(libndk6)：校准后的换算
 */
public class BpRecordUtilNativeTest {

	@Test
	public void calibratedRecordGivesBackItsPressureAndFallsAsPttGrows() {
		Measurement calibration = new Measurement();
		calibration.setSbp(120);
		calibration.setDbp(80);
		calibration.setFirstPtt(0.25f);
		BpRecordUtil.fillMissingValues(calibration);

		assertEquals(120f, BpRecordUtil.calcSbp(calibration, 0.25f), 0.01f);
		assertEquals(80f, BpRecordUtil.calcDbp(calibration, 0.25f), 0.01f);
		// 传导时间变长，血压降低；每毫秒降低 1/系数 mmHg
		float factor = BpRecordUtil.getCalcFactor();
		assertTrue(factor > 0);
		assertEquals(120f - 10f / factor, BpRecordUtil.calcSbp(calibration, 0.26f), 0.01f);
		assertEquals(80f - 10f / factor, BpRecordUtil.calcDbp(calibration, 0.26f), 0.01f);
	}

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
