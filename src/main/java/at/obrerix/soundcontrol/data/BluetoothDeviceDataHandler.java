/*
 * Keeps one shared map from MAC address to device settings, filled from the KEY_DEVICE_DATA
 * preference when a static method first needs it. Changes made through addData stay in memory
 * until storeData writes the whole map back, and Reload discards unsaved changes by reading the
 * preference again. The stored format is a device count followed by each device's own parcel,
 * wrapped as a string.
 */
package at.obrerix.soundcontrol.data;

import java.util.HashMap;

public class BluetoothDeviceDataHandler extends StringParcel
{
    /**
     * Keyed by MAC address, so adding a second entry with the same address replaces the first.
     */
    private HashMap<String,BluetoothDeviceData> deviceData = new HashMap<>();

    private static BluetoothDeviceDataHandler Instance;

    private static BluetoothDeviceDataHandler getInstance() {
        if(Instance==null)
            Instance = new BluetoothDeviceDataHandler();
        return Instance;
    }

    private BluetoothDeviceDataHandler()
    {
        // An absent preference yields the empty string, which is parsed as the saved data.
        Parse(AppPreferences.getString(AppPreferences.KEY_DEVICE_DATA, ""));
    }

    public static void Reload()
    {
        Instance = new BluetoothDeviceDataHandler();
    }

    public static boolean hasData(String macAddress)
    {
        return getInstance().deviceData.containsKey(macAddress);
    }

    /**
     * For an unknown address this returns a new object that is not in the map, so edits to it are
     * kept only after passing it to addData.
     */
    public static BluetoothDeviceData getData(String macAddress)
    {
        BluetoothDeviceData ret = getInstance().deviceData.get(macAddress);
        if(ret==null) {
            ret = new BluetoothDeviceData();
            ret.setMacAddress(macAddress);
        }
        return ret;
    }

    public static void addData(BluetoothDeviceData data)
    {
        // Entries without a MAC address are ignored, since the address is the map key.
        if(data.getMacAddress()==null)
            return;

        getInstance().deviceData.put(data.getMacAddress(),data);
    }

    public static void storeData()
    {
        AppPreferences.putString(AppPreferences.KEY_DEVICE_DATA, getInstance().MakeParcel());
    }

    public static boolean isPasswordStored(String mac)
    {
        String pass = BluetoothDeviceDataHandler.getData(mac).getControllerPassword();
        // False for an unknown address, because getData then returns a new object with no
        // password.
        return pass!=null&&!pass.isEmpty();
    }

    @Override
    protected void Parse(StringHolder data)
    {
        // The count comes first and sets how many wrapped device strings follow.
        int size = getInteger(data,0);
        for (int i=0;i<size;i++) {
            String d = getString(data);
            BluetoothDeviceData dev = new BluetoothDeviceData();
            dev.Parse(d);
            String mac = dev.getMacAddress();
            // Entries that parse without an address are skipped rather than stored under a null
            // key.
            if(mac==null)
                continue;
            deviceData.put(mac,dev);
        }
    }

    @Override
    protected String MakeParcel()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(wrapInteger(deviceData.size()));
        for (BluetoothDeviceData dev:deviceData.values())
            sb.append(wrapString(dev.MakeParcel()));
        return sb.toString();
    }
}
