/*
 * Robolectric tests of BlackboxCommunication over shadowed Bluetooth. setUp enables the default
 * adapter and bonds exactly one device at a fixed address. Replies reach the listener through the
 * main looper, so awaitReplies idles that looper until the expected count arrives. The tests cover
 * a send and its reply, the response timeout with its TIMEOUT_RESPONSE reply, one reply cancelling
 * every pending timeout, each connect failure in turn, and the hex text round trip.
 */
package com.quadavan.blackbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class BlackboxCommunicationTest {
    /**
     * Lets awaitReplies read the size and the entries while the listener adds to the list.
     */
    private final List<byte[]> replies = new CopyOnWriteArrayList<>();
    /**
     * Records every byte array handed to the listener, in arrival order, timeout replies included.
     */
    private final BlackboxListener listener = new BlackboxListener() {
        @Override
        public void onResponseReceived(byte[] data) {
            replies.add(data);
        }
    };
    private Activity activity;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;

    @Before
    public void setUp() {
        // An activity taken through create, start and resume, for BlackboxCommunication to be
        // built on.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The bonded set holds only this device; the first two tests pass a null name and still
        // connect to it, and the third passes a name that matches nothing.
        device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("TEKNOS314-01");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    @Test
    public void talksToTheBondedBlackboxFoundByDefaultName() throws Exception {
        BlackboxCommunication blackbox = new BlackboxCommunication(activity, listener, null);
        // Long enough that the first reply arrives before any timeout fires.
        blackbox.setResponseTimeout(10_000);
        blackbox.connect();
        // Robolectric hands every device the same socket.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ShadowBluetoothSocket link = shadowOf(socket);
        assertTrue(socket.isConnected());

        blackbox.send(StringUtil.hexStringToBytes("01"));
        // The sink holds what send wrote to the socket, so the single byte 0x01 is read back here.
        assertEquals(0x01, link.getOutputStreamSink().read());
        // Writing to the feeder plays the device's reply; the reader thread picks the bytes up and
        // the listener gets them through the main looper.
        link.getInputStreamFeeder().write(new byte[] {0x06, 0x42});
        link.getInputStreamFeeder().flush();
        awaitReplies(1);
        assertArrayEquals(new byte[] {0x06, 0x42}, replies.get(0));

        // With a 100 ms timeout and no reply to "02", the listener gets the single byte
        // TIMEOUT_RESPONSE, no sooner than 100 ms, or 100000000 ns, after the send.
        blackbox.setResponseTimeout(100);
        long sent = System.nanoTime();
        blackbox.send(StringUtil.hexStringToBytes("02"));
        awaitReplies(2);
        assertTrue(System.nanoTime() - sent >= 100_000_000L);
        assertArrayEquals(new byte[] {BlackboxCommunication.TIMEOUT_RESPONSE}, replies.get(1));

        blackbox.disconnect();
        assertFalse(socket.isConnected());
        // Once disconnected, send fails with SOCKET_DISCONNECTED instead of writing.
        assertEquals(ErrorCode.SOCKET_DISCONNECTED,
                assertThrows(CommunicationException.class, () -> blackbox.send(new byte[] {1})).getCode());
    }

    @Test
    public void aReplyStopsEveryPendingTimeout() throws Exception {
        BlackboxCommunication blackbox = new BlackboxCommunication(activity, listener, null);
        blackbox.setResponseTimeout(200);
        blackbox.connect();
        // The same shared socket that connect opened.
        ShadowBluetoothSocket link = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        // Data before any send reaches the listener.
        link.getInputStreamFeeder().write(new byte[] {0x05});
        link.getInputStreamFeeder().flush();
        awaitReplies(1);

        // Two sends leave two 200 ms timeouts pending; the single reply 0x06 must cancel both, so
        // the list ends with the early 0x05 and that reply only.
        blackbox.send(StringUtil.hexStringToBytes("01"));
        blackbox.send(StringUtil.hexStringToBytes("02"));
        link.getInputStreamFeeder().write(new byte[] {0x06});
        link.getInputStreamFeeder().flush();
        awaitReplies(2);
        // Waits past both 200 ms deadlines, then runs the main looper so that any timeout still
        // queued would be delivered and counted.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, replies.size());
        assertArrayEquals(new byte[] {0x06}, replies.get(1));
        blackbox.disconnect();
    }

    @Test
    public void connectReportsEachFailure() throws Exception {
        BlackboxCommunication blackbox = new BlackboxCommunication(activity, listener, "OTHERBOX");
        // Failures come in order: no Bluetooth support, then a disabled adapter, then no bonded
        // device matching the name.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(ErrorCode.BLUETOOTH_UNSUPORTED, assertThrows(CommunicationException.class, blackbox::connect).getCode());
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        shadowOf(adapter).setEnabled(false);
        assertEquals(ErrorCode.BLUETOOTH_DISABLED, assertThrows(CommunicationException.class, blackbox::connect).getCode());
        shadowOf(adapter).setEnabled(true);
        assertEquals(ErrorCode.BLUETOOTH_DEVICE_NOT_FOUND,
                assertThrows(CommunicationException.class, blackbox::connect).getCode());
        // An address that cannot be parsed also ends as BLUETOOTH_DEVICE_NOT_FOUND.
        blackbox.setBluetoothAddress("not an address");
        assertEquals(ErrorCode.BLUETOOTH_DEVICE_NOT_FOUND,
                assertThrows(CommunicationException.class, blackbox::connect).getCode());
        // A valid address wins over a name that matches nothing.
        blackbox.setBluetoothAddress("00:11:22:33:44:55");
        blackbox.connect();
        // Closing the shared socket makes the next connect fail with SOCKET_CONNECT_FAILED.
        device.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        assertEquals(ErrorCode.SOCKET_CONNECT_FAILED, assertThrows(CommunicationException.class, blackbox::connect).getCode());
    }

    @Test
    public void hexTextRoundTrips() {
        byte[] bytes = {0x00, 0x01, (byte) 0xF0};
        assertEquals("0001F0", StringUtil.toHexString(bytes));
        assertArrayEquals(bytes, StringUtil.hexStringToBytes("0001F0"));
    }

    /**
     * Polls every 10 ms for up to 5 seconds, idling the main looper each time so queued deliveries
     * run, then asserts the exact count, so an extra reply fails as well.
     */
    private void awaitReplies(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (replies.size() < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, replies.size());
    }
}
