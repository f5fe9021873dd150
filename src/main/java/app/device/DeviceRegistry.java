/*
 * Keeps device links found on the network, each filed by MAC address in one of four maps chosen by
 * role, plus a map from network address to the link now serving that device. register either
 * refreshes a link already filed under the MAC, or files, starts and maps a new one; in both cases
 * it drops the older address entry for that MAC. removeExpired drops fully stale links from the
 * role maps, stops the link mapped under their address, and passes !busy to TheApp.setEnabled.
 * register, removeExpired, markUpdated, deliverTlv and getByAddress are synchronized; the count
 * and collection getters read the concurrent maps directly.
 */
package app.device;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.pelrevex.display4.core.TLVException;
import net.pelrevex.display4.core.TheApp;

public class DeviceRegistry {
    protected static DeviceRegistry instance;

    /**
     * Each address maps to the one link running for it; register and removeExpired rely on at most
     * one entry per MAC, since their loops stop at the first match.
     */
    ConcurrentHashMap<InetAddress, DeviceLink> byAddress=null;
    // all device maps are indexed by macAddress
    ConcurrentHashMap<String, DeviceLink> basicDevices=null;

    ConcurrentHashMap<String, DeviceLink> otherDevices=null;

    ConcurrentHashMap<String, DeviceLink> sensorDevices=null;

    ConcurrentHashMap<String, DeviceLink> specialDevices=null;

    /**
     * Window in milliseconds after markUpdated during which removeExpired still counts the
     * registry as busy.
     */
    protected final long timeoutMs = 10000;
    /**
     * Time of the last markUpdated in epoch milliseconds; 0 means none yet, or a reset after the
     * clock went backwards.
     */
    long lastUpdate=0;

    protected DeviceRegistry() {
        this.byAddress = new ConcurrentHashMap<InetAddress, DeviceLink>();
        this.basicDevices = new ConcurrentHashMap<String, DeviceLink>();
        this.otherDevices = new ConcurrentHashMap<String, DeviceLink>();
        this.sensorDevices = new ConcurrentHashMap<String, DeviceLink>();
        this.specialDevices = new ConcurrentHashMap<String, DeviceLink>();
    }

