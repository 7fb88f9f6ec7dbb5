/*
 * Finds the target device either from a given address or as the first bonded device whose name
 * contains blackboxName. It bonds that device through reflection if it is unbonded, then opens a
 * BluetoothConnection that reports to a Handler. send() writes bytes and arms a one-shot timer. A
 * non-empty reply reaching the handler cancels that timer and goes to the listener. Otherwise,
 * after responseTimeout, the listener gets a single TIMEOUT_RESPONSE byte on the UI thread. send()
 * does nothing until connect() has succeeded, and disconnect() also cancels any pending timeout.
 */
package com.quadavan.blackbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.BluetoothConnection;

public class BlackboxCommunication {

	/**
	 * A timeout reaches the listener through the same onResponseReceived callback as a real reply,
	 * carried as this one byte.
	 */
	public static final byte TIMEOUT_RESPONSE = -16;
	public static final String LOG_TAG = "Blackbox";
    /**
     * Message code the handler accepts; messages with any other what value are ignored.
     */
    private final int status = 0x0;
    private BluetoothConnection connection;
    private BluetoothAdapter bluetoothAdapter;
    private Set<BluetoothDevice> bondedDevices;
	/**
	 * Read when send schedules its timer, so a change takes effect on the next send.
	 */
	private int responseTimeout = 10 * 1000; // miliseconds
	private Timer timeoutTimer;
	private Activity activity;
	private BlackboxListener listener;
	private String bluetoothAddress;
	public String blackboxName = "TEKNOS314";

	public BlackboxCommunication(Activity activity, BlackboxListener listener, String blackboxName) {
		this.listener = listener;
		this.activity = activity;
		if(blackboxName != null && blackboxName.trim().length() > 0){
			this.blackboxName = blackboxName;
		}
	}
	
	public void setResponseTimeout(int responseTimeout){
		this.responseTimeout = responseTimeout;
	}
	
	public void setBlackboxName(String blackboxName){
		this.blackboxName = blackboxName;
	}

	public void setBluetoothAddress(String bluetoothAddress) {
		this.bluetoothAddress = bluetoothAddress;
	}

    public void connect() throws CommunicationException {
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			throw new CommunicationException(ErrorCode.BLUETOOTH_UNSUPORTED);
		}
		if (!bluetoothAdapter.isEnabled()) {
			throw new CommunicationException(ErrorCode.BLUETOOTH_DISABLED);
		}

		bondedDevices = bluetoothAdapter.getBondedDevices();
		BluetoothDevice blackboxBluetoothDevice = null;
		// An explicit address takes precedence, and a blank one falls back to name search. An
		// address failing checkBluetoothAddress leaves the device null and ends in
		// BLUETOOTH_DEVICE_NOT_FOUND.
		if(bluetoothAddress == null || bluetoothAddress.trim().equals("")){
			Iterator<BluetoothDevice> iterator = bondedDevices.iterator();
			// If no address was provided, search the bonded devices by name.
			while (iterator.hasNext()) {
				BluetoothDevice bluetoothDevice = iterator.next();
				// This is a substring match, so "TEKNOS314-A" matches the default name, and the
				// first match in iteration order wins.
				if(bluetoothDevice.getName().indexOf(blackboxName) != -1){
					blackboxBluetoothDevice = bluetoothDevice;
					break;
				}
			}
		} else if(BluetoothAdapter.checkBluetoothAddress(bluetoothAddress)){
			blackboxBluetoothDevice = bluetoothAdapter.getRemoteDevice(bluetoothAddress);
		}
		
		if(blackboxBluetoothDevice == null){
			throw new CommunicationException(ErrorCode.BLUETOOTH_DEVICE_NOT_FOUND);
		}
		
		// Only BOND_NONE triggers bonding; a device already bonding goes straight to connect.
		if(blackboxBluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE){
			bondDevice(blackboxBluetoothDevice);
		}		

		this.connection = new BluetoothConnection(this.listener, createHandler());
		this.connection.connect(blackboxBluetoothDevice);
    }

	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		return new Handler() {
			public void handleMessage(Message msg) {
				if(msg.what == status){
					if(listener != null){
						byte[] value = (byte[])msg.obj;
						if(value != null && value.length > 0){
							// Cancelling here keeps the listener from also receiving
							// TIMEOUT_RESPONSE; null or empty payloads leave the timer running.
							if(timeoutTimer != null){
								timeoutTimer.cancel();
							}
							listener.onResponseReceived(value);
						}
					}
				}
			};
		};
	}

    public void disconnect() throws CommunicationException {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		if (connection != null) {
			connection.disconnect();
		}
    }

    public void send(byte[] data) throws CommunicationException {
		if (connection != null) {
			listener.onLogOutput("Sent\n" + StringUtil.toHexString(data));
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}
			// The final local copy lets the task cancel its own timer even after a later send has
			// replaced timeoutTimer.
			final Timer timer = timeoutTimer = new Timer();
			timeoutTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// One timeout per timer: ends its thread.
					timer.cancel();
					// The timer fires on its own thread, so the callback is posted to the
					// activity's UI thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							byte[] value = new byte[]{TIMEOUT_RESPONSE};
					    	listener.onResponseReceived(value);
						}
					});
				}
			}, this.responseTimeout);
			// The timer is armed before writing, so even a very fast reply finds a timer to
			// cancel.
			connection.write(data);
		}
	}
    
    /**
     * Any failure in looking up or invoking createBond becomes DEVICE_NOT_BONDED. The method
     * returns once the call is made, without waiting for bonding to finish.
     */
    private void bondDevice(BluetoothDevice device) throws CommunicationException{
		try {
			Class<?> bluetoothDeviceClass = Class
					.forName("android.bluetooth.BluetoothDevice");
			// Pairing
			Method createBond = bluetoothDeviceClass
					.getMethod("createBond");
			createBond.invoke(device);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommunicationException(ErrorCode.DEVICE_NOT_BONDED);
		}
    }

}
