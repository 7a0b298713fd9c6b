/*
 * Calls BluetoothDevice methods by name through reflection on the class passed in: createBond,
 * setPin with the bytes of a string, and cancelPairingUserInput. createBond and cancelPairing let
 * reflection exceptions propagate and return the method's Boolean result. setPin catches every
 * exception and always returns true, so its result says nothing about success.
 */
package cn.com.callador.pocket_health.mobi.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class BluetoothPairingHelper
{
    public static boolean createBond(Class btClass, BluetoothDevice btDevice)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        Method createBondMethod = btClass.getMethod("createBond");
        return (Boolean)createBondMethod.invoke(btDevice);
    }

    public static  boolean setPin(Class btClass, BluetoothDevice btDevice, String str)
    {
        try
        {
            // getDeclaredMethod finds only methods declared on btClass itself, not inherited ones,
            // unlike the getMethod lookups in the other two helpers. str.getBytes() uses the
            // platform's default charset.
            Method removeBondMethod = btClass.getDeclaredMethod("setPin", byte[].class);
            removeBondMethod.invoke(btDevice, new Object[]{str.getBytes()});
        }
        catch(SecurityException e)
        {
            e.printStackTrace();
        }
        catch(IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return true;
    }

    public static boolean cancelPairing(Class btClass, BluetoothDevice btDevice)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        Method removeBondMethod = btClass.getMethod("cancelPairingUserInput");
        return (Boolean)removeBondMethod.invoke(btDevice);
    }
}
