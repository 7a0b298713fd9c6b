/*
 * Runs the Bluetooth connection sequence on its own thread: it makes sure the adapter is on, gets
 * a device address from the locked address in settings or from up to two discovery rounds, waits
 * for bonding, then opens an RFCOMM socket and hands it to the shared BluetoothCommThread.
 * Progress is the volatile stage value, which run() polls in 200 ms steps while other code moves
 * it on through setStage, setDeviceAddress and setBondChangeCount. Each outcome reaches the
 * activity's handler as an empty message, and sendStatus drops messages once running is false.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Date;

import cn.com.callador.pocket_health.mobi.bluetooth.BluetoothCommThread;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;

final class BluetoothConnectThread extends Thread {
	/**
	 * Address to connect to, filled from settings or through setDeviceAddress while stage is 3 or
	 * 4; if it is null or empty when discovery ends, status 5 is sent and the thread stops.
	 */
	private volatile String deviceAddress;
	/**
	 * State that run() waits on: it loops while this is 1 (adapter turned off), 2 (enable retried)
	 * or 3 and 4 (discovery rounds), so another thread must change it for run() to go on.
	 */
	private volatile int stage;
	/**
	 * Bumped once per bonding round; a change made through setBondChangeCount ends that round's
	 * wait early, because the wait compares it with the value read just after the bump.
	 */
	private volatile int bondChangeCount;
	/**
	 * When it contains ':', every bonding wait is cut to 60 percent.
	 */
	private volatile String macAddress;
	private volatile boolean running;
	/**
	 * 0 until discovery starts, 1 during the first discovery round, 2 during the second.
	 */
	private volatile int discoveryMode;
	private final CheckMonitorActivity activity;
	
	private BluetoothConnectThread(CheckMonitorActivity activity) {
		this.activity = activity;
		discoveryMode = 0;
		// Running from its creation: startSearch called again before run() starts no second search.
		running = true;
	}

	BluetoothConnectThread(CheckMonitorActivity activity, byte b) {
		this(activity);
	}
	
	/**
	 * Drops messages after stopRunning, so a cancelled search reports nothing more; run() posts
	 * messages 1 and 3 directly, without this check.
	 */
	private void sendStatus(int status) {
		if (running) {
			activity.handler.sendEmptyMessage(status);
		}
	}

	public final void setStage(int stage) {
		this.stage = stage;
	}
	
	public final void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
	
	public final boolean isRunning() {
		return this.running;
	}
	
	public final void stopRunning() {
		this.running = false;
	}
	
	public final void setBondChangeCount(int count) {
		this.bondChangeCount = count;
	}
	
	public final void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}
	
	public final int getStage() {
		return this.stage;
	}
	
	public final int getDiscoveryMode() {
		return this.discoveryMode;
	}
	
	public final int getBondChangeCount() {
		return this.bondChangeCount;
	}
	
	/**
	 * Sets stage 6 when the device is already bonded; otherwise leaves bonding to the activity.
	 */
	private void ensureBonded() {
		if (activity.bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
			this.stage = 6;
		} else {
			activity.ensureBonded();
		}
	}
	
	/**
	 * Opens an RFCOMM socket on channel 1 through createRfcommSocket, looked up by reflection, and
	 * on success hands its streams to the BluetoothCommThread singleton and starts it. Returns
	 * false when not running, when there is no device, or on any exception, after closing the
	 * socket it created.
	 */
	private boolean connectSocket() {
		boolean connected = false;
		if (this.running && activity.bluetoothDevice != null) {
			BluetoothSocket created = null;
			try {
				Method method = activity.bluetoothDevice.getClass().getMethod("createRfcommSocket", int.class);
				Object[] args = new Object[1];
				args[0] = 1;
				created = (BluetoothSocket)method.
					invoke(activity.bluetoothDevice, args);
				CheckMonitorActivity.socket = created;
				// connect() blocks until the link is up or throws, and a throw lands in the catch
				// below.
				CheckMonitorActivity.socket.connect();
				sleep();
				// Zero marks that no data has arrived yet on this link; MonitorPollThread keeps
				// polling while it stays 0.
				activity.lastReceiveTime = 0;
				activity.packetChannel = BluetoothCommThread.getInstance();
				activity.packetChannel.setHandler(activity.handler);
				activity.packetChannel.setRunning(true);
				activity.packetChannel.setInputStream(CheckMonitorActivity.socket.getInputStream());
				activity.packetChannel.setOutputStream(CheckMonitorActivity.socket.getOutputStream());
				activity.packetChannel.setSocket(CheckMonitorActivity.socket);
				activity.packetChannel.start();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("BT", "onSocketError 971");
				if (created != null) {
					try {
						created.close();
					} catch (Exception ce) {
						ce.printStackTrace();
					}
				}
			}
		}
		return connected;
	}
	
	/**
	 * Waits 200 ms; an interrupt is only printed, so the loops in run() end only when running or
	 * stage changes.
	 */
	private static void sleep() {
		try {
			sleep(200L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public final void run() {
		activity.bluetoothDevice = null;
		this.bondChangeCount = 0;
		this.discoveryMode = 0;
		this.running = true;
		activity.handler.sendEmptyMessage(1);
		// A packet channel that is already running means a link exists, so status 8 is sent at
		// once.
		if (activity.packetChannel == null || !activity.packetChannel.getRunning()) {
			if (activity.bluetoothAdapter != null) {
				if (activity.progressListener != null) {
					activity.progressListener.onProgressChanged(400);
				}
				if (!activity.bluetoothAdapter.isEnabled()) {
					this.stage = 2;
				} else {
					// On Samsung devices an enabled adapter is first turned off; stage 1 then
					// waits for other code to change stage, and at 2 the loop below turns it back
					// on.
					if (Build.BRAND.toUpperCase().indexOf("SAMSUNG")!=-1) {
						this.stage = 1;
						activity.bluetoothAdapter.disable();
					} else {
						this.stage = 3;	
					}
				}
				while (this.stage == 1) {
					sleep();
				}
				// enable() is repeated every 200 ms until other code moves stage on.
				while (this.stage == 2) {
					activity.bluetoothAdapter.enable();
					sleep();
				}
				sendStatus(2);
				this.stage = 3;
				// With device locking on and a saved address, discovery is skipped and stage 5
				// lets both discovery waits fall through.
				if (CheckDataHolder.getInstance().getSettings().getLockDevice()==1 && 
						CheckDataHolder.getInstance().getSettings().getBtAddress() != null && 
						CheckDataHolder.getInstance().getSettings().getBtAddress().length() > 0) {
					this.stage = 5;
					this.deviceAddress = CheckDataHolder.getInstance().getSettings().getBtAddress();
				} else {
					this.discoveryMode = 1;
					if (!activity.bluetoothAdapter.isDiscovering()) {
						activity.bluetoothAdapter.startDiscovery();
					}
				}
				while (this.running && this.stage == 3) {
					sleep();
				}
				if (activity.bluetoothAdapter != null) {
					activity.bluetoothAdapter.cancelDiscovery();
					sleep();
					// A second discovery round runs only if stage was set to 4 during the first.
					if (this.running && this.stage == 4) {
						this.discoveryMode = 2;
						if (!activity.bluetoothAdapter.isDiscovering()) {
							activity.bluetoothAdapter.startDiscovery();
						}
					}
					while (this.running && this.stage == 4) {
						sleep();
					}
					activity.bluetoothAdapter.cancelDiscovery();
					if (this.deviceAddress == null || this.deviceAddress.length() == 0) {
						sendStatus(5);
						this.running = false;
					} else {
						activity.bluetoothDevice = activity.bluetoothAdapter.getRemoteDevice(this.deviceAddress);
						sendStatus(4);
						if (activity.progressListener != null) {
							activity.progressListener.onProgressChanged(404);
						}
						this.bondChangeCount = 0;
						// Bonding gets up to three rounds: each count times 5 gives the number of
						// 200 ms sleeps, e.g. 15 * 5 = 75 sleeps = 15 s, then 10 s, then 8 s.
						byte[] waitRounds = new byte[3];
						waitRounds[0] = 15;
						waitRounds[1] = 10;
						waitRounds[2] = 8;
						for (int i=0;i<3;i++) {
							if (!this.running || activity.bluetoothDevice == null) {
								 return;
							}
							if (activity.bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
								int j = waitRounds[i] * 5;
								// A ':' in macAddress scales the wait by 0.6, e.g. 75 becomes 45
								// sleeps (9 s).
								if (macAddress != null && macAddress.indexOf(':')!=-1) {
									j = (int)(0.6F * j);
								}
								ensureBonded();
								this.bondChangeCount ++;
								int k = this.bondChangeCount;
								int m = 0;
								if (this.running && activity.bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
									ensureBonded();
									m = 0;
								}
								// Ends when the bond state leaves BOND_NONE, when bondChangeCount
								// is changed elsewhere, when the device is cleared, or after j
								// sleeps.
								while (k == this.bondChangeCount && activity.bluetoothDevice != null && activity.bluetoothDevice.getBondState()
										== BluetoothDevice.BOND_NONE && m < j) {
									sleep();
									m++;
								}
							} else {
								// Already bonded, so no further rounds run.
								break;
							}
						}
						if (activity.bluetoothDevice == null) {
							return;
						}
						activity.bluetoothDevice.getBondState();
						sendStatus(6);
						sleep();
						Date startDate = new Date();
						int i = 0;
						// Attempts repeat until one succeeds, stopRunning is called, or 40 s have
						// passed since startDate; time is checked only after an attempt, so a slow
						// connect can run past 40 s.
						while (this.running) {
							sleep();
							Log.i("BT_BOUD", "try to connect bt socket "+(i+1)+"times");
							if (connectSocket() || (new Date()).getTime() - startDate.getTime() > 40000L) {
								break;
							}
							// Back-off grows by one 200 ms step per failure: from the second
							// attempt on, the gap before attempt n is (n-1) x 200 ms, e.g. 600 ms
							// before the fourth.
							for (int n = 0; n < i; n++) {
								sleep();
							}
							i++;
						}
						// Status 8 reports a live packet channel, 9 a failed connection.
						if (activity.packetChannel != null && activity.packetChannel.getRunning()) {
							sendStatus(8);
						} else {
							sendStatus(9);
						}
						this.running = false;
					}
				}
			} else {
				activity.handler.sendEmptyMessage(3);
				this.running = false;
			}
		} else {
			sendStatus(8);
			this.running = false;
		}
	}	
}
