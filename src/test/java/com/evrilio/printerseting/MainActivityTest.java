/*
 * Drives MainActivity end to end under Robolectric: each test launches it from the package's
 * launch intent, presses its buttons or list rows, plays Bluetooth broadcasts into the
 * application, and checks the screen, the toasts, the log and the bytes that reach the shadow
 * socket. MainActivity's static fields are reset before each test and its timer is cancelled after
 * it. Helpers build on each other: scan() presses scan and replays discovery, connected() scans
 * and connects, and sent(), awaitMsg() and awaitDialogClosed() poll with a limit of 500 steps of
 * 10 ms, because connecting and sending run off the main thread.
 */
package com.evrilio.printerseting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.PipedInputStream;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs each job of MainActivity as Robolectric starts it from the launcher. Robolectric's Bluetooth
 * shadows are the radio and the printer: the socket's sink holds what the app sent, its feeder
 * carries the printer's reply.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String ADDR_A = "00:11:22:33:44:55";
	static final String ADDR_B = "00:11:22:33:44:66";
	/**
	 * The line the app is expected to print after a connect, compared as GBK bytes.
	 */
	static final byte[] TEST_LINE = "蓝牙打印测试\r\n".getBytes(Charset.forName("GBK"));

	MainActivity activity;
	BluetoothAdapter adapter;

	@Before
	public void setUp() {
		// MainActivity keeps its state in static fields, which outlive each test.
		MainActivity.listDetail.clear();
		MainActivity.m_lstBlueDev.clear();
		MainActivity.m_lstDevAddr.clear();
		MainActivity.m_nTotalSecond = 0;
		MainActivity.bluetoothSocket = null;
		// remoteDevice is reset by reflection rather than by direct assignment like the fields
		// above.
		ReflectionHelpers.setStaticField(MainActivity.class, "remoteDevice", null);
		adapter = BluetoothAdapter.getDefaultAdapter();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.evrilio.printerseting");
		// Checks that the package's launch intent names MainActivity, so the activity starts the
		// way the launcher would start it.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	@After
	public void tearDown() {
		((Timer) ReflectionHelpers.getField(activity, "timer")).cancel();
	}

	void idle() {
		// Advances the paused main looper by 50 ms, which runs the clicks', broadcasts' and
		// Handler messages' queued work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		idle();
	}

	BluetoothDevice device(String strAddr, String strName, int nBond) {
		BluetoothDevice device = adapter.getRemoteDevice(strAddr);
		shadowOf(device).setName(strName);
		shadowOf(device).setBondState(nBond);
		return device;
	}

	/** Presses scan with the adapter on, and plays the radio's broadcasts for the found devices. */
	void scan(BluetoothDevice... found) {
		shadowOf(adapter).setEnabled(true);
		click(R.id.button8);
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		for (BluetoothDevice device : found)
			broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
					.putExtra(BluetoothDevice.EXTRA_NAME, device.getName()));
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	}

	ListView list() {
		return activity.findViewById(R.id.listView1);
	}

	String row(int nPos) {
		View view = list().getAdapter().getView(nPos, null, list());
		return ((TextView) view.findViewById(R.id.textView1)).getText().toString();
	}

	/** The socket the device shadow hands out, as ConnectToDevice gets it. */
	BluetoothSocket socket(BluetoothDevice device) throws IOException {
		// The test's calls on this socket, such as blockConnect or setConnectException, only
		// matter because the shadow returns the same socket the app connects through.
		return device.createRfcommSocketToServiceRecord(UUID.fromString(MainActivity.CONTENT_UUID));
	}

	/** What the app has written to the socket so far, once at least nMin bytes are there. */
	byte[] sent(BluetoothDevice device, int nMin) throws Exception {
		PipedInputStream sink = shadowOf(socket(device)).getOutputStreamSink();
		// Polls for at most 5 s; with nMin 0 the loop is skipped, so sent(device, 0) reads only
		// what is already there, and a length of 0 means nothing was sent.
		for (int i = 0; i < 500 && sink.available() < nMin; i++)
			Thread.sleep(10);
		// Reads everything available, which can be more than nMin.
		byte[] bySent = new byte[sink.available()];
		sink.read(bySent);
		return bySent;
	}

	/** Waits for a message that a worker thread hands to the main thread, and returns it. */
	String awaitMsg(String strStart) throws InterruptedException {
		// Each step sleeps so the worker thread can post its message, then idles so the main
		// thread shows it. On timeout the current text is returned, so the caller's assert reports
		// what was actually shown.
		for (int i = 0; i < 500 && !text(R.id.textView4).startsWith(strStart); i++) {
			Thread.sleep(10);
			idle();
		}
		return text(R.id.textView4);
	}

	/** Waits for the worker thread to close the "正在通信" dialog. */
	void awaitDialogClosed() throws InterruptedException {
		// Takes the dialog before waiting, so a dialog opened later is not checked by mistake.
		Dialog dlg = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 500 && dlg.isShowing(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertFalse(dlg.isShowing());
	}

	/** Scans for and connects to a bonded printer, and empties the socket of the test line. */
	BluetoothDevice connected() throws Exception {
		BluetoothDevice device = device(ADDR_A, "Printer", BluetoothDevice.BOND_BONDED);
		scan(device);
		click(R.id.button7);
		// Draining the test line here means that a later sent() sees only the bytes of the command
		// under test.
		assertArrayEquals(TEST_LINE, sent(device, TEST_LINE.length));
		return device;
	}

	boolean logged(String strTag, String strMsg) {
		// The message must match exactly, under the given tag.
		return ShadowLog.getLogsForTag(strTag).stream().anyMatch(l -> l.msg.equals(strMsg));
	}

	// 1. Start

	@Test
	public void startShowsViewsRowsAndCountdown() throws Exception {
		// All fourteen ids must be on screen after setup.
		for (int id : new int[] { R.id.textView1, R.id.editText1, R.id.button1, R.id.button2,
				R.id.textView2, R.id.editText2, R.id.button3, R.id.button4, R.id.textView3,
				R.id.editText3, R.id.button5, R.id.button6, R.id.button8, R.id.button7 })
			assertTrue(activity.findViewById(id).isShown());
		DeviceInfo info = new DeviceInfo();
		info.strName = "Printer";
		info.strAddr = ADDR_A;
		MainActivity.listDetail.add(info);
		// Rows show the name, then " = ", then the address.
		assertEquals("Printer = " + ADDR_A, row(0));

		String strStart = text(R.id.textView4);
		// A tick with the count at 0 shows nothing.
		for (int i = 0; i < 300 && MainActivity.m_nTotalSecond >= 0; i++)
			Thread.sleep(10);
		idle();
		assertEquals(strStart, text(R.id.textView4));
		MainActivity.m_nTotalSecond = 100;
		// Either 99 or 100 is accepted, because a tick may or may not have passed since the count
		// was set to 100.
		assertTrue(awaitMsg("还需要大约").matches("还需要大约(99|100)秒"));
	}

	// 2. Scan

	@Test
	public void scanListsEachFoundDeviceOnce() {
		BluetoothDevice a = device(ADDR_A, "Printer", BluetoothDevice.BOND_NONE);
		BluetoothDevice b = device(ADDR_B, "Other", BluetoothDevice.BOND_NONE);
		shadowOf(adapter).setEnabled(true);
		click(R.id.button8);
		assertTrue(adapter.isDiscovering());
		assertEquals("正在查找蓝牙设备 不超过120秒", text(R.id.textView4));
		assertEquals(120, MainActivity.m_nTotalSecond);

		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		// Device a is reported twice, and these intents carry no EXTRA_NAME, so both the
		// de-duplication and the use of device.getName() are checked.
		for (BluetoothDevice device : new BluetoothDevice[] { a, a, b })
			broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

		assertEquals(2, list().getAdapter().getCount());
		assertEquals("Printer = " + ADDR_A, row(0));
		assertEquals("Other = " + ADDR_B, row(1));
		assertEquals("蓝牙设备查找完成", text(R.id.textView4));
		assertEquals(0, MainActivity.m_nTotalSecond);
	}

	@Test
	public void scanEnablesAdapterAndLeavesRunningDiscovery() {
		shadowOf(adapter).setEnabled(false);
		click(R.id.button8);
		assertTrue(adapter.isEnabled());
		assertTrue(adapter.isDiscovering());
		// A real adapter is still turning on at the press and refuses discovery until it is on.
		adapter.cancelDiscovery();
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		assertTrue(adapter.isDiscovering());

		// Takes any activity start recorded by the first press, so the null check below covers
		// only the second press.
		shadowOf(activity).getNextStartedActivityForResult();
		click(R.id.button8);
		// While discovery is running, a second press shows this text, which has two spaces instead
		// of one, and starts no activity.
		assertEquals("正在查找蓝牙设备  不超过120秒", text(R.id.textView4));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void newScanEmptiesList() {
		scan(device(ADDR_A, "Printer", BluetoothDevice.BOND_NONE));
		assertEquals(1, list().getChildCount());
		scan();
		assertEquals(0, list().getAdapter().getCount());
		assertEquals(0, list().getChildCount());
	}

	// 3. Choose a device

	@Test
	public void choosingRowMarksItAndFillsFields() {
		scan(device(ADDR_A, "Printer", BluetoothDevice.BOND_NONE),
				device(ADDR_B, "Other", BluetoothDevice.BOND_NONE));
		// Position 1 is the second device, "Other".
		list().performItemClick(null, 1, 1);
		idle();
		assertEquals("Other", text(R.id.editText1));
		assertEquals(ADDR_B, text(R.id.editText2));
		// The chosen row is red and the other row is transparent.
		assertEquals(Color.RED, ((ColorDrawable) list().getChildAt(1).getBackground()).getColor());
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) list().getChildAt(0).getBackground()).getColor());

		// A new scan that finds fewer devices starts again at the first row.
		scan(device(ADDR_A, "Printer", BluetoothDevice.BOND_NONE));
		click(R.id.button7);
		// Once a new scan finds only one device, connect uses row 0 and not the stale position 1.
		assertEquals(ADDR_A, MainActivity.strConnectAddr);
	}

	// 4. Connect and print a test line

	@Test
	public void connectBondedDevicePrintsTestLine() throws Exception {
		BluetoothDevice device = device(ADDR_A, "Printer", BluetoothDevice.BOND_BONDED);
		scan(device);
		// A printer that is slow to answer holds up the connect, not the screen.
		final BluetoothSocket socket = socket(device);
		// Connect stays blocked until the timer below unblocks it after 2000 ms.
		shadowOf(socket).blockConnect();
		final boolean[] bHeld = { false };
		Timer hold = new Timer(true);
		hold.schedule(new TimerTask() {
			public void run() {
				bHeld[0] = true;
				shadowOf(socket).unblockConnect();
			}
		}, 2000);
		click(R.id.button7);
		hold.cancel();
		// The click returned before the 2 s timer fired, which shows that the connect did not run
		// on the main thread.
		assertFalse(bHeld[0]);
		// Unblocks by hand, since the timer was cancelled before it could fire.
		shadowOf(socket).unblockConnect();
		assertArrayEquals(TEST_LINE, sent(device, TEST_LINE.length));
		assertTrue(MainActivity.bluetoothSocket.isConnected());
	}

	@Test
	public void connectUnbondedDeviceBondsThenPrintsOnBondedBroadcast() throws Exception {
		BluetoothDevice device = device(ADDR_A, "Printer", BluetoothDevice.BOND_NONE);
		// Makes createBond report success without the device becoming bonded.
		shadowOf(device).setCreatedBond(true);
		scan(device);
		click(R.id.button7);
		assertEquals("配对完成", text(R.id.textView4));
		// Nothing is printed while the device is unbonded; the print waits for the bond broadcast
		// below.
		assertEquals(0, sent(device, 0).length);

		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		assertArrayEquals(TEST_LINE, sent(device, TEST_LINE.length));
	}

	@Test
	public void connectWithoutDevicesOrFailingShowsWhy() throws Exception {
		click(R.id.button7);
		assertEquals("请先扫描蓝牙设备", ShadowToast.getTextOfLatestToast());

		BluetoothDevice device = device(ADDR_A, "Printer", BluetoothDevice.BOND_BONDED);
		scan(device);
		BluetoothSocket socket = socket(device);
		socket.close();
		shadowOf(socket).setConnectException(new IOException("refused"));
		click(R.id.button7);
		// The text is the failure message followed directly by the exception's message, "refused".
		assertEquals("蓝牙连接失败refused", awaitMsg("蓝牙连接失败"));
		assertEquals(0, sent(device, 0).length);
	}

	// 5. Read the printer's settings

	@Test
	public void readSendsTestLineAndClosesDialog() throws Exception {
		BluetoothDevice device = connected();
		// No idle() here, so the dialog is checked before the worker thread can close it.
		activity.findViewById(R.id.button1).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		awaitDialogClosed();
		assertArrayEquals(TEST_LINE, sent(device, TEST_LINE.length));
	}

	@Test
	public void readAndSetWithoutConnectionSendNothing() throws Exception {
		BluetoothDevice device = connected();
		MainActivity.bluetoothSocket.close();
		for (int id : new int[] { R.id.button5, R.id.button2 }) {
			click(id);
			awaitDialogClosed();
		}
		assertEquals(0, sent(device, 0).length);
	}

	// 6. Set the printer's name and PIN

	@Test
	public void setNameSendsGbkCommandAndLogsSuccess() throws Exception {
		BluetoothDevice device = connected();
		((EditText) activity.findViewById(R.id.editText1)).setText(" 打印机 ");
		click(R.id.button2);
		// Ten bytes are expected: the fourth, 6, counts the six bytes after it, so the spaces
		// around the typed name are not sent.
		assertArrayEquals(new byte[] { 0x1d, 0x46, 0x72, 6, (byte) 0xb4, (byte) 0xf2, (byte) 0xd3,
				(byte) 0xa1, (byte) 0xbb, (byte) 0xfa }, sent(device, 10));
		// A reply whose last byte is 0 leads to the success log.
		shadowOf(socket(device)).getInputStreamFeeder().write(new byte[] { 0x1d, 0x46, 0x72, 0 });
		awaitDialogClosed();
		assertTrue(logged("", "Setting Succ!"));
	}

	@Test
	public void setPinSendsLengthPlusOneAndLogsFailure() throws Exception {
		BluetoothDevice device = connected();
		((EditText) activity.findViewById(R.id.editText3)).setText("1234");
		click(R.id.button6);
		// For "1234" the count byte is 5, the PIN's length plus one, which covers the four digits
		// and the trailing 0x0d.
		assertArrayEquals(new byte[] { 0x1d, 0x46, 0x77, 5, '1', '2', '3', '4', 0x0d }, sent(device, 9));
		// A reply whose last byte is 0xff must log failure and not success.
		shadowOf(socket(device)).getInputStreamFeeder().write(new byte[] { 0x1d, 0x46, 0x77, (byte) 0xff });
		awaitDialogClosed();
		assertTrue(logged("", "Setting Fail"));
		assertFalse(logged("", "Setting Succ!"));
	}

	// 7. Log the adapter's state through the manifest's receiver

	@Test
	public void manifestReceiverLogsStateAndLeavesPairingRequest() {
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		// No button is pressed, so this log comes from the receiver declared in the manifest.
		assertTrue(logged("BlueTooth", "BlueTooth State ON"));

		BluetoothDevice device = device(ADDR_A, "Printer", BluetoothDevice.BOND_NONE);
		broadcast(new Intent(MainActivity.ACTION_BLUETOOTHBC).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// The pairing-request broadcast sets no PIN on the device.
		assertNull(shadowOf(device).getPin());
	}

	// 8. Pair with a PIN

	@Test
	public void autoPairSetsPinFromFieldOrDefault() throws Exception {
		BluetoothDevice device = device(ADDR_A, "Printer", BluetoothDevice.BOND_NONE);
		scan(device);
		activity.AutoPair(ADDR_A);
		// With the PIN field empty, AutoPair uses "0000".
		assertArrayEquals("0000".getBytes(), shadowOf(device).getPin());
		((EditText) activity.findViewById(R.id.editText3)).setText("1234");
		activity.AutoPair(ADDR_A);
		assertArrayEquals("1234".getBytes(), shadowOf(device).getPin());
		// Android 15 has no cancelPairingUserInput, so pair() ends in its own exception branch.
		assertEquals("蓝牙配对异常", text(R.id.textView4));
	}
}
