package com.evrilio.printerseting;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Calls BluetoothDevice's pairing methods by reflection on the given class. What reflection throws
 * (a method the platform lacks, or one that fails) reaches the caller.
 */
public class ClsUtils {

	public static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String strPin)
			throws Exception {
		Method setPinMethod = btClass.getMethod("setPin", byte[].class);
		return (Boolean) setPinMethod.invoke(btDevice, strPin.getBytes());
	}

	public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
		Method createBondMethod = btClass.getMethod("createBond");
		return (Boolean) createBondMethod.invoke(btDevice);
	}

	public static boolean cancelPairingUserInput(Class<?> btClass, BluetoothDevice btDevice)
			throws Exception {
		Method cancelMethod = btClass.getMethod("cancelPairingUserInput");
		return (Boolean) cancelMethod.invoke(btDevice);
	}
}
