/*
 * Contract for a device stream decoder: parse turns raw bytes into result objects, while the
 * setters configure thresholds, notifications, guest mode and a reference value.
 */
package cn.com.callador.pocket_health.mobi.base_check.protocol;

import android.os.Handler;

import java.util.List;

public interface CheckResultInfo {
	int getProtocolVersion();

	List parse(byte[] data, int len);

	void setThresholds(float min, float max);

	void setHandler(Handler handlers);

	void setGuestMode(boolean guestMode);

	void setReference(byte[] bytes);

	float getReference();
}
