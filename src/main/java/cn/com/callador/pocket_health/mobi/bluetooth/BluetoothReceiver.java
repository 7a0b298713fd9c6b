/*
 * Turns Bluetooth broadcasts into Handler messages. Adapter-state or bond-state changes, chosen by
 * messageType, are sent with a "state" extra. Discovered devices that match the saved address or a
 * configured name prefix are sent as message 401, and discovery-finished becomes message 402 at
 * most once per 10 s quiet gap. Pairing requests from an expected device get the resource PIN set
 * automatically. setHandler must be called before any event arrives, since every sending branch
 * dereferences the handler.
 */
package cn.com.callador.pocket_health.mobi.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.Date;

public class BluetoothReceiver extends BroadcastReceiver
{
	private Handler handler;
	private long lastDiscoveryTime;
    /**
     * The default of 400 selects adapter-state events. Any other value switches to bond-state
     * events and is also used as msg.what.
     */
    private int messageType = 400;
    
    public final void setMessageType(int value){messageType = value;}

	public final void setHandler(Handler value){handler = value;}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Type 400 reports the adapter's state; any other type reports the bond state.
		if((messageType == 400 ? BluetoothAdapter.ACTION_STATE_CHANGED
		        : BluetoothDevice.ACTION_BOND_STATE_CHANGED).equals(intent.getAction()))
		{
		    int state = messageType == 400 ?
		            intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF) :
		            intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
		    
		    Bundle bundle = new Bundle();
	        bundle.putInt("state", state);
            Message msg = Message.obtain();
            msg.what = messageType;
            msg.setData(bundle);
            handler.sendMessage(msg);
		}
		else if(BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
		{
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Devices that are in the middle of bonding are ignored.
            if(device.getBondState() == BluetoothDevice.BOND_BONDING)
                return;

            String[] btNames = context.getResources().getStringArray(R.array.bt_device_name);
            boolean isApk = false;
            
            // With no saved address, or with locking off, a device is accepted when its name
            // starts with any bt_device_name entry, and that device's address is stored and saved
            // through saveAppConf. This replaces a saved address when locking is off. Otherwise
            // only the saved address is accepted.
            if(CheckDataHolder.getInstance().getSettings().getBtAddress() == null
                    || CheckDataHolder.getInstance().getSettings().getLockDevice() == 0
                    || CheckDataHolder.getInstance().getSettings().getBtAddress().length() == 0)
            {
                isApk = false;
                for(int i = 0, length = btNames.length; i < length; i++)
                    if(device.getName() != null && device.getName().indexOf(btNames[i]) == 0)
                    {
                        isApk = true;
                        break;
                    }

                if(isApk)
                {
                    DatabaseHelper dbHelper = new DatabaseHelper(context);
                    CheckDataHolder.getInstance().getSettings().setBtAddress(device.getAddress());
                    dbHelper.saveAppConf(CheckDataHolder.getInstance().getSettings());
                }
            }
            else if(device.getAddress().equals(CheckDataHolder.getInstance().getSettings().getBtAddress()))
                isApk = true;

            if(isApk)
            {
                Bundle bundle = new Bundle();
                bundle.putString("deviceAddress", device.getAddress());
                bundle.putString("deviceName", device.getAddress());
                Message msg = Message.obtain();
                msg.what = 401;
                msg.setData(bundle);

                handler.sendMessage(msg);
            }
		}
		else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction()))
		{
			final Date now = new Date();
			// lastDiscoveryTime is updated on every event, so a run of events less than 10 s apart
			// keeps suppressing message 402. It starts at 0, so the first event always passes.
			if(now.getTime() > lastDiscoveryTime + 10000)
				handler.sendEmptyMessage(402);
			lastDiscoveryTime = now.getTime();
		}
        else if("android.bluetooth.device.action.PAIRING_REQUEST".equals(intent.getAction()))
        {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // "".equals(null) is false, so a null name passes this test and isExpectedDevice then
            // rejects it.
            if(!"".equals(device.getName()) && isExpectedDevice(context, device))
            {
                try
                {
                    // The PIN is set, the bond created, and user input cancelled, in that order.
                    // An exception stops the remaining steps and is printed.
                    BluetoothPairingHelper.setPin(device.getClass(), device,
                            context.getResources().getString(R.string.bt_password));
                    BluetoothPairingHelper.createBond(device.getClass(), device);
                    BluetoothPairingHelper.cancelPairing(device.getClass(), device);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
	}

	/**
	 * Uses the same acceptance rule as ACTION_FOUND: a saved address with locking on must match
	 * exactly, and otherwise the name must start with a bt_device_name entry. Unlike that branch,
	 * nothing is saved here.
	 */
	private static boolean isExpectedDevice(Context context, BluetoothDevice device)
	{
		String boundAddress = CheckDataHolder.getInstance().getSettings().getBtAddress();
		if(boundAddress != null && boundAddress.length() > 0
				&& CheckDataHolder.getInstance().getSettings().getLockDevice() != 0)
			return boundAddress.equals(device.getAddress());

		String name = device.getName();
		if(name == null)
			return false;
		String[] btNames = context.getResources().getStringArray(R.array.bt_device_name);
		for(int i = 0, length = btNames.length; i < length; i++)
			if(name.indexOf(btNames[i]) == 0)
				return true;
		return false;
	}
}
