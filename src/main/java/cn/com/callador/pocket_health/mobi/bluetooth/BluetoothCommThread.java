/*
 * Holds one shared Bluetooth connection. writeBytes sends through the output stream under a lock,
 * and run reads the input stream in chunks of up to 1024 bytes and passes each chunk to a Handler
 * as message 10. The streams, socket, handler and running flag must be set before start(). When
 * reading ends, message 11 is sent and a new, unstarted instance replaces the singleton, so
 * getInstance hands out a thread that can be started, since a Java Thread starts only once. Unless
 * flag bit 0x20 is set, run first starts a handshake thread that writes through this object.
 */
package cn.com.callador.pocket_health.mobi.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BluetoothCommThread extends Thread
{
	private volatile boolean running;
	protected Handler handler;
    private BluetoothSocket socket;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;

    private static BluetoothCommThread instance = new BluetoothCommThread();
    /**
     * Static and shared across instances; it is read once at the start of run.
     */
    private static int flags = 0;

    private BluetoothCommThread() {}

    public static BluetoothCommThread getInstance()
    {
        return instance;
    }

    public static void setFlags(int value){flags = value;}

    public final void setSocket(BluetoothSocket value){socket = value;}
    public final void setHandler(Handler value){handler = value;}
	public final void setInputStream(InputStream value){inputStream = value;}
	public final void setOutputStream(OutputStream value){outputStream = value;}
	public final void setRunning(boolean value){running = value;}
	
	/**
	 * Synchronized on this object, so writes from the handshake thread and from other callers
	 * never interleave. Returns false when the write or flush throws, including when outputStream
	 * is still null.
	 */
	public final boolean writeBytes(byte[] bytes)
	{
		synchronized (this)
		{
			try
			{
				outputStream.write(bytes);
				outputStream.flush();
			} catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}

			return true;
		}
	}

	public final boolean getRunning()
	{
		return running;
	}

	public final void sendProbe()
	{
		int number = (int)Math.round(Math.random() * 65536) % 98 + 1;
        byte random = (byte)number;
		writeBytes(new byte[]{});
	}

	/**
	 * Each resource is closed in its own try, so a failure on one does not stop the others from
	 * closing. Clearing running also ends the read loop.
	 */
	public final void close()
	{
		try
		{
			if(inputStream != null)
				inputStream.close();
		} catch (Exception e)
		{
			Log.e("DATA", "btInputStream close error");
			e.printStackTrace();
		}

		try
		{
			if(outputStream != null)
				outputStream.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		try
		{
			if(socket != null)
				socket.close();
		} catch (Exception e)
		{
			Log.e("DATA", "btSocket close error");
			e.printStackTrace();
		}

		running = false;
	}
	
	@Override
	public final void run()
	{
		byte[] buffer = null;
        // 未设置 0x20 标志时先发送握手信号
        if ((flags & 32) != 32) {
            BluetoothHandshakeThread handshakeThread = new BluetoothHandshakeThread(this);
            handshakeThread.start();
        }

        while (running)
        {
            try
            {
                // Until an input stream is set, this loops without sleeping.
                if (inputStream == null) continue;
                // A fresh buffer is used for each read because the array goes to the Handler by
                // reference, and reusing it would overwrite data not yet consumed. At most 1024
                // bytes are read, and "len" tells the receiver how many of them are valid.
                buffer = new byte[1025];
                int bytes;
                // Read from the InputStream

                if ((bytes = inputStream.read(buffer, 0, buffer.length - 1)) != -1)
                {
                    Message msg = Message.obtain();
                    msg.what = 10;
                    Bundle bundle = new Bundle();
                    bundle.putByteArray("bytes", buffer);
                    bundle.putInt("len", bytes);
                    msg.setData(bundle);

                    if(handler != null)
                        handler.sendMessage(msg);
                    continue;
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            // End of stream (-1) and an IOException both reach this break.
            break;
        }

		if(handler != null)
			handler.sendEmptyMessage(11);
        instance = null;
        instance = new BluetoothCommThread();
        running = false;
	}
}
