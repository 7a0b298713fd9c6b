/*
 * Stand-in for the Bluetooth measuring device (used under Robolectric by the tests and the start).
 * It is found by discovery (ShadowHealthDeviceAdapter), is bonded, and when the app opens its RFCOMM
 * socket (ShadowHealthDevice.createRfcommSocket) it streams the frames the app's PacketParser reads,
 * made from the values a run gives it:
 * - frame: header s1, s2=(s1*53)%256, s3=(s2*53)%256, length high, length low, command,
 *   checksum=(sum of those six)%256, then the payload, each byte XOR-ed with
 *   (s1*(i+1) + s2 + s3*(i/8)) % 256 (the same codec as stubs/native/ndk3.c);
 * - 111 replies: the SID report "OK",0x10,0,"firmware,hardware,SID",0xFF as a device sends it after
 *   connecting (only a test's own call leaves it out), and "CFG" + "qv=..." + 0xFF;
 * - 60 status: battery voltage in the high byte of sample 0 (20 mV steps, 3.30 V empty, 4.20 V full),
 *   probe bit 0;
 * - 29 wave samples at 125 per second, 6 bytes each: red pulse wave, ECG, infrared pulse wave (u16 big
 *   endian). The two pulse waves share the heart rate; their AC/DC ratio gives the SpO2
 *   (SpO2 = 110 - 25 R); the pulse crest follows the ECG R wave by the PTT;
 * - 43..46 temperature: groups (ambient thermistor ADC, thermopile +, thermopile -, 0) worked out
 *   from the body and ambient temperatures by the physics of stubs/native/ndk1.c and ndk2.c.
 */
