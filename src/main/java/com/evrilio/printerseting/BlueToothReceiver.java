/*
 * Turns Bluetooth system broadcasts into updates of MainActivity's static state. A scan start
 * clears the device and address lists, each found device is appended once, and a scan finish hands
 * the lists to ShowDeviceList. The adapter coming on resumes a pending scan, and a completed bond
 * starts the connection on a new thread.
 */
package com.evrilio.printerseting;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

//蓝牙广播
public class BlueToothReceiver extends BroadcastReceiver {
	final String strDebugFilter = "BlueTooth";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction()
				.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {// 蓝牙状态改变的广播接收到了
			String strState = "";
			// An intent without the state extra yields -1, which matches no case, so only an empty
			// string is logged.
			int nNowState = intent.getIntExtra(
					BluetoothAdapter.EXTRA_STATE, -1);
			switch (nNowState) {
			case BluetoothAdapter.STATE_OFF:
				strState = "BlueTooth State OFF";
				break;
			case BluetoothAdapter.STATE_ON:
				strState = "BlueTooth State ON";
				// A scan pressed while the adapter was off could not start; it starts now that the
				// adapter is on. ShowDeviceList sets the count to 0 when a scan finishes.
				if (MainActivity.m_nTotalSecond > 0)
					MainActivity.blueAda.startDiscovery();
				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				strState = "BlueTooth Tunning OFF";
				break;
			case BluetoothAdapter.STATE_TURNING_ON:
				strState = "BlueTooth Tunning ON";
				break;
			}
			Log.i(strDebugFilter, strState);
		}
		if (intent.getAction().equals(
				BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
			// Both lists are cleared together and later appended together, so a device and its
			// address share one index.
			MainActivity.m_lstDevAddr.removeAll(MainActivity.m_lstDevAddr);
			MainActivity.m_lstBlueDev.removeAll(MainActivity.m_lstBlueDev);
			Log.i(strDebugFilter, "Discover Start");
		}
		if (intent.getAction().equals(
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
			Log.i(strDebugFilter, "Discover Finish");

			MainActivity.ShowDeviceList();

		}

		if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
			String strDeviceName = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);

			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			String strAddr = device.getAddress();

			// The address list serves as the duplicate check: a device reported again in the same
			// scan is skipped, keeping the lists at one entry per address.
			if (MainActivity.m_lstDevAddr.indexOf(strAddr) == -1) {

				MainActivity.m_lstBlueDev.add(device);
				MainActivity.m_lstDevAddr.add(strAddr);

				Log.i(strDebugFilter, "Found Name:" + strDeviceName + strAddr);
			}
		}
		if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
			String strState = "";
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// The bond state is read from the device itself; only BOND_BONDED leads to an action,
			// while the other states are just logged.
			switch (device.getBondState()) {

			case BluetoothDevice.BOND_NONE:
				strState = "取消配对";
				break;
			case BluetoothDevice.BOND_BONDING:
				strState = "正在配对";
				break;
			case BluetoothDevice.BOND_BONDED:
				strState = "配对成功";
				// Connect only once bonding has completed, off the main thread, as connect() blocks.
				new Thread() {
					public void run() {
						MainActivity.ConnectToDevice();
					}
				}.start();
				break;
			}
			Log.i(strDebugFilter, "Bound State Changed"+strState);
		}
		if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
			// 自动配对未启用
			boolean bAuto = false;
			if (bAuto) {

				BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				try {
					ClsUtils.setPin(btDevice.getClass(), btDevice, "0000"); // 手机和蓝牙设备配对
					
					ClsUtils.createBond(btDevice.getClass(), btDevice);

					ClsUtils.cancelPairingUserInput(btDevice.getClass(), btDevice);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

}
