/*
 * Runs a TCP command server on port 22333 inside an Android service. onStartCommand opens the
 * listening socket and starts a thread whose run loop accepts connections and gives each one to a
 * ClientHandler thread. Each handler calls TlvCodec.readAndDispatch over and over with this
 * service as the CommandHandler, so decoded commands arrive in handleCommand, which filters by
 * sender, applies the change and returns an encoded reply or an ACK. The static fields hold the
 * socket, the accept thread, the running flag, the failure counter and the live client set, and
 * all threads share them.
 */
package net.pelrevex.display4.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.concurrent.ConcurrentSkipListSet;

import app.device.DeviceLink;
import app.device.DeviceRegistry;
import app.device.DeviceSettings;
import app.device.TlvCodec;

import org.json.JSONObject;

import app.device2.HttpUtil;
import app.device2.DeviceUtils;

public class TCPCommandService extends Service implements Runnable, TlvCodec.CommandHandler {

	private static ServerSocket serverSocket = null;
	private static volatile boolean running = false;
	/**
	 * Counts consecutive accept failures; a successful accept and every flushed client exchange
	 * reset it to zero.
	 */
	private static volatile int failureCount = 0;
	private static Thread serverThread = null;;
	/**
	 * Live ClientHandler set, created anew on each fresh start; its ordering comes from
	 * ClientHandler.compareTo.
	 */
	private static ConcurrentSkipListSet<ClientHandler> clients = null;

