/*
 * Stand-in for the firmware side of the Bluetooth measuring device (HealthDevice streams its
 * measurements; this part answers what the app writes to it). Used under Robolectric with
 * ShadowFirmwareDevice in place of ShadowHealthDevice; HealthDevice.install() still puts the device
 * in range. What it does, as the app's OTA screens and the about screen read it:
 * - after connecting (normal mode): a 60 status frame with its versions: sample 0 battery voltage
 *   high byte (20 mV steps, 3.30 V empty) | probe bit, sample 1 low byte = hardware type, sample 2 =
 *   firmware version (days since 2012-01-01);
 * - the enter-OTA command the app writes ({k, 6}, six bytes XOR k, their XOR) -> 111 reply
 *   "OK",0x04,0xFF, and from then on it is in OTA mode (a real device reboots into its loader);
 * - OTA mode (the next connection): the loader sends 77 {'C'} and reads packets: 3 plain secrets s1,
 *   s2, s3, then the bytes XOR-ed with (s1*(i+1) + s2 + s3*(i/8)) % 256 at i = s1%100 + position (the
 *   codec of stubs/native/ndk3.c), the last two being sum%256 and XOR of the rest. Get-version
 *   (AA FF 00 07 00) -> 77 {0x06, "hw:<hardware>,fw:<firmware>", 0xFF}; erase (AA FF 00 05 ..) and
 *   the file header (01 00 FF name 0 size) -> 77 {0x06}; each 1024-byte data packet is kept -> {0x06}
 *   until the end packet (0); the last header (01 00 FF 0) -> {0x06}, and the received file becomes its
 *   firmware, cut to the header's size (the app pads the header with random bytes right after the
 *   size's digits, so the size is the longest run of them not above what arrived); its version is the
 *   one the file's name in the header carries (the app sends the name its download URL ends with,
 *   <id>_<version>.bin as the server names firmware files), and it restarts into it (the connection
 *   ends). A packet whose checksums fail -> 77 {0x15}.
 */
