/*
 * Holds state for two integer filters applied one sample at a time. fir computes y = 2y1 - y2 + x
 * - 2x[n-6] + x[n-12] over a 13-slot ring and returns y shifted right by 5. ma returns the sample
 * from 15 steps back minus the mean of the last 32 samples. Each ring stores every sample twice,
 * at ptr and ptr + length, so windows read forward without wrapping. fir_flush returns both
 * filters to their start state.
 */
package cn.com.callador.pocket_health.mobi.signal.jni;

public final class SignalFilter {

    private int[] f_buf = new int[2 * 12 + 2];
    private int f_ptr = 12;

    private int f_out0 = 0, f_out1 = 0;
    private int[] m_buf = new int[33 * 2];

    private int m_ptr = 32;
    private int m_sum = 0;

    public final int fir(final int x0) {
        f_buf[f_ptr] = x0;
        f_buf[f_ptr + 12 + 1] = x0;
        final int y = 2 * f_out0 - f_out1 + f_buf[f_ptr]
                - 2 * f_buf[f_ptr + 12 / 2] + f_buf[f_ptr + 12];
        f_out1 = f_out0;
        f_out0 = y;
        final int y_returnet = y >> 5;

        // The pointer counts down, so f_buf[f_ptr + k] is the sample from k steps ago.
        f_ptr--;
        if (f_ptr < 0) {
            f_ptr = 12;
        }

        return y_returnet;
    }

    public final void fir_flush() {
        f_out0 = f_out1 = 0;
        for (int i = 0; i < (2 * 12 + 2); i++) {
            f_buf[i] = 0;
        }
        f_ptr = 12;
        m_sum = 0;
        for (int i = 0; i < (33 * 2); i++) {
            m_buf[i] = 0;
        }
        m_ptr = 32;
    }

    public final int ma(final int x) {
        m_buf[m_ptr] = x;
        m_buf[m_ptr + 33] = x;
        // Adds the new sample and drops the one from 32 steps back, keeping a running sum of 32
        // samples.
        m_sum += m_buf[m_ptr] - m_buf[m_ptr + 32];
        m_ptr--;
        if (m_ptr < 0) {
            m_ptr = 32;
        }
        return m_buf[m_ptr + 16] - (m_sum >> 5);
    }
}
