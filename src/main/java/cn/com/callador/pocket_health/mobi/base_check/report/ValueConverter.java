/*
 * Runs each value through a SmoothingFilter, then SignalFilter's ma, then a second
 * SmoothingFilter. All three keep state across calls, so each output depends on earlier inputs.
 */
package cn.com.callador.pocket_health.mobi.base_check.report;

import cn.com.callador.pocket_health.mobi.bp.calc.SmoothingFilter;
import cn.com.callador.pocket_health.mobi.signal.jni.SignalFilter;

/**
 * 输入值先经平滑，再经信号处理，最后再次平滑后输出
 */
public final class ValueConverter {

    private SmoothingFilter inputFilter = new SmoothingFilter();

    private SmoothingFilter outputScaler = new SmoothingFilter();

    private SignalFilter curve = new SignalFilter();

    public ValueConverter() {
        // The FIR state is flushed once, so the first convert call starts with an empty history.
        curve.fir_flush();
    }

    public float convert(float val) {
        final float input = inputFilter.smooth(val);    //过滤输入信号
        // The smoothed value is cut to an int before curve.ma, so 72.9 becomes 72.
        final int signalWave = (int) input;
        float filter = curve.ma(signalWave);    //处理信号
        return outputScaler.smooth(filter);
    }
}
