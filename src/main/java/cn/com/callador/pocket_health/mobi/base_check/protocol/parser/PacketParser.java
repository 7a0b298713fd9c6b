/*
 * Decodes a device byte stream as a two-state machine. parse appends each byte to buffer. In state
 * 1 it tests the last seven bytes as a header; on a match it clears buffer and switches to state
 * 2, which collects exactly the header's length of payload bytes. handlePacket then transforms
 * every payload byte and dispatches on the command. Commands 43 to 46 yield a CheckSummary built
 * by computeSummary from database curves, CheckDataHolder settings and the reference value. 93/94
 * update baseValue, 60 reports counts and the battery, and 111, 77 and 29 forward raw bytes to the
 * handler. referenceValue, batteryLowReported and cache are static, so every instance shares them.
 */
package cn.com.callador.pocket_health.mobi.base_check.protocol.parser;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckSummary;
import cn.com.callador.pocket_health.mobi.base_check.protocol.CheckResultInfo;
import cn.com.callador.pocket_health.mobi.db.VisionTestDatabase;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.signal.jni.NativeCodec;
import cn.com.callador.pocket_health.mobi.signal.jni.NativeMath;
import cn.com.callador.pocket_health.mobi.signal.jni.NativeRate;
import cn.com.callador.pocket_health.mobi.signal.jni.SignalFilter;
import cn.com.callador.pocket_health.mobi.system.model.HealthRecord;
import cn.com.callador.pocket_health.mobi.system.model.Measurement;
import cn.com.callador.pocket_health.mobi.system.model.Range;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PacketParser implements CheckResultInfo {
	/**
	 * Set by 93/94 packets and copied into the deviation of later 43 to 46 summaries. It stays 0
	 * until such a packet arrives.
	 */
	private float baseValue = 0;
	/**
	 * Taken from the command of the latest 43 to 46 packet. It picks the database, the range table
	 * and, for 46, a separate median path.
	 */
	private int protocolVersion;
	/**
	 * When min equals max (both 0 by default), no threshold message other than 999 is sent.
	 */
	private float minThreshold;
	private float maxThreshold;

	private PacketHeader currentHeader;
	/**
	 * Holds Byte values: the header search window in state 1 and the payload in state 2.
	 */
	private List buffer = Collections.synchronizedList(new ArrayList());
	private Handler handler;
	/**
	 * Set by setReference. A positive value replaces the current reading as the baseline range in
	 * computeSummary.
	 */
	private static float referenceValue;

	private List femaleRanges = null;
	private List maleRanges = null;
	// Tables the cached ranges were read from.
	private int femaleTable;
	private int maleTable;

	private static boolean batteryLowReported;

	/**
	 * 1 searches for a header, 2 collects payload.
	 */
	private int state = 1;
	private boolean guestMode;

	private NativeCodec codec = new NativeCodec();
	private SignalFilter filter = new SignalFilter();
	private int[] lastSamples;

	/**
	 * Returns the value at index, interpolated between neighbouring points and memoized under the
	 * key "table_type_index". For example, points (10, 2.0) and (20, 4.0) give 3.0 at index 15. The
	 * loop expects points in ascending sample index order.
	 */
	private static float lookupMeasurement(VisionTestDatabase database, int table,
			int sensorType, float index) {
		// The key joins table, sensor type and the float index, so table 46, type 6 and index 12.5
		// give "46_6_12.5". Entries are only ever added.
		Float value = (Float) cache.get(table + "_" + sensorType + "_" + index);
		if (value == null) {
			List measurements = database.queryVisionTests(sensorType, index);
			// 0 stays the result when nothing matches, for an empty list or an index above the
			// last point. An index below the first point extrapolates from the first two points,
			// e.g. (10, 2.0) and (20, 4.0) give 1.0 at index 5.
			value = 0f;
			for (int i = 0; i < measurements.size(); i++) {
				Measurement current = (Measurement) measurements.get(i);
				if (current.getSampleIndex() == index) {
					value = current.getValue();
					break;
				}
				// 在相邻两点之间线性插值
				if (i + 1 == measurements.size()) {
					break;
				}
				Measurement next = (Measurement) measurements.get(i + 1);
				if (next.getSampleIndex() > index) {
					value = current.getValue()
							+ (next.getValue() - current.getValue())
							* (index - current.getSampleIndex())
							/ (next.getSampleIndex() - current.getSampleIndex());
					break;
				}
			}
			cache.put(table + "_" + sensorType + "_" + index, value);
		}
		return value;
	}

	private float averageRate(int[] bytes) {
		double sum = 0;
		for (int i = 0; i < bytes.length; i += 4) {
			// For each group of four values, this adds the second minus the third, so [x, 120, 80,
			// y] averages 40. An empty array gives 0.0/0, which is NaN.
			sum += bytes[i + 1] - bytes[i + 2];
		}
		double average = sum / (bytes.length / 4);
		return new NativeRate().c((float) average, protocolVersion);
	}

	/**
	 * Ranges are loaded per sex and kept on this instance until another table is asked for. The
	 * rows are walked with min decreasing. It returns the max of the row whose min equals index, or
	 * of the last row, and interpolates between two rows that bracket index. An empty list gives 0.
	 */
	private float interpolateRange(VisionTestDatabase database, int table, float index,
			boolean male) {
		List data = male ? maleRanges : femaleRanges;
		// Each sex has its own cached list, reloaded only when empty or when a different table is
		// asked for.
		if (data == null || table != (male ? maleTable : femaleTable)) {
			data = database.queryVisionRecords(male);
			if (male) {
				maleRanges = data;
				maleTable = table;
			} else {
				femaleRanges = data;
				femaleTable = table;
			}
		}
		for (int i = 0; i < data.size(); i++) {
			if (((Range) data.get(i)).getMin() == index
					|| i == data.size() - 1) {
				return ((Range) data.get(i)).getMax();
			}
			// Reading i + 1 is in bounds because the last row already returned above. Rows with
			// min 100 (max 5) and min 80 (max 7) give 6 at index 90. An index above the first min
			// or below the last min falls through to the last row's max.
			if (((Range) data.get(i)).getMin() > index
					&& ((Range) data.get(i + 1)).getMin() < index) {
				return ((Range) data.get(i)).getMax()
						+ (((Range) data.get(i + 1)).getMax() - ((Range) data
								.get(i)).getMax())
						* (index - ((Range) data.get(i)).getMin())
						* 1.0f
						/ (((Range) data.get(i + 1)).getMin() - ((Range) data
								.get(i)).getMin());
			}
		}
		return 0;
	}

	/**
	 * Maps a signed byte to 0..255, e.g. -1 becomes 255.
	 */
	private static int unsignedByte(byte b) {
		int i = b;
		if (i < 0) {
			i += 256;
		}
		return i;
	}

	private CheckSummary computeSummary(int[] bytes, int length, float variance) {
		VisionTestDatabase database = null;
		try {
			database = new VisionTestDatabase(
					protocolVersion);

			CheckSummary summary = new CheckSummary();

			// 每 4 个数为一组，分别累加
			double maximum = 0;
			double spread = 0;
			double ratio = 0;
			for (int i = 0; i < length; i += 4) {
				maximum += rateOf(bytes[i]);
				spread += bytes[i + 1];
				ratio += bytes[i + 2];
			}
			int len = (length + 1) / 4;
			maximum /= len;
			HealthRecord settings = CheckDataHolder.getInstance().getSettings();
			summary.setMaximum((float) maximum);
			summary.setSpread(variance);
			// The ratio gets the same uncorrected mean as maximum. The sums of second and third
			// values become rate and weight.
			summary.setRatio((float) maximum);
			summary.setRate((float) (spread / len));
			summary.setWeight((float) (ratio / len));

			float rate = settings.getTempKValue();
			float w = settings.getTempBodyCorrect();
			// A factor of 0 means no calibration: a factor of 1 and an offset of 0 are used
			// instead.
			if (settings.getTempKValue() == 0) {
				rate = 1;
				w = 0;
			}

			// Guest mode also clears the report's user, so the history correction found below
			// stays 0. A null report throws here and the method returns null.
			if (guestMode) {
				rate = 1;
				w = 0;
				CheckDataHolder.getInstance().getReport()
						.setUser((UserInfo) null);
			}

			// Casting truncates: a mean of 118.6 with factor 1.05 gives 124.53, which becomes 124.
			// In guest mode the summary keeps the raw mean, but this truncated value still drives
			// the range lookup.
			int maximumCorrterced = (int) ((float) summary.getMaximum() * rate);

			if (!guestMode) {
				summary.setMaximum(maximumCorrterced);
			}

			// Summaries always use the female-flag rows. Only 93/94 packets read the male ones.
			float variance4 = interpolateRange(database, protocolVersion, maximumCorrterced,
					false);

			summary.setVariance(variance4);
			summary.setDeviation(this.baseValue);

			float medianCorrected = 0;
			// This path needs CheckDataHolder values with at least three entries. Its second entry
			// goes through the same range interpolation.
			if (protocolVersion == 46) {
				NativeMath nm = new NativeMath();
				float[] range = CheckDataHolder.getInstance().getValues();
				float max = Float.valueOf(range[1]);
				max = interpolateRange(database, protocolVersion, max, false);
				float[] e = new float[3];
				e[0] = nm.f(1f, range[0], max, range[2]);
				e[1] = nm.f(-1f, range[0], max, range[2]);
				e[2] = 0f;
				medianCorrected = nm.e((float) variance, variance4,
						e[0], e[1], e[2]);
			} else {
				// 在 floor 与 ceil 两个整数点之间插值
				double index3 = Math.floor(variance4);
				float value3 = lookupMeasurement(database, protocolVersion, (int) index3,
						(float) variance);
				if (Math.ceil(variance4) != variance4) {
					float value4 = lookupMeasurement(database, protocolVersion, (int) Math
							.ceil(variance4), (float) variance);
					float median = value3 + (variance4 - (int) index3)
							* (value4 - value3);
					value3 = median;
				}
				medianCorrected = new NativeMath().d(value3,
						variance4);

				float[] range = CheckDataHolder.getInstance().getValues();
				// The first configured value scales the result. A null or empty array leaves it
				// unchanged.
				if (range != null && range.length != 0) {
					medianCorrected *= range[0];
				}
			}

			summary.setMedian(medianCorrected);

			float historySysToMedian = 0;
			if (CheckDataHolder.getInstance().getReport() != null
					&& CheckDataHolder.getInstance().getReport().getUser() != null
					&& CheckDataHolder.getInstance().getReport().getUser()
							.getId() > 0) {
				historySysToMedian = CheckDataHolder.getInstance().getReport()
						.getUser().getTempCorrect();
			}
			float baseVariance3 = 0;
			if (referenceValue > 0) {
				baseVariance3 = interpolateRange(database, protocolVersion, referenceValue, false);
			} else {
				baseVariance3 = variance4;
			}

			float average = new NativeMath().c(guestMode,
					medianCorrected, baseVariance3, w, historySysToMedian,
					protocolVersion);
			// The average is stored only for a positive median. 72.46 becomes 724.6, rounds to
			// 725, and gives 72.5.
			if (medianCorrected > 0) {
				// 保留一位小数
				average = Math.round(average * 10) / 10f;
				summary.setAverage(average);
			}

			return summary;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (database != null) {
				database.close();
			}
		}
		return null;
	}

	private List handlePacket() {
		// Each byte is replaced in place. Index i is the position within the payload, because
		// buffer was cleared once the header matched.
		for (int i = 0; i < buffer.size(); i++) {
			buffer.set(i, codec.f(currentHeader.getHeader1(),
					currentHeader.getHeader2(), currentHeader.getHeader3(), i,
					(Byte) buffer.get(i)));
		}

		if (currentHeader.getCommand() == 43 || currentHeader.getCommand() == 44
				|| currentHeader.getCommand() == 45
				|| currentHeader.getCommand() == 46) {
			int[] bytes = readSamples();

			List list = new ArrayList();

			// The sample count must be a multiple of four, so the payload is a multiple of 8
			// bytes. Otherwise nothing is returned and no message is sent.
			if (bytes.length % 4 != 0) {
				return new ArrayList();
			}

			if (guestMode) {
				lastSamples = bytes;
			}

			// This must be set before computeSummary, which opens its database and selects its
			// path by this version.
			protocolVersion = currentHeader.getCommand();

			float rate = averageRate(bytes);

			// For example, 8 samples give 7. The averaged rate is passed as computeSummary's
			// variance parameter.
			int variance = bytes.length - 1;
			CheckSummary summary = computeSummary(bytes, variance, rate);
			if (summary == null) {
				return new ArrayList();
			}

			// 999 means inside the range or no thresholds set, 997 below min and 998 above max.
			// With min 90 and max 140, an average of 85 gives 997.
			int what = 999;
			if (minThreshold != maxThreshold) {
				if (summary.getAverage() < minThreshold) {
					what = 997;
				} else if (summary.getAverage() > maxThreshold) {
					what = 998;
				}
			}

			list.add(summary);
			if (handler != null) {
				handler.sendEmptyMessage(what);
			}
			return list;
		} else if (currentHeader.getCommand() == 94
				|| currentHeader.getCommand() == 93) {
			int[] bytes = readSamples();
			// Only the first sample is used, truncated to int and interpolated on the male rows,
			// with table 44 for command 93 and 43 for 94. The payload must hold at least two
			// bytes.
			float value = (float) rateOf(bytes[0]);
			int type = (currentHeader.getCommand() == 93 ? 44 : 43);
			VisionTestDatabase database = new VisionTestDatabase(type);
			baseValue = interpolateRange(database, type, (int) value, true);
			database.close();

			List list = new ArrayList();
			return list;
		} else if (currentHeader.getCommand() == 60) {
			int[] bytes = readSamples();
			List list = new ArrayList();
			CheckSummary summary = new CheckSummary();
			// This needs at least three samples. bytes[1] = 0x0A05 gives a normal count of 10 and
			// an abnormal count of 5; the high count is the low bit of bytes[0].
			summary.setLowCount(codec.g(bytes[0] >> 8));
			summary.setHighCount(bytes[0] % 2);
			summary.setNormalCount(bytes[1] >> 8);
			summary.setAbnormalCount(bytes[1] % 0x100);
			summary.setUnknownCount(bytes[2]);
			boolean lowBattery = summary.getLowCount() <= 10;
			// 电量低只提示一次
			if (batteryLowReported != lowBattery) {
				if (lowBattery && handler != null) {
					Message mesage = Message.obtain();
					mesage.what = 994;
					Bundle bundle = new Bundle();
					bundle.putInt("batteryLevel", summary.getLowCount());
					mesage.setData(bundle);
					handler.sendMessage(mesage);
				}
				batteryLowReported = true;
			}

			list.add(summary);
			return list;
		} else if (currentHeader.getCommand() == 111) {
			// Commands 111, 77 and 29 forward a copy of the decoded payload and return null, so
			// parse adds nothing to its list.
			byte[] bytes = readBytes();
			if (handler != null) {
				Message mesage = Message.obtain();
				mesage.what = 993;
				Bundle bundle = new Bundle();
				bundle.putByteArray("response", bytes);
				mesage.setData(bundle);
				handler.sendMessage(mesage);
			}

			return null;
		} else if (currentHeader.getCommand() == 77) {
			byte[] bytes = readBytes();
			if (handler != null) {
				Message mesage = Message.obtain();
				mesage.what = 992;
				Bundle bundle = new Bundle();
				bundle.putByteArray("bytes", bytes);
				mesage.setData(bundle);
				handler.sendMessage(mesage);
			}
			return null;
		} else if (currentHeader.getCommand() == 29) {
			byte[] bytes = readBytes();
			Message mesage = Message.obtain();
			mesage.what = 991;
			Bundle bundle = new Bundle();
			bundle.putByteArray("bytes", bytes);
			bundle.putInt("len", bytes.length);
			mesage.setData(bundle);
			if (handler != null) {
				handler.sendMessage(mesage);
			}
			return null;
		}

		// Any other command is dropped without a message, and parse still clears the payload.
		return null;
	}

	// 每两个字节合成一个高位在前的无符号 16 位数
	private int[] readSamples() {
		// The payload length is expected to be even. For example, bytes 0x01, 0x2C give 300.
		int[] bytes = new int[buffer.size() / 2];
		for (int i = 0; i < buffer.size(); i += 2) {
			int v = unsignedByte((Byte) buffer.get(i));
			int w = unsignedByte((Byte) buffer.get(i + 1));
			v = (v << 8) + w;
			int index = i / 2;
			if (index < bytes.length) {
				bytes[index] = v;
			}
		}
		return bytes;
	}

	private byte[] readBytes() {
		// A separate array is needed because parse clears buffer right after handlePacket returns.
		byte[] rawData = new byte[buffer.size()];
		for (int i = 0; i < rawData.length; i++) {
			rawData[i] = (Byte) buffer.get(i);
		}
		return rawData;
	}

	@Override
	public final int getProtocolVersion() {
		return protocolVersion;
	}

	@Override
	public final List parse(byte[] data, int len) {
		List list = new ArrayList();
		// Only the first len bytes are read. Several packets completed in one call add their
		// results to the same list.
		for (int i = 0; i < len; i++) {
			byte octet = data[i];
			buffer.add(octet);

			// state 1: 查找包头; state 2: 按包头中的长度收集数据
			if (state == 1) {
				PacketHeader header = null;
				// In state 1 buffer is not trimmed. The window is always its last seven bytes,
				// checked again after every new byte.
				if (buffer.size() >= 7) {
					int b1 = unsignedByte((Byte) buffer.get(buffer.size() - 7));
					int b2 = unsignedByte((Byte) buffer.get(buffer.size() - 6));
					int b3 = unsignedByte((Byte) buffer.get(buffer.size() - 5));
					int b4 = unsignedByte((Byte) buffer.get(buffer.size() - 4));
					int b5 = unsignedByte((Byte) buffer.get(buffer.size() - 3));
					int b6 = unsignedByte((Byte) buffer.get(buffer.size() - 2));
					int b7 = unsignedByte((Byte) buffer.get(buffer.size() - 1));

					int[] bytes = codec.e(b1, b2, b3, b4, b5, b6, b7);

					// The first two returned values are taken as length and command, and both must
					// be positive for a match.
					if (bytes[0] > 0 && bytes[1] > 0) {
						header = new PacketHeader(this);
						header.setHeader1(b1);
						header.setHeader2(b2);
						header.setHeader3(b3);
						header.setLength(bytes[0]);
						header.setCommand(bytes[1]);
						header.setChecksum(b7);

						// A length over 1000 is rejected, and the search continues on the next
						// byte.
						if (header.getLength() > 1000) {
							header = null;
						}
					}
				}
				currentHeader = header;
				if (currentHeader != null) {
					state = 2;
					// Clearing here starts the payload at index 0, and handlePacket relies on that
					// for decoding.
					buffer.clear();
				}
			} else {
				if (currentHeader != null && state == 2) {
					// A header's length counts payload bytes only, so a length of 1 completes on
					// the first byte after the header.
					if (buffer.size() == currentHeader.getLength()) {
						List results = handlePacket();
						if (results != null) {
							list.addAll(results);
						}
						buffer.clear();
						state = 1;
					}
				}
			}
		}
		return list;
	}

	@Override
	public final void setThresholds(float min, float max) {
		this.minThreshold = min;
		this.maxThreshold = max;
	}

	@Override
	public final void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public final void setGuestMode(boolean guestMode) {
		this.guestMode = guestMode;
	}

	@Override
	public final void setReference(byte[] bytes) {
		// Reads bytes 4 and 5 as a big-endian unsigned value, so 0x01, 0xF4 gives 500. The array
		// needs at least six bytes, and the truncated result is shared by every instance.
		int high = bytes[4];
		if (high < 0) {// 转化为无符号数
			high += 256;
		}
		high *= 256;

		int medstone = bytes[5];
		if (medstone < 0) {
			medstone += 256;
		}
		int standardValue = high + medstone;
		referenceValue = (int) rateOf(standardValue);
	}

	@Override
	public final float getReference() {
		return referenceValue;
	}

	/**
	 * Static and shared by every instance, it holds the lookupMeasurement results.
	 */
	private static Map cache = new HashMap();

	private static double rateOf(int value) {
		return new NativeRate().d(value);
	}
}
