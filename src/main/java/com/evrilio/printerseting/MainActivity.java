/*
 * Lets the user scan for Bluetooth devices, pick one from a list, bond with it and open an RFCOMM
 * serial socket, then send short byte commands to a printer over that socket. A one-second Timer
 * counts m_nTotalSecond down and posts to mHandler, which shows the remaining scan time, and
 * ShowDeviceList rebuilds listDetail from m_lstBlueDev and stops that countdown. The socket and
 * its two streams live in static fields that ConnectToDevice fills on a worker thread and that
 * ReadInfo, SetInfo and Reconect then use. So a connection must succeed before any command button
 * sends anything. InfoClassAdapter draws listDetail and holds the selected row.
 */
package com.evrilio.printerseting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class MainActivity extends Activity {

	private ListView m_lstInfo;
	/**
	 * Static so the static ShowDeviceList can refresh it; it is only assigned in onCreate, so
	 * ShowDeviceList needs onCreate to have run first.
	 */
	private static InfoClassAdapter infoAda ;
	/**
	 * Created in onCreate on the main thread; the timer task and the connect thread reach the UI
	 * only through it.
	 */
	public static Handler mHandler;
	
	final int MSG_SECOND = 100;
	
	/**
	 * Rows shown by InfoClassAdapter, rebuilt by ShowDeviceList; the adapter's m_nListSel indexes
	 * into it.
	 */
	public static List<DeviceInfo> listDetail = new ArrayList<DeviceInfo>();

	private Button btnFunc1;
	private Button btnFunc2;
	private Button btnFunc3;
	private Button btnFunc4;
	private Button btnFunc5;
	private Button btnFunc6;
	private Button btnFunc7;
	
	
	private Button btnFunc8;
	
	private EditText edText1;
	private EditText edText2;
	
	private EditText edText3;
	/**
	 * Static so the static pairing and listing methods can write status text.
	 */
	private static TextView tvMsg;
	
	
	public static BluetoothAdapter blueAda;
	public static ArrayList<BluetoothDevice> m_lstBlueDev = new ArrayList<BluetoothDevice>();
	public static ArrayList<String> m_lstDevAddr = new ArrayList<String>(); //我的设备ID
	private  BlueToothReceiver bluetoothReceiver;
	/**
	 * Seconds left of the scan countdown: set to 120 by the scan button, lowered by one each
	 * second by the timer task, and set to 0 by ShowDeviceList.
	 */
	public static int m_nTotalSecond=0;
	final static int ENABLE_BLUETOOTH = 1;
	final static int ENABLE_BLUETOOTH_DISC = 2;

	int nSel = 0;
	int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 100;
	private final Timer timer = new Timer();
	private TimerTask taskSheuled;

	/**
	 * Address of the selected row, kept so ConnectToDevice can look the device up when
	 * remoteDevice is still null.
	 */
	public  static String strConnectAddr; //连接的地址
	public static final String CONTENT_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	public static InputStream insBlue = null; //输入流  接收从下位机返回的数据
	public static OutputStream ousBlue =null; //输出流
	
	//BluetoothSocket
	public static BluetoothSocket bluetoothSocket = null;
	//声明数据包变量
	public  static int nSendSize = 0;
	/**
	 * Holds the last command copied in by ReadInfo or SetInfo, with nSendSize bytes used; a
	 * command longer than 64 bytes makes the copy throw.
	 */
	public static byte[] bySendBuffer = new byte[64];
	
	//1.BluetoothDevice
	private static BluetoothDevice  remoteDevice = null;
	static final String ACTION_BLUETOOTHBC = "android.bluetooth.device.action.PAIRING_REQUEST";
	/**
	 * Fallback PIN that AutoPair uses when edText3 is empty.
	 */
	static final String strPsw = "0000";
	
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		bluetoothReceiver = new BlueToothReceiver();
		m_lstInfo = (ListView) findViewById(R.id.listView1);
		edText1 = (EditText)findViewById(R.id.editText1);
		edText2 = (EditText)findViewById(R.id.editText2);
		edText3 = (EditText)findViewById(R.id.editText3);
		
		tvMsg =(TextView) findViewById(R.id.textView4);
		
		infoAda = new InfoClassAdapter(this);
		m_lstInfo.setAdapter(infoAda);
		m_lstInfo.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// A tap moves the highlight to the tapped row and copies its name and address into the
		// first two edit fields.
		m_lstInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				nSel = position;
				infoAda.m_nListSel =nSel;
				infoAda.notifyDataSetChanged();
				DeviceInfo infoD = listDetail.get(nSel);
				edText1.setText(infoD.strName);
				edText2.setText(infoD.strAddr);
				
			}
		});
		InitButtonControls();
		// Only MSG_SECOND is handled, and the text is updated only while the countdown is above
		// zero, so once it reaches 0 the last status text stays.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == MSG_SECOND)
				{
					if(m_nTotalSecond > 0)
					{
						String strTime = String.format("还需要大约%d秒", m_nTotalSecond);
						tvMsg.setText(strTime);
					}
				}
			}
		};
		// Starts the countdown tick; it keeps running until onDestroy cancels the timer.
		InitTaskScheled();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the tick task so it no longer posts to mHandler after the activity is gone.
		timer.cancel();
		try
		{
			unregisterReceiver(bluetoothReceiver);
		}
		catch(Exception ex)
		{
			// Not registered: no scan was pressed.
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	void InitButtonControls()
	{
		btnFunc1 = (Button) findViewById(R.id.button1);
		btnFunc2 = (Button) findViewById(R.id.button2);
		btnFunc3 = (Button) findViewById(R.id.button3);
		btnFunc4 = (Button) findViewById(R.id.button4);
		btnFunc5 = (Button) findViewById(R.id.button5);
		btnFunc6 = (Button) findViewById(R.id.button6);
		btnFunc7 = (Button) findViewById(R.id.button7);
		btnFunc8 = (Button) findViewById(R.id.button8);
		 
		
		// One listener serves all eight buttons and tells them apart by view id.
		View.OnClickListener myButtonClick = new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				if(v.getId() == btnFunc1.getId())
				{
					// Four-byte query: three fixed header bytes, with the length byte at index 3
					// left at 0 because there is no payload.
					byte[] byCmd = new byte[4];
					byCmd[0] = 0x1d;
					byCmd[1] = 0x46;
					byCmd[2] = 0x72;
					ReadInfo(byCmd, 0);
				}
				else if(v.getId() == btnFunc2.getId())
				{
					try
					{
						// The edit text is sent as GBK bytes; for "abc" byData is 3 bytes, byCmd
						// is 7 bytes and byCmd[3] is 3.
						byte[] byData = edText1.getText().toString().trim().getBytes("GBK");
						byte[] byCmd = new byte[4 + byData.length]; 
						byCmd[0] = 0x1d;
						byCmd[1] = 0x46;
						byCmd[2] = 0x72;
						byCmd[3] = (byte) byData.length;
						System.arraycopy(byData, 0, byCmd, 4, byData.length);
						
						// Any failure here, including the GBK encoding or a command longer than
						// the 64-byte send buffer (text over 60 bytes), lands in the catch and
						// shows the failure text.
						SetInfo(byCmd, 0);
					}
					catch(Exception ex)
					{
						tvMsg.setText("设置失败" + ex.getMessage());
						ex.printStackTrace();
					}
				}
				else if(v.getId() == btnFunc3.getId())
				{
					byte[] byCmd = new byte[4];
					byCmd[0] = 0x1d;
					byCmd[1] = 0x46;
					byCmd[2] = 0x74;
					ReadInfo(byCmd, 1);
				}
				else if(v.getId() == btnFunc4.getId())
				{
				 
				}
				else if(v.getId() == btnFunc5.getId())
				{
					byte[] byCmd = new byte[4];
					byCmd[0] = 0x1d;
					byCmd[1] = 0x46;
					byCmd[2] = 0x77;
					ReadInfo(byCmd, 2);
				}
				else if(v.getId() == btnFunc6.getId())
				{
					try
					{
						byte[] byData = edText3.getText().toString().trim().getBytes("GBK");
						// One extra byte holds a trailing 0x0d, and the length byte counts it; for
						// "abc" byCmd is 8 bytes and byCmd[3] is 4.
						byte[] byCmd = new byte[4 + byData.length + 1]; 
						byCmd[0] = 0x1d;
						byCmd[1] = 0x46;
						byCmd[2] = 0x77;
						byCmd[3] = (byte) (byData.length+1);
						System.arraycopy(byData, 0, byCmd, 4, byData.length);
						// The terminator goes in the last slot, right after the copied payload.
						byCmd[byCmd.length - 1] = 0xd;
						SetInfo(byCmd, 0);
					}
					catch(Exception ex)
					{
						tvMsg.setText("设置失败" + ex.getMessage());
						ex.printStackTrace();
					}
				}
				else if(v.getId() == btnFunc7.getId())
				{
					 
					ConenectSelDevice();
				}
				else if(v.getId() == btnFunc8.getId())
				{
					// Starts the countdown the handler shows while the scan runs.
					m_nTotalSecond = 120; //每次最少120秒等
					BlueToothFunc();
					
				}
			}
			
		};
		
		btnFunc1.setOnClickListener(myButtonClick);
		btnFunc2.setOnClickListener(myButtonClick);
		btnFunc3.setOnClickListener(myButtonClick);
		btnFunc4.setOnClickListener(myButtonClick);
		btnFunc5.setOnClickListener(myButtonClick);
		btnFunc6.setOnClickListener(myButtonClick);
		btnFunc7.setOnClickListener(myButtonClick);
		btnFunc8.setOnClickListener(myButtonClick);
	}
	
	public static void ShowDeviceList()
	{
		// Setting 0 ends the countdown text in the handler.
		m_nTotalSecond = 0;
		// The new list is chosen from its first row again, as at the start.
		infoAda.m_nListSel = 0;
		// Removing the list from itself empties it before the fresh rows are added.
		listDetail.removeAll(listDetail);
		int iCount = m_lstBlueDev.size();
		for(int i=0;i<iCount;i++)
		{
			BluetoothDevice device = m_lstBlueDev.get(i);
			DeviceInfo info = new DeviceInfo();
			info.strAddr = device.getAddress();
			info.strName = device.getName();
			listDetail.add(info);
		}
		infoAda.notifyDataSetChanged();
		tvMsg.setText("蓝牙设备查找完成");
	}

	
	public void BlueToothFunc()
	{	
		 // Without a default adapter nothing happens. If the adapter is off it is switched on
		 // directly, then discovery events are registered and a scan is started.
		 blueAda = BluetoothAdapter.getDefaultAdapter();
		 if(blueAda != null)
		 {
			 if (blueAda.isEnabled()) //检测蓝牙设备是否已经打开，true为打开，false为没打开
			 {
				 tvMsg.setText("蓝牙设备已经启用");
				 String addr = blueAda.getAddress();
				 String name = blueAda.getName(); 
				 Log.i("info", name + addr);
			 }
			 else {
				 boolean bForbid = true;
				if (bForbid)
				{
					tvMsg.setText("启用蓝牙设备");
					blueAda.enable();
				}
				else
				{
					Intent intBlue = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(intBlue, ENABLE_BLUETOOTH);
				}
			 }
		
			 try
			 {
				  //查找设备
				   IntentFilter intFilter = new IntentFilter(); 
				   //查找到设备开始
				   intFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
				   
				   //蓝牙设备查找完成
				   intFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				   intFilter.addAction(BluetoothDevice.ACTION_FOUND);
				   intFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
				    
				   // The receiver is unregistered in onDestroy.
				   registerReceiver(bluetoothReceiver, intFilter);
				   
				   if(blueAda.isDiscovering())
				   {
					   tvMsg.setText("正在查找蓝牙设备  不超过120秒");
				   }
				   else
				   {
					    // Asks the system to make this device discoverable, then starts the scan
					    // without waiting for that answer.
					    Intent intBlue = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			            startActivityForResult(intBlue, ENABLE_BLUETOOTH_DISC);
			            blueAda.startDiscovery();
						tvMsg.setText("正在查找蓝牙设备 不超过120秒"); 
				   }  
			 }
			 catch(Exception ex)
			 {
				 ex.printStackTrace();
			 }
		 }
		 
 
	}
	
	void AutoPair(String strDevAddr)
	{
		// edText3 doubles as the PIN field here; when it is empty the fixed strPsw is used.
		String strPass = edText3.getText().toString().trim();
		if(strPass == null)
			strPass = "";
		if(strPass.length() <= 0)
			strPass = strPsw; //测试设置为0000
		
		pair(strDevAddr, strPass);
	}
 
	
	void ConenectSelDevice()
	{
		// Uses the adapter's highlighted row, not the nSel field, so the first row is used until
		// another is tapped.
		if (listDetail.size() > 0)
		{
			int nSel = infoAda.m_nListSel;
			if(nSel >= 0)
			{
				DeviceInfo info = listDetail.get(nSel);
				strConnectAddr = info.strAddr;
				
				BluetoothDevice device = blueAda.getRemoteDevice(strConnectAddr);
				// An unbonded device only gets bonding started; the user must press connect again
				// once it is bonded.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED)
				{
					 if(pairA(info.strAddr))
					{
						tvMsg.setText("配对完成");
					}
				}
				else
				{
					remoteDevice = device;
					// connect() blocks until the printer answers, so it runs off the UI thread.
					new Thread() {
						public void run() {
							ConnectToDevice();
						}
					}.start();
				}
			}
		}
		else
		{
			try
			{
				Toast.makeText(this, "请先扫描蓝牙设备", Toast.LENGTH_SHORT).show();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * createBond only starts bonding and returns before it finishes. The result arrives later as
	 * ACTION_BOND_STATE_CHANGED. This method returns false when bonding could not be started.
	 */
	public static boolean pairA(String strAddr)
	{
		if (!blueAda.isEnabled())
		{
			blueAda.enable();
		}
		// An invalid address is only logged; getRemoteDevice then throws IllegalArgumentException,
		// which the catch below turns into false.
		if (!BluetoothAdapter.checkBluetoothAddress(strAddr))
		{
			Log.d("mylog", "devAdd un effient!");
		}
		
		if (blueAda.isDiscovering())
		{
			// Discovery is cancelled before bonding so the scan does not run alongside it.
			blueAda.cancelDiscovery();
		}
	 
		boolean bResult = true;
		try
		{
			
			BluetoothDevice device = blueAda.getRemoteDevice(strAddr);
			if(device.getBondState()!=BluetoothDevice.BOND_BONDED){
				
				bResult = device.createBond();
		
			}
			// Stored so a later ConnectToDevice can use this device without looking it up again.
			remoteDevice = device;
		 
		}
		catch(Exception ex)
		{
			bResult = false;
			ex.printStackTrace();
		}
		
		return bResult;
	}
	
	/**
	 * Sets the PIN, bonds and cancels the pairing prompt through ClsUtils, and returns true when
	 * every call in the chosen branch ran without throwing.
	 */
	public static boolean pair(String strAddr, String strPsw) {
		tvMsg.setText("蓝牙配对中……");
		boolean result = false;
		if (!blueAda.isEnabled()) {
			blueAda.enable();
		}
		if (!BluetoothAdapter.checkBluetoothAddress(strAddr)) { // 检查蓝牙地址是否有效  
			Log.d("mylog", "devAdd un effient!");
		}

		if (blueAda.isDiscovering()) {
			blueAda.cancelDiscovery();
		}

		// Not inside a try, so an invalid address makes getRemoteDevice throw out of this method.
		BluetoothDevice device = blueAda.getRemoteDevice(strAddr);
 
		if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
			try {
				 
				tvMsg.setText("蓝牙配对中……");
				Log.d("mylog", "NOT BOND_BONDED");
				// The PIN is set before bonding starts, and the user prompt is cancelled after it.
				ClsUtils.setPin(device.getClass(), device, strPsw); // 手机和蓝牙采集器配对  
				ClsUtils.createBond(device.getClass(), device);
				ClsUtils.cancelPairingUserInput(device.getClass(), device);
				remoteDevice = device;
				result = true;
			} catch (Exception e) {
				 Log.i("mylog", "setPiN failed!");
				 tvMsg.setText("蓝牙配对异常");
				e.printStackTrace();
			}

		} else {
			Log.d("mylog", "HAS BOND_BONDED");
			tvMsg.setText("蓝牙已经派对");
			try {

				ClsUtils.createBond(device.getClass(), device);
				ClsUtils.setPin(device.getClass(), device, strPsw); // 手机和蓝牙采集器配对  
				ClsUtils.createBond(device.getClass(), device);
				ClsUtils.cancelPairingUserInput(device.getClass(), device);
				remoteDevice = device;
				result = true;
			} catch (Exception e) {
				Log.i("mylog", "setPiN failed!");
				e.printStackTrace();
			}
		}

		return result;
	}
	
	/**
	 * Runs on a worker thread and blocks while connecting; it returns false when the socket cannot
	 * be created or connected, and otherwise whether the socket is connected.
	 */
	public static boolean ConnectToDevice()
	{
		if(remoteDevice == null)
		{
			remoteDevice = blueAda.getRemoteDevice(strConnectAddr);
		}
		
		boolean connect_result = false;
		// Clearing the field first means a failed attempt leaves no stale socket for ReadInfo or
		// SetInfo to use.
		bluetoothSocket = null;

		// The standard Serial Port Profile UUID, so the socket opens the device's serial channel.
		UUID uuid = UUID.fromString(CONTENT_UUID);  //固定值
		if(bluetoothSocket == null)
		{
			 
			try {
				bluetoothSocket = remoteDevice
						.createRfcommSocketToServiceRecord(uuid);
				bluetoothSocket.connect();
			} catch (final IOException e) {
				// A socket that can't be created or connected shows the failure text and its reason,
				// on the main thread.
				mHandler.post(new Runnable() {
					public void run() {
						tvMsg.setText("蓝牙连接失败" + e.getMessage());
					}
				});
				e.printStackTrace();
				return false;
			}
		}
	 
		try {
			connect_result = bluetoothSocket.isConnected();
			// The streams are kept in static fields for ReadInfo, SetInfo and Reconect.
			insBlue = bluetoothSocket.getInputStream();
			ousBlue = bluetoothSocket.getOutputStream();
			System.out.println("--inputStream------");
			if (insBlue != null){
				connect_result = true; //连接成功
				System.out.println("----连接成功-----");
				// A fixed GBK test line is printed as soon as the link is up.
				byte[] bySend ="蓝牙打印测试\r\n".getBytes("GBK");
				ousBlue.write(bySend);
				ousBlue.flush();
			}
			 
		} catch (final Exception ex) {
			mHandler.post(new Runnable() {
				public void run() {
					tvMsg.setText("蓝牙连接失败" + ex.getMessage());
				}
			});
			ex.printStackTrace();
		}
		return connect_result;
	}
	
	
	/**
	 * Copies the command into the shared buffer, then does socket I/O on a new thread behind a
	 * modal progress dialog; with no connected socket the thread sends nothing and only closes the
	 * dialog.
	 */
	void ReadInfo(byte[] byCmd,final int nCmdType)
	{
		//复制到缓冲区
		System.arraycopy(byCmd, 0, bySendBuffer, 0, byCmd.length);
		nSendSize = byCmd.length;
		final ProgressDialog dlgPrint = ProgressDialog.show(this, "正在通信",  "蓝牙通信中", true);
        new Thread() {  
            public void run() {  
            	try
            	{
                if(bluetoothSocket != null && bluetoothSocket.isConnected())
                {
                	boolean bSupportRead = false;
                	try 
                	{
                		if (bSupportRead)
                		{
                			//发送
                    		ousBlue.write(bySendBuffer, 0, nSendSize);
                    		//读取返回
                    		byte[] bufferRecv = new byte[64];
                    		int nRead = insBlue.read(bufferRecv);
                    		if(nRead >= 3)
                    		{
                    			int nPos = 3;
                    			int nLen = bufferRecv[3];
                    			if(bufferRecv[0] == (byte)0x11)
                    			{
                    				nPos = 4;
                    				nLen = bufferRecv[3];
                    			}
                    			String strRead = new String(bufferRecv, nPos + 1, nLen);
                    			Log.i("", strRead);
                    		}
                		}
                		else
                		{
                			// Writes the fixed GBK test line and flushes so it goes out at once.
                			byte[] bySend ="蓝牙打印测试\r\n".getBytes("GBK");
    						ousBlue.write(bySend);
    						ousBlue.flush();
                		}
                		
					} catch (Exception ex) {
						ex.printStackTrace();
					}
                }
            	}
            	catch(Exception e)
            	{
            		
            	}
            	finally {
            		// In finally so the dialog closes whether the write succeeded, threw, or was
            		// skipped.
            		dlgPrint.dismiss();
				}
            }  
        }.start();  
	}
	
	 
	
	/**
	 * Sends the buffered command on a new thread, then waits for one reply and logs whether the
	 * printer accepted it; the dialog stays up until the read returns.
	 */
	void SetInfo(byte[] byCmd,final int nCmdType)
	{
		//复制到缓冲区
		System.arraycopy(byCmd, 0, bySendBuffer, 0, byCmd.length);
		nSendSize = byCmd.length;
		final ProgressDialog dlgPrint = ProgressDialog.show(this, "正在通信",  "蓝牙通信中", true);
        new Thread() {  
            public void run() {  
            	try
            	{
                if(bluetoothSocket != null && bluetoothSocket.isConnected())
                {
                	try 
                	{
                		 
                		//发送
                		ousBlue.write(bySendBuffer, 0, nSendSize);
                		//读取返回
                		byte[] bufferRecv = new byte[64];
                		// Blocks until the printer sends something; a reply shorter than 4 bytes
                		// is ignored.
                		int nRead = insBlue.read(bufferRecv);
                		if (nRead >= 4)
                		{
                			// Masking turns the signed byte into 0..255, so a reply byte 0xFF
                			// (read as -1) compares equal to 255 and logs the failure.
                			if((bufferRecv[3] & 0xFF) == 255) //错误
                    		{
                    			Log.i("", "Setting Fail");
                    		}
                    		else
                    		{
                    			Log.i("", "Setting Succ!");
                    		}
                		}	 
					} catch (Exception ex) {
						ex.printStackTrace();
					}
                }
            	}
            	finally {
            		dlgPrint.dismiss();
				}
            }  
        }.start();  
	}

	/**
	 * Needs an earlier successful ConnectToDevice, since it closes the existing streams and socket
	 * and rebuilds them for remoteDevice; it blocks, so it must not run on the UI thread.
	 */
	void Reconect()
	{
		 //先关闭
		try {
			insBlue.close();
			ousBlue.close();
			bluetoothSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		
		UUID uuid = UUID.fromString(CONTENT_UUID);
		
		
		try {
			  bluetoothSocket = remoteDevice.createRfcommSocketToServiceRecord(uuid);
			  bluetoothSocket.connect();
			  insBlue = bluetoothSocket.getInputStream();
			  ousBlue = bluetoothSocket.getOutputStream();
			 
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	 
    
	/**
	 * Schedules the tick to run first after one second and then every second on the Timer's own
	 * thread.
	 */
	public void InitTaskScheled() {
		taskSheuled = new TimerTask() {
			public void run() {
				// The count keeps going below zero between scans; the handler only shows positive
				// values.
				m_nTotalSecond--;
				mHandler.sendEmptyMessage(MSG_SECOND);
			}
		};

		timer.schedule(taskSheuled, 1000,1000);
	}
	
	  /**
	   * Draws each listDetail row as "name = addr" and paints the row at m_nListSel red.
	   */
	  public class InfoClassAdapter extends BaseAdapter {
	    	private Context mContext = null;
	    	private LayoutInflater mInflate = null;	 
	    	public int m_nListSel = 0;
	    	public InfoClassAdapter(Context context)
	    	{
	    		this.mContext = context;
	    		mInflate = LayoutInflater.from(mContext);
	    	}

			@Override
			public int getCount() {
				return listDetail.size();
			}

			@Override
			public Object getItem(int position) {
				// Returns null, so callers read rows from listDetail directly.
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
				// A recycled row keeps its ViewHolder in the view tag, so the TextView lookup runs
				// only once per inflated row.
				if(convertView == null)
				{
					convertView = this.mInflate.inflate(R.layout.classinfo, null);
					holder = new ViewHolder();
					holder.tvName = (TextView) convertView.findViewById(R.id.textView1);
					convertView.setTag(holder);
				}
				else {					
					holder = (ViewHolder) convertView.getTag();
				}
				
				// Every row's background is set either way, so a recycled row never keeps an old
				// highlight.
				if(m_nListSel == position)
					convertView.setBackgroundColor(Color.RED);
				else {
					convertView.setBackgroundColor(Color.TRANSPARENT);					
				}
				
				DeviceInfo info = listDetail.get(position);
				String strClassName =info.strName + " = " + info.strAddr;
				holder.tvName.setText(strClassName);
				return convertView;
			}

	    	public final class ViewHolder
	    	{
	    		public TextView tvName;
	    	}
	    }
	    
}