package cn.com.callador.pocket_health.stubs.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FirmwareDevice {
	private static volatile FirmwareDevice current;

	private int hardware = 3;
	private volatile int firmware = 400;
	private int battery = 80;
	private volatile boolean otaMode;
	private volatile byte[] installed;
	private volatile boolean stopped;
	private volatile OutputStream link;
	private volatile Thread thread;

	private FirmwareDevice() {
	}

	/** The firmware side of the device in range (install HealthDevice too). */
	public static FirmwareDevice install() {
		FirmwareDevice old = current;
		if (old != null) old.stop();
		current = new FirmwareDevice();
		return current;
	}

	static FirmwareDevice current() {
		return current;
	}

	public FirmwareDevice hardware(int type) { hardware = type; return this; }
	/** Firmware version, days since 2012-01-01. */
	public FirmwareDevice firmware(int version) { firmware = version; return this; }
	public FirmwareDevice battery(int percent) { battery = percent; return this; }

	public boolean isOtaMode() { return otaMode; }
	public int getFirmware() { return firmware; }
	/** The file the last update wrote (null before one finished). */
	public byte[] getInstalled() { return installed; }

	/** Switches the device off: the connection ends (the app reads its end) and the thread stops. */
	public void stop() {
		stopped = true;
		Thread t = thread;
		if (t != null) t.interrupt();
		try {
			OutputStream out = link;
			if (out != null) out.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** Called when the app opens the socket. */
	void serve(final HealthDevice measuring, final InputStream fromApp, final OutputStream toApp) {
		if (!otaMode && measuring != null) measuring.serve(toApp);
		link = toApp;
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					if (otaMode) {
						send(toApp, 77, new byte[] {'C'});
						loader(fromApp, toApp);
					} else {
						send(toApp, 60, status());
						commands(fromApp, toApp);
					}
				} catch (IOException e) {
					// the app closed the socket
				}
			}
		}, "firmware-device");
		t.setDaemon(true);
		thread = t;
		t.start();
	}

	private byte[] status() {
		int[] v = {((165 + battery * 45 / 100) << 8) | 1, hardware & 0xFF, firmware};
		byte[] b = new byte[6];
		for (int i = 0; i < 3; i++) {
			b[i * 2] = (byte) (v[i] >> 8);
			b[i * 2 + 1] = (byte) v[i];
		}
		return b;
	}

	private static final byte[] ENTER_OTA = {75, 118, 122, 0, 58, 97};

	/** Normal mode: waits for the enter-OTA command. */
	private void commands(InputStream in, OutputStream out) throws IOException {
		while (!stopped && !otaMode) {
			int k = in.read();
			if (k < 0) return;
			if (peek(in) != 6) continue;
			in.read();
			byte[] cmd = readFully(in, 7);
			int xor = 0;
			boolean same = true;
			for (int i = 0; i < 6; i++) {
				xor ^= cmd[i];
				same &= (byte) (cmd[i] ^ k) == ENTER_OTA[i];
			}
			if (same && (byte) xor == cmd[6]) {
				otaMode = true;
				send(out, 111, new byte[] {'O', 'K', 0x04, (byte) 0xFF});
			}
		}
	}

	private int peek(InputStream in) throws IOException {
		in.mark(1);
		int b = in.read();
		in.reset();
		return b;
	}

	/** OTA mode: the loader's packet exchange. */
	private void loader(InputStream in, OutputStream out) throws IOException {
		String name = null, size = null;
		boolean receiving = false;
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		while (!stopped) {
			byte[] secret = readFully(in, 3);
			int s1 = secret[0] & 0xFF, s2 = secret[1] & 0xFF, s3 = secret[2] & 0xFF;
			// after the file header come data packets (1024 bytes + 2) up to the end packet (128 + 2,
			// first byte 0); the others are 128 + header + 2
			byte[] raw = readFully(in, receiving ? 130 : peekHeaderLength(in, s1, s2, s3));
			byte[] p = decode(raw, s1, s2, s3);
			boolean data = receiving && !(p[0] == 0 && checksumsHold(p));
			if (data) {
				byte[] all = new byte[1026];
				System.arraycopy(raw, 0, all, 0, 130);
				System.arraycopy(readFully(in, 896), 0, all, 130, 896);
				p = decode(all, s1, s2, s3);
			}
			if (!checksumsHold(p)) {
				send(out, 77, new byte[] {0x15});
				continue;
			}
			receiving = data;
			int h0 = p[0] & 0xFF, h1 = p[1] & 0xFF, h2 = p[2] & 0xFF;
			if (!data && h0 == 0xAA && h1 == 0xFF && h2 == 0 && p[3] == 0x07) {
				byte[] info = ("hw:" + hardware + ",fw:" + firmware).getBytes();
				byte[] reply = new byte[info.length + 2];
				reply[0] = 0x06;
				System.arraycopy(info, 0, reply, 1, info.length);
				reply[reply.length - 1] = (byte) 0xFF;
				send(out, 77, reply);
				continue;
			}
			if (!data && h0 == 0x01 && h1 == 0 && h2 == 0xFF) {
				if (p[3] == 0) {
					// last header: the transfer is over, the loader starts the new firmware
					if (size != null) {
						int fileSize = 0;
						for (int k = 1; k <= Math.min(size.length(), 9); k++) {
							int n = Integer.parseInt(size.substring(0, k));
							if (n > file.size()) break;
							fileSize = n;
						}
						byte[] bin = new byte[fileSize];
						System.arraycopy(file.toByteArray(), 0, bin, 0, fileSize);
						installed = bin;
						// the version the file carries: the server names it <id>_<version>.bin
						String version = name.substring(name.lastIndexOf('_') + 1);
						firmware = Integer.parseInt(version.substring(0, version.indexOf('.')));
						otaMode = false;
						// it restarts into the new firmware: the connection ends
						send(out, 77, new byte[] {0x06});
						out.close();
						return;
					}
				} else {
					int i = 3;
					while (p[i] != 0) i++;
					name = new String(p, 3, i - 3);
					int j = ++i;
					while (p[j] >= '0' && p[j] <= '9') j++;
					size = new String(p, i, j - i);
					receiving = true;
					file.reset();
				}
			} else if (data) {
				file.write(p, 0, 1024);
			}
			send(out, 77, new byte[] {0x06});
		}
	}

	private static byte[] decode(byte[] raw, int s1, int s2, int s3) {
		byte[] p = new byte[raw.length];
		int offset = s1 % 100;
		for (int i = 0; i < p.length; i++)
			p[i] = (byte) (raw[i] ^ ((s1 * (offset + i + 1) + s2 + s3 * ((offset + i) >> 3)) & 0xFF));
		return p;
	}

	/** The last two bytes are the sum % 256 and the XOR of the others. */
	private static boolean checksumsHold(byte[] p) {
		int sum = 0, xor = 0;
		for (int i = 0; i < p.length - 2; i++) {
			sum += p[i];
			xor ^= p[i];
		}
		return (byte) (sum % 256) == p[p.length - 2] && (byte) xor == p[p.length - 1];
	}

	/** Length of a non-data packet: 3-byte header packets (AA FF 00, 01 00 FF) 133, the end packet 130. */
	private int peekHeaderLength(InputStream in, int s1, int s2, int s3) throws IOException {
		int first = decode(new byte[] {(byte) peek(in)}, s1, s2, s3)[0] & 0xFF;
		return first == 0xAA || first == 0x01 ? 133 : 130;
	}

	private static byte[] readFully(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		int got = 0;
		while (got < n) {
			int r = in.read(b, got, n - got);
			if (r < 0) throw new IOException("closed");
			got += r;
		}
		return b;
	}

	private static void send(OutputStream out, int command, byte[] payload) throws IOException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		HealthDevice.frame(frame, 1 + (int) (Math.random() * 250), command, payload);
		out.write(frame.toByteArray());
		out.flush();
	}
}
