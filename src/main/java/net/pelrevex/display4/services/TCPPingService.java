package net.pelrevex.display4.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TCPPingService extends Service implements Runnable {

	public static volatile InetAddress gatewayAddress = null;
	public static volatile String gatewayInterface = null;

	private static volatile boolean running = false;
	private static Thread pingThread = null;

	@Override
	public IBinder onBind(Intent intent) {

		return null;

	}

	@Override
	public void onDestroy() {

		running = false;

		if (pingThread != null) {

			pingThread.interrupt();

			try {
				pingThread.join();
			} catch (Exception e) {
				e.printStackTrace();
			}

			pingThread = null;

		}

		super.onDestroy();

	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {

		super.onStartCommand(intent, flags, startId);

		if (pingThread != null) {
			return START_STICKY;
		}

		running = true;
		pingThread = new Thread(this);
		pingThread.start();

		return START_STICKY;

	}

	@Override
	public void run() {

		// read /proc/net/route every second
		// look for the default route, destination column = 00000000

		BufferedReader reader = null;
		final Pattern pattern = Pattern
				.compile("^\\s*([^\\s]+)\\s+0+\\s+([0-9a-fA-F]+)\\s+.+$");

		while (running) {

			// set only when the whole table was read without a default route;
			// on read errors the last known gateway is kept
			boolean routeMissing = false;

			try {

				reader = new BufferedReader(new InputStreamReader(
						new FileInputStream("/proc/net/route")));

				while (true) {

					final String line = reader.readLine();

					if (line == null) {
						// stream has ended without a default route

						routeMissing = true;
						break;

					}

					final Matcher matcher = pattern.matcher(line);

					if (matcher.find() == false) {
						// not a default route?
						continue;
					}

					// group(1) => interface
					// group(2) => gateway, as hex

					final String routeString = matcher.group(2);
					final int length = routeString.length() / 2;
					final byte[] routeBytes = new byte[length];
					int index = 0;

					if (!(length == 4 || length == 16)) {
						continue;
					}

					// unpack each two hex characters into a byte,
					// and reverse byte-order

					while (index < length) {

						routeBytes[length - index - 1] = (byte) ((Character
								.digit(routeString.charAt(index * 2), 16) * 16) + (Character.digit(
								routeString.charAt(index * 2 + 1), 16)));

						index++;

					}

					InetAddress address = null;

					try {
						address = InetAddress.getByAddress(routeBytes);
					} catch (Exception e) {
						// invalid IPV4/IPV6 gateway address
						e.printStackTrace();
					}

					if (address != null) {

						gatewayAddress = address;
						gatewayInterface = matcher.group(1);
						break;

					}

				}

			} catch (Exception e) {

				// just loop again

				e.printStackTrace();

			} finally {

				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {
						// doesn't matter if we can't close the reader
					}
					reader = null;
				}

			}

			if (routeMissing) {
				gatewayAddress = null;
				gatewayInterface = null;
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				// stop when interrupted
				break;
			}

		}

	}

}