	/**
	 * Does nothing if a socket already exists. Each step has its own try, so a failing step still
	 * lets the later ones run. The 1000 ms timeout makes accept return regularly, so run can
	 * re-check running.
	 */
	private void openServerSocket() {

		if (serverSocket != null) {
			return;
		}

		try {
			serverSocket = new ServerSocket();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			serverSocket.setSoTimeout(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			serverSocket.bind(new InetSocketAddress("0.0.0.0", 22333));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void closeServerSocket() {

		if (serverSocket == null) {
			return;
		}

		try {
			serverSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Clearing the field lets openServerSocket build a new socket when the accept loop reopens
		// it.
		serverSocket = null;

	}

	/**
	 * An empty array means no reply is sent. Two sender filters run before the command branches.
	 */
	@Override
	public byte[] handleCommand(final InetAddress address, final int commandType,
			final int payloadLength, final byte[] payload) {

		byte[] result = new byte[0];

        DeviceSettings.isDebugMode();

        // check if this command needs to be ignored
        int locationVer = DeviceSettings.getLocationVer();
        String locationKey = DeviceSettings.getLocationKey();

        // Example: locationVer is 3 and a sensor device at the sender's address, named with the
        // location key, reports version 2, so the command is dropped.
        if (locationVer > 0 && address != null) {
            for (DeviceLink device : DeviceRegistry.getInstance().getSensorDevices()) {
                if (device.getAddress() != null && device.getAddress().equals(address) && locationKey.equals(device.getName())) {
                    if (locationVer > device.getLocationVersion()) {
                        return result; // ignore command
                    }
                }
            }
        }

        // only a manager heard on the network (role 5) changes this device; anyone may ask for
        // the status and the device list
        DeviceLink sender = address == null ? null : DeviceRegistry.getInstance().getByAddress(address);
        // Status (8224) and device list (8367) skip the role check; every other type needs a known
        // sender with role 5.
        if (commandType != 8224 && commandType != 8367 && (sender == null || sender.getRole() != 5)) {
            return result; // ignore command
        }

		// command type -> ACK type sent back when no other payload is produced
		int response = -1;

		// Each setter branch stores its ACK type in response and leaves result empty, so the ACK
		// is built at the end.
		if (commandType == 8266) {

			StateMachineService.setArmed(false);
			DeviceSettings.saveStateToStore();
			response = 8267;

		} else if (commandType == 8236) {

			// Reads three big-endian ints (ByteBuffer's default order), so the payload needs 12
			// bytes.
			final ByteBuffer buffer = ByteBuffer.wrap(payload);
			DeviceSettings.setLocationId(buffer.getInt());
			DeviceSettings.setFixtureId(buffer.getInt());
			DeviceSettings.setPositionId(buffer.getInt());
			response = 8237;

		} else if (commandType == 8257) {

			// new String(payload) decodes with the platform default charset; the name setters
			// below do the same.
			DeviceSettings.setLocationName(new String(payload));
			response = 8258;

		} else if (commandType == 8263) {

			DeviceSettings.setLocationKey(new String(payload));
			response = 8264;

		} else if (commandType == 8318) {

			ByteBuffer  buffer = ByteBuffer.wrap(payload);

			DeviceSettings.setLocationId(buffer.getInt());
			response = 8319;

		} else if (commandType == 8259) {

			DeviceSettings.setFixtureName(new String(payload));
			response = 8260;

		} else if (commandType == 8261) {

			DeviceSettings.setPositionName(new String(payload));
			response = 8262;

		} else if (commandType == 8215) {

			// arm on/off

			if (payload[0] != 0) {

				StateMachineService.setArmed(true);

			} else {

				StateMachineService.setArmed(false);

			}

			response = 8216;

		} else if (commandType == 8217) {
			// mute on/off

			if (payload[0] != 0) {
				StateMachineService.setMuted(true);
			} else {
				StateMachineService.setMuted(false);
			}

			response = 8218;

		} else if (commandType == 8221) {

			if (payload[0] != 0) {
				StateMachineService.setSoundOn(true);
			} else {
				StateMachineService.setSoundOn(false);
			}

			response = 8222;

		} else if (commandType == 8219) {

			if (payload[0] != 0) {
				StateMachineService.setEmailOn(true);
			} else {
				StateMachineService.setEmailOn(false);
			}

			response = 8220;

		} else if (commandType == 8226) {

			if (payload[0] != 0) {
				// The alert goes out before the armed and locked state change, in both directions.
				HttpUtil.sendAlert(System.currentTimeMillis(), "ManagerLock");
				StateMachineService.setArmed(true);
				StateMachineService.setManagerLocked(true);

			} else {
				HttpUtil.sendAlert(System.currentTimeMillis(), "ManagerUnlock");
				StateMachineService.setArmed(false);
				StateMachineService.setManagerLocked(false);

			}

			response = 8227;

		} else if (commandType == 8224) {

			// request status as JSON string

			try {

				final JSONObject jsonStatus = new JSONObject();
				jsonStatus.put("isArmed", StateMachineService.isArmed());
				jsonStatus.put("armedMode", StateMachineService.isArmed());

				jsonStatus.put("soundOn", StateMachineService.isSoundOn());
				jsonStatus.put("sirenSoundEnabled", StateMachineService.isSoundOn());

				jsonStatus.put("smsSend", StateMachineService.isSmsSend());
				jsonStatus.put("emailSend", StateMachineService.isEmailSend());

				jsonStatus.put("alarmMode", StateMachineService.getAlarmMode());

				// The reply is built here, so result is not empty and no ACK is added below.
				result = TlvCodec.encode(8225, jsonStatus.toString().getBytes("UTF-8"));

			} catch (Exception e) {

				e.printStackTrace();

			}

		} else if (commandType == 8367) {

			// report all devices discovered on sensor network in binary format

			try {

				final Collection<DeviceLink> allDevices = DeviceRegistry.getInstance().getDevices();
				final ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
				final DataOutputStream output = new DataOutputStream(baos);
				int flags = 0;

				// Frame layout: short type 8368, length, then 13 bytes per device (12 bytes of MAC
				// string plus one flags byte). For example, 3 devices give length 39.
				output.writeShort(8368);
				TlvCodec.writeLength(output, allDevices.size() * 13);

				for (DeviceLink d : allDevices) {
					output.write(d.getMacAddress().getBytes("UTF-8"), 0, 12);

					// Bits: ack stale 1, ping stale 2, status stale 4, muted 8, enabled 16,
					// boosted 32. A muted, enabled device gives 24.
					flags = (d.isAckStale() ? 1 : 0) |
							(d.isPingStale() ? 2 : 0) |
							(d.isStatusStale() ? 4 : 0) |
							(d.isMuted() ? 8 : 0) |
							(d.isEnabled() ? 16 : 0);

					flags = flags |
							((d.isBoosted() ? 32 : 0));

					// DataOutputStream.write(int) writes only the low 8 bits.
					output.write(flags);

				}

				result = baos.toByteArray();

			} catch (Exception e) {

				e.printStackTrace();

			}

		}

		// Unknown types leave response at -1 and return an empty array. So does a failed status
		// encode.
		if (response >= 0 && result.length == 0) {
			// no payload yet, generate ACK.
			result = TlvCodec.ack(response);
		}

        DeviceSettings.isDebugMode();

        return result;

	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;

	}

	@Override
	public void onDestroy() {

		// The flag is cleared before the interrupt so the accept loop exits instead of looping
		// again. join can wait up to one accept timeout.
		running = false;

		if (serverThread != null) {

			serverThread.interrupt();

			try {
				serverThread.join();
			} catch (Exception e) {
				e.printStackTrace();
			}

			serverThread = null;

		}

		closeServerSocket();

		super.onDestroy();

	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {

		super.onStartCommand(intent, flags, startId);

		// A repeated start while the server is up keeps the existing socket and thread.
		if (serverSocket != null && serverThread != null) {
			return START_STICKY;
		}

		running = true;
		// The client set is created before the thread starts, so handlers always find it.
		clients = new ConcurrentSkipListSet<ClientHandler>();

		openServerSocket();

		try {

			serverThread = new Thread(this);
			serverThread.start();

		} catch (Exception e) {

			e.printStackTrace();

		}

		return START_STICKY;

	}

	@Override
	public void run() {

		// Waits 10 seconds before the first accept.
		DeviceUtils.SetupHelper.sleep(10000L);

		while (running) {

			Socket socket = null;

			try {

				socket = serverSocket.accept();
				failureCount = 0;

			} catch (Exception e) {

				// Accept timeouts also land here, so an idle socket adds one failure per second.
				// Every fifth failure sleeps 1 s, and the 21st closes and reopens the socket. A
				// handler's flush also resets the count.
				failureCount++;

				if (failureCount > 20) {

					closeServerSocket();
					openServerSocket();
					failureCount = 0;

				} else if (failureCount > 0 && failureCount % 5 == 0) {

					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
						// just continue onwards
					}

				}

				continue;

			}

			try {

				new ClientHandler(socket, TCPCommandService.this).start();

			} catch (Exception e) {

				e.printStackTrace();

			}

		}

	}

	/**
	 * One thread per accepted connection, dispatching its frames to the given handler until the
	 * stream fails.
	 */
	private class ClientHandler extends Thread implements Comparable<ClientHandler> {

		Socket socket;
		TlvCodec.CommandHandler commandHandler;
		InetAddress remoteAddress = null;

		public ClientHandler(final Socket socket, final TlvCodec.CommandHandler handler) {

			this.socket = socket;
			this.commandHandler = handler;
			remoteAddress = socket.getInetAddress();
		}

		private void configureSocket() {

			try {
				// Close lingers for up to 1 second. The 5000 ms read timeout makes readAndDispatch
				// throw SocketTimeoutException, which the loop below treats as idle time.
				socket.setSoLinger(true, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				socket.setSoTimeout(5000);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public int compareTo(ClientHandler other) {
			// Orders handlers by hashCode difference, which is what the client set uses to tell
			// them apart.
			return hashCode() - other.hashCode();
		}

		@Override
		public void run() {

			// Registered before any I/O and removed only after the socket is closed.
			clients.add(this);
			configureSocket();

			boolean running = true;
			BufferedInputStream input = null;
			BufferedOutputStream output = null;

			try {

				input = new BufferedInputStream(socket.getInputStream());
				output = new BufferedOutputStream(socket.getOutputStream());

			} catch (Exception e) {

				e.printStackTrace();
				running = false;

			}

			while (running) {

				try {

					// Each pass handles one exchange and then flushes. A timeout moves on to the
					// flush, and any other exception ends the connection.
					TlvCodec.readAndDispatch(socket.getInetAddress(), input, output, 0,
							commandHandler);

				} catch (SocketTimeoutException ste) {

					// ignore timeouts

				} catch (Exception e) {

					// break loop
					running = false;
					break;

				}

				try {

					output.flush();

				} catch (Exception e) {

					e.printStackTrace();
					// also break loop
					running = false;
					break;

				}

				// A successful flush also clears the accept loop's shared failure counter.
				failureCount = 0;

			}

			try {
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			clients.remove(this);

		}

	}

}