package cn.com.callador.pocket_health.stubs.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class HealthDevice {
	public static final String NAME = "QRUN-ZSTJ-B";
	public static final String ADDRESS = "20:13:01:15:00:01";
	/** A SID this edition accepts: province 11, operator 1, dealer 01 (see res strings province_ids...). */
	public static final String DEFAULT_SID = "PH00011101A001";

	private static volatile HealthDevice current;

	private int heartRate = 75;
	private int spo2 = 97;
	private float ptt = 0.25f;
	private float bodyTemperature = Float.NaN;
	private float ambient = 25f;
	private int protocol = 43;
	private int battery = 80;
	private float seconds = 14f;
	private String sid = DEFAULT_SID;
	private boolean sidReply = true;
	private String qv = "1,25,1";

	private volatile boolean stopped;
	private volatile int connections;
	private Thread thread;

	private HealthDevice() {
	}

	/** Puts a new device in range; the next discovery finds it. */
	public static HealthDevice install() {
		HealthDevice old = current;
		if (old != null) old.stop();
		current = new HealthDevice();
		return current;
	}

	static HealthDevice current() {
		return current;
	}

	public HealthDevice heartRate(int bpm) { heartRate = bpm; return this; }
	public HealthDevice spo2(int percent) { spo2 = percent; return this; }
	public HealthDevice ptt(float secondsPtt) { ptt = secondsPtt; return this; }
	/** Body temperature the thermometer measures; NaN (the default) sends no temperature frames. */
	public HealthDevice bodyTemperature(float celsius) { bodyTemperature = celsius; return this; }
	public HealthDevice ambient(float celsius) { ambient = celsius; return this; }
	/** Temperature command / table, 43..46. */
	public HealthDevice protocol(int command) { protocol = command; return this; }
	public HealthDevice battery(int percent) { battery = percent; return this; }
	public HealthDevice seconds(float s) { seconds = s; return this; }
	public HealthDevice sid(String value) { sid = value; return this; }
	public HealthDevice qv(String values) { qv = values; return this; }
	/** For a test of a measurement behind the SID check only: the device does not send its SID. */
	public HealthDevice leaveOutSidReply() { sidReply = false; return this; }

	public int getConnections() { return connections; }

	/** Ends the streaming thread. */
	public void stop() {
		stopped = true;
		Thread t = thread;
		if (t != null) t.interrupt();
	}

	/** Called when the app opens the socket: streams into the socket's input side. */
	synchronized void serve(final OutputStream toApp) {
		connections++;
		final List<byte[]> chunks = new ArrayList<byte[]>();
		build(chunks);
		thread = new Thread(new Runnable() {
			public void run() {
				try {
					// 125 samples a second, as the device measures them: one chunk every 0.2 s
					for (int i = 0; i < chunks.size() && !stopped; i++) {
						if (i > 0) Thread.sleep(200);
						toApp.write(chunks.get(i));
						toApp.flush();
					}
					// The pipe's reader fails once its writer thread is gone, so the device stays on
					// until it is stopped, at most a minute.
					long end = System.currentTimeMillis() + 60000;
					while (!stopped && System.currentTimeMillis() < end) Thread.sleep(50);
				} catch (IOException e) {
					// the app closed the socket
				} catch (InterruptedException e) {
					// stopped
				}
			}
		}, "health-device");
		thread.setDaemon(true);
		thread.start();
	}

	/** The bytes the device sends after connecting (what serve() streams). */
	public byte[] buildStream() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] chunk : build(new ArrayList<byte[]>()))
			out.write(chunk, 0, chunk.length);
		return out.toByteArray();
	}

	/** The stream in chunks of 0.2 s (the replies and status come first, in the first chunk). */
	private List<byte[]> build(List<byte[]> chunks) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int seed = 17;
		if (sidReply) {
			ByteArrayOutputStream p = new ByteArrayOutputStream();
			p.write('O'); p.write('K'); p.write(0x10); p.write(0);
			byte[] csv = ("1.2,2.0," + sid).getBytes();
			p.write(csv, 0, csv.length);
			p.write(0xFF);
			frame(out, seed++, 111, p.toByteArray());
		}
		byte[] cfg = ("CFGqv=" + qv + "\n").getBytes();
		byte[] cfgPayload = new byte[cfg.length + 1];
		System.arraycopy(cfg, 0, cfgPayload, 0, cfg.length);
		cfgPayload[cfg.length] = (byte) 0xFF;
		frame(out, seed++, 111, cfgPayload);
		frame(out, seed++, 60, samples(new int[] {((165 + battery * 45 / 100) << 8) | 1, 0, 0}));
		if (!Float.isNaN(bodyTemperature)) frame(out, seed++, protocol, temperatureSamples(4));
		int total = Math.round(seconds * 125);
		for (int i = 0; i < total; i++) {
			frame(out, 1 + (seed++ % 250), 29, waveSample(i));
			if (!Float.isNaN(bodyTemperature) && i > 0 && i % 500 == 0)
				frame(out, 1 + (seed++ % 250), protocol, temperatureSamples(4));
			if (i % 25 == 24) {
				chunks.add(out.toByteArray());
				out.reset();
			}
		}
		if (out.size() > 0) chunks.add(out.toByteArray());
		return chunks;
	}

	/** One 29 frame's payload: red pulse, ECG, infrared pulse at sample index i. */
	byte[] waveSample(int i) {
		double period = 125.0 * 60.0 / heartRate;
		double phase = (i % period) / period;
		double lag = (ptt * 125.0) / period;
		// ECG: R wave, 3 samples wide, at the start of each beat
		int ecg = 2000 + (i % period < 3 ? 1500 : 0);
		// pulse wave: a cosine crest PTT after the R wave
		double wave = 0.5 * (1 + Math.cos(2 * Math.PI * (phase - lag)));
		double r = (110.0 - spo2) / 25.0;
		int dcIr = 20000, acIr = 1000, dcRed = 20000;
		int acRed = (int) Math.round(r * acIr * dcRed / dcIr);
		int ir = (int) Math.round(dcIr - acIr / 2.0 + acIr * wave);
		int red = (int) Math.round(dcRed - acRed / 2.0 + acRed * wave);
		return samples(new int[] {red, ecg, ir});
	}

	/** n groups of (ambient ADC, thermopile +, thermopile -, 0). */
	byte[] temperatureSamples(int n) {
		final double kelvin = 273.15, k = 1e-8, emissivity = 0.98;
		double h = protocol == 44 ? 0.09 : 0.19;
		double skin = (bodyTemperature + h * ambient) / (1 + h);
		double ta4 = Math.pow(ambient + kelvin, 4);
		double v = k * emissivity * (Math.pow(skin + kelvin, 4) - ta4);
		double gain = protocol == 46 ? 0.02 : 0.01;
		int diff = (int) Math.round(v / gain);
		double resistance = 10000.0 * Math.exp(3950.0 * (1.0 / (ambient + kelvin) - 1.0 / 298.15));
		int raw = (int) Math.round(65535.0 * resistance / (resistance + 10000.0));
		int minus = 32768 - diff / 2;
		int[] s = new int[n * 4];
		for (int g = 0; g < n; g++) {
			s[g * 4] = raw;
			s[g * 4 + 1] = minus + diff;
			s[g * 4 + 2] = minus;
			s[g * 4 + 3] = 0;
		}
		return samples(s);
	}

	private static byte[] samples(int[] values) {
		byte[] b = new byte[values.length * 2];
		for (int i = 0; i < values.length; i++) {
			b[i * 2] = (byte) (values[i] >> 8);
			b[i * 2 + 1] = (byte) values[i];
		}
		return b;
	}

	static void frame(ByteArrayOutputStream out, int s1, int command, byte[] payload) {
		int s2 = (s1 * 53) & 0xFF, s3 = (s2 * 53) & 0xFF;
		int len = payload.length;
		int[] h = {s1 & 0xFF, s2, s3, (len >> 8) & 0xFF, len & 0xFF, command & 0xFF};
		int sum = 0;
		for (int x : h) {
			out.write(x);
			sum += x;
		}
		out.write(sum & 0xFF);
		for (int i = 0; i < len; i++)
			out.write(payload[i] ^ ((s1 * (i + 1) + s2 + s3 * (i >> 3)) & 0xFF));
	}
}