    public static DeviceRegistry getInstance() {
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }
        return DeviceRegistry.instance;
    }

    public Collection<DeviceLink> getDevices() {
        // A live view of only the basic map, roles 1 to 4; sensor, special and other links are not
        // in it.
        return basicDevices.values();
    }

    public Collection<DeviceLink> getSensorDevices() {
        return sensorDevices.values();
    }

    public int getDeviceCount() {
        return basicDevices.size();
    }

    public int getSensorCount() {
        return sensorDevices.size();
    }
    public int getSpecialCount() {
        return specialDevices.size();
    }

    public synchronized void register(InetAddress address, DeviceLink device) {
        DeviceLink oldDevice=null;
        // try to find an already registered device with the same mac address
        String macAddress = device.getMacAddress();
        // Maps are searched in the order basic, sensor, special, other; a known MAC stays in the
        // map it was first filed in even if the new link reports another role.
        if (basicDevices.containsKey(macAddress)) {
            // found by macAddress, update already saved device
            oldDevice = basicDevices.get(macAddress);
            oldDevice.copyFrom(device);
        } else if (sensorDevices.containsKey(macAddress)) {
            oldDevice = sensorDevices.get(macAddress);
            oldDevice.copyFrom(device);
        } else if (specialDevices.containsKey(macAddress)) {
            oldDevice = specialDevices.get(macAddress);
            oldDevice.copyFrom(device);
        } else if (otherDevices.containsKey(macAddress)) {
            oldDevice = otherDevices.get(macAddress);
            oldDevice.copyFrom(device);
        }

        // The earlier address entry is removed and the refreshed link is then put under the new
        // address. The kept link is that entry's own object, so it is not stopped: it goes on
        // running and reconnects to the new address (copyFrom sets reconnectPending).
        if (oldDevice != null) {

            // stop the one currently running, unless it is the link kept here
            for (Map.Entry<InetAddress, DeviceLink> entry : byAddress.entrySet()) {
                // Breaks after the first match, keeping at most one entry per MAC; removing inside
                // the loop is allowed because ConcurrentHashMap iterators are weakly consistent.
                if (entry.getValue().getMacAddress().compareTo(macAddress)==0) {
                    if (entry.getValue() != oldDevice) {
                        entry.getValue().stop();
                    }
                    byAddress.remove(entry.getKey());
                    break;
                }
            }
            // add new value to ipaddress list.
            byAddress.put(address, oldDevice);
        } else {
            // Role picks the map: 5 goes to sensors, 1 to 4 go to basic, 8 goes to special and any
            // other value goes to other; for example role 6 lands in otherDevices.
            ConcurrentHashMap<String, DeviceLink> list=otherDevices;
            if (device.getRole()==5) {
                list = sensorDevices;
            } else if (device.getRole()==1) {
                list = basicDevices;
            } else if (device.getRole()==2) {
                list = basicDevices;
            } else if (device.getRole()==3) {
                list = basicDevices;
            } else if (device.getRole()==4) {
                list = basicDevices;
            } else if (device.getRole()==8) {
                list = specialDevices;
            }
            list.put(macAddress, device);
            // stop the one currently running
            for (Map.Entry<InetAddress, DeviceLink> entry : byAddress.entrySet()) {
                if (entry.getValue().getMacAddress().compareTo(macAddress)==0) {
                    entry.getValue().stop();
                    byAddress.remove(entry.getKey());
                    break;
                }
            }

            // Starting comes after the stop loop, so any earlier link mapped for this MAC has
            // already been stopped and unmapped.
            device.start();

            byAddress.put(address, device);
        }
    }

    public synchronized void deliverTlv(InetAddress address, byte[] data, int length,DeviceLink currentLink) throws TLVException {
        // Forwards to TlvCodec.deliver with a fixed 1 and the caller's link; the lock keeps
        // deliveries from overlapping register and removeExpired.
        TlvCodec.deliver(address, data, length, 1,currentLink);
    }

    public synchronized DeviceLink getByAddress(InetAddress address) {
        return byAddress.get(address);
    }

    public synchronized void removeExpired() {
        // The four loops below do the same work for each role map: a fully stale link is removed
        // by its MAC, and the first address entry with that MAC is stopped and removed.
        for (Map.Entry<String, DeviceLink> entry : basicDevices.entrySet()) {
            if (entry.getValue().isFullyStale()) {
                String macAddress = entry.getKey();
                basicDevices.remove(macAddress);

                // remove from registry based on mac address
                for (Map.Entry<InetAddress, DeviceLink> entry2 : byAddress.entrySet()) {
                    if (entry2.getValue().getMacAddress().compareTo(macAddress)==0) {
                        entry2.getValue().stop();
                        byAddress.remove(entry2.getKey());
                        break;
                    }
                }
            }
        }

        for (Map.Entry<String, DeviceLink> entry : otherDevices.entrySet()) {
            if (entry.getValue().isFullyStale()) {
                String macAddress = entry.getKey();
                otherDevices.remove(macAddress);

                // remove from registry based on mac address
                for (Map.Entry<InetAddress, DeviceLink> entry2 : byAddress.entrySet()) {
                    if (entry2.getValue().getMacAddress().compareTo(macAddress)==0) {
                        entry2.getValue().stop();
                        byAddress.remove(entry2.getKey());
                        break;
                    }
                }
            }
        }

        for (Map.Entry<String, DeviceLink> entry : sensorDevices.entrySet()) {
            if (entry.getValue().isFullyStale()) {
                String macAddress = entry.getKey();
                sensorDevices.remove(macAddress);

                // remove from registry based on mac address
                for (Map.Entry<InetAddress, DeviceLink> entry2 : byAddress.entrySet()) {
                    if (entry2.getValue().getMacAddress().compareTo(macAddress)==0) {
                        entry2.getValue().stop();
                        byAddress.remove(entry2.getKey());
                        break;
                    }
                }
            }
        }

        for (Map.Entry<String, DeviceLink> entry : specialDevices.entrySet()) {
            if (entry.getValue().isFullyStale()) {
                String macAddress = entry.getKey();
                specialDevices.remove(macAddress);

                // remove from registry based on mac address
                for (Map.Entry<InetAddress, DeviceLink> entry2 : byAddress.entrySet()) {
                    if (entry2.getValue().getMacAddress().compareTo(macAddress)==0) {
                        entry2.getValue().stop();
                        byAddress.remove(entry2.getKey());
                        break;
                    }
                }
            }
        }

        // Busy when any sensor is registered or markUpdated ran less than timeoutMs ago. Example:
        // lastUpdate 1000 and now 8000 give 7000 < 10000, so busy; at now 12000 the gap is 11000
        // and, with no sensors, setEnabled gets true.
        boolean busy = (sensorDevices.size()>0);
        long now = System.currentTimeMillis();
        if (now < lastUpdate) { // clock went backwards, reset lastUpdate
            lastUpdate = 0;
        }
        // A lastUpdate of 0 never counts as recent, so before any markUpdated only sensors keep
        // the registry busy.
        busy = busy || (lastUpdate != 0 && ((now - lastUpdate) < timeoutMs));

        TheApp.setEnabled(!busy);
    }

    public synchronized void markUpdated() {
        lastUpdate = System.currentTimeMillis();
    }

}
