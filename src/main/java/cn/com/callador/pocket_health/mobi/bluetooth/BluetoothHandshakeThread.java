/*
 * Writes a burst through the given comm thread: three rounds of three writeBytes calls, with a 300
 * ms pause after each round. It runs on its own thread so the reader loop in
 * BluetoothCommThread.run can start at once. The writeBytes results are ignored, and an interrupt
 * only cuts short that round's pause.
 */
package cn.com.callador.pocket_health.mobi.bluetooth;

final class BluetoothHandshakeThread extends Thread
{
    private final BluetoothCommThread commThread;

    BluetoothHandshakeThread(BluetoothCommThread thread){commThread = thread;}

    @Override
    public final void run() {
        // 连续发送握手信号
        for (int i = 0; i < 3; i++) {
            commThread.writeBytes(new byte[] {});
            commThread.writeBytes(new byte[] {});
            commThread.writeBytes(new byte[] {});
            try
            {
                Thread.sleep(300);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }
}
