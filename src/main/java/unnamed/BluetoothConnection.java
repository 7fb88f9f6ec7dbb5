package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.quadavan.blackbox.BlackboxListener;
import com.quadavan.blackbox.CommunicationException;
import com.quadavan.blackbox.ErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * A serial-port (RFCOMM) link to a Bluetooth device. Every block read from the device goes to the
 * handler as a message with what 0 and the bytes as obj.
 */
public class BluetoothConnection {

	/** The Serial Port Profile's service UUID. */
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BlackboxListener listener;
	private final Handler handler;
	private BluetoothSocket socket;

	public BluetoothConnection(BlackboxListener listener, Handler handler) {
		this.listener = listener;
		this.handler = handler;
	}

	/**
	 * Returns once the socket is connected and its reader thread runs.
	 */
	public void connect(BluetoothDevice device) throws CommunicationException {
		try {
			socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
			socket.connect();
		} catch (IOException e) {
			socket = null;
			throw new CommunicationException(ErrorCode.SOCKET_CONNECT_FAILED);
		}
		final BluetoothSocket connected = socket;
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[1024];
				try {
					InputStream input = connected.getInputStream();
					for (int n; (n = input.read(buffer)) != -1; ) {
						if (n > 0) {
							handler.obtainMessage(0, Arrays.copyOf(buffer, n)).sendToTarget();
						}
					}
				} catch (IOException e) {
					listener.onLogOutput("Read ended: " + e.getMessage());
				}
			}
		}, "BluetoothConnection").start();
	}

	public void write(byte[] data) throws CommunicationException {
		if (socket == null) {
			throw new CommunicationException(ErrorCode.SOCKET_DISCONNECTED);
		}
		try {
			socket.getOutputStream().write(data);
			socket.getOutputStream().flush();
		} catch (IOException e) {
			throw new CommunicationException(ErrorCode.SOCKET_SEND_FAILED);
		}
	}

	public void disconnect() throws CommunicationException {
		if (socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (IOException e) {
				throw new CommunicationException(ErrorCode.SOCKET_DISCONNECT_FAILED);
			}
		}
	}
}
