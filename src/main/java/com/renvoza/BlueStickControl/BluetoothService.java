package com.renvoza.BlueStickControl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The serial link to the robot. One thread listens for an incoming connection, one connects out
 * to a chosen device, one reads from and writes to the open connection. Every change of state and
 * all that happens on the link is posted to Main's handler.
 */
public class BluetoothService {
	// Serial Port Profile, which the robot speaks
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final String NAME = "BlueStick Control";

	// Connection states, sent to the handler in arg1
	public static final int STATE_NONE = 0;
	private static final int STATE_LISTEN = 1;
	private static final int STATE_CONNECTING = 2;
	private static final int STATE_CONNECTED = 3;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState = STATE_NONE;

	public BluetoothService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(Main.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/** Drops any attempt or connection and listens for the robot to connect. */
	public synchronized void start() {
		cancelLink();
		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
		setState(STATE_LISTEN);
	}

	/** Connects to the device on a background thread, dropping any other attempt or connection. */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		cancelLink();
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		mConnectThread = null;
		cancelLink();
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		Message msg = mHandler.obtainMessage(Main.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(Main.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(STATE_CONNECTED);
	}

	/** Ends every thread and socket. */
	public synchronized void stop() {
		cancelLink();
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		setState(STATE_NONE);
	}

	/** Sends the bytes to the robot; does nothing while no robot is connected. */
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	private void cancelLink() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	// A failed connect or a lost link is told to the user, then the service listens again. A
	// thread that was cancelled on purpose is no longer current and reports nothing.
	private synchronized void failed(Thread thread, String text) {
		if (thread != mConnectThread && thread != mConnectedThread)
			return;
		Message msg = mHandler.obtainMessage(Main.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(Main.TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		start();
	}

	private class AcceptThread extends Thread {
		private BluetoothServerSocket mServerSocket;

		AcceptThread() {
			try {
				mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, SPP_UUID);
			} catch (IOException e) {
			}
		}

		public void run() {
			try {
				while (true) {
					BluetoothSocket socket = mServerSocket.accept();
					synchronized (BluetoothService.this) {
						if (mState == STATE_LISTEN || mState == STATE_CONNECTING) {
							connected(socket, socket.getRemoteDevice());
							return;
						}
						socket.close();
					}
				}
			} catch (Exception e) {
				// The server socket was closed by cancel(), or could not be opened
			}
		}

		void cancel() {
			interrupt();
			try {
				if (mServerSocket != null)
					mServerSocket.close();
			} catch (IOException e) {
			}
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;
		private final BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice device, boolean secure) {
			mDevice = device;
			BluetoothSocket tmp = null;
			try {
				tmp = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
						: device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			} catch (IOException e) {
			}
			mSocket = tmp;
		}

		public void run() {
			// Discovery slows a connection down
			mAdapter.cancelDiscovery();
			try {
				mSocket.connect();
			} catch (IOException e) {
				cancel();
				failed(this, "Unable to connect device");
				return;
			}
			synchronized (BluetoothService.this) {
				// stop() or another connect() may have dropped this attempt meanwhile
				if (mConnectThread == this)
					connected(mSocket, mDevice);
			}
		}

		void cancel() {
			try {
				if (mSocket != null)
					mSocket.close();
			} catch (IOException e) {
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;
		private InputStream mInStream;
		private OutputStream mOutStream;

		ConnectedThread(BluetoothSocket socket) {
			mSocket = socket;
			try {
				mInStream = socket.getInputStream();
				mOutStream = socket.getOutputStream();
			} catch (IOException e) {
			}
		}

		public void run() {
			byte[] buffer = new byte[1024];
			try {
				while (true) {
					int bytes = mInStream.read(buffer);
					if (bytes < 0)
						throw new IOException("end of stream");
					mHandler.obtainMessage(Main.MESSAGE_READ, bytes, -1, buffer.clone()).sendToTarget();
				}
			} catch (IOException e) {
				failed(this, "Device connection was lost");
			}
		}

		void write(byte[] buffer) {
			try {
				mOutStream.write(buffer);
				mOutStream.flush();
				mHandler.obtainMessage(Main.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				failed(this, "Device connection was lost");
			}
		}

		void cancel() {
			try {
				mSocket.close();
			} catch (IOException e) {
			}
		}
	}
}
