/*
 * Checks how BluetoothDeviceData writes itself as a parcel string and reads it back, and how
 * BluetoothDeviceDataHandler keeps a list of devices in AppPreferences. A parcel is a run of
 * fields, each written as its length, a colon and the text. This keeps a custom name holding
 * colons intact, and a null field is written with length 0. Reload rereads the stored list, so the
 * @Before call starts every test from what the preferences hold.
 */
package at.obrerix.soundcontrol.data;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceDataTest {
    private static BluetoothDeviceData dev(String mac, String name, String pass, int rpm) {
        BluetoothDeviceData d = new BluetoothDeviceData();
        d.setMacAddress(mac);
        d.setName(name);
        d.setCustomName("My:Car");
        d.setControllerPassword(pass);
        d.setMaxRPM(rpm);
        return d;
    }

    @Before
    public void reload() {
        BluetoothDeviceDataHandler.Reload();
    }

    @Test
    public void parcelRoundTrip() {
        String parcel = dev("AA:BB", null, "pw", 9000).MakeParcel();
        // 5:AA:BB is the address, 0: the null name, 6:My:Car the custom name, 2:pw the password
        // and 4:9000 the rpm.
        assertEquals("5:AA:BB0:6:My:Car2:pw4:9000", parcel);
        BluetoothDeviceData read = new BluetoothDeviceData();
        read.Parse(parcel);
        assertEquals("AA:BB", read.getMacAddress());
        assertNull(read.getName());
        assertEquals("My:Car", read.getCustomName());
        assertEquals("pw", read.getControllerPassword());
        assertEquals(9000, read.getMaxRPM());

        // An rpm of 0 is written as 8000, and a stored 0 is read back as 8000.
        assertTrue(dev("A", "n", null, 0).MakeParcel().endsWith("4:8000"));
        read.Parse("1:A0:0:0:1:0");
        assertEquals(8000, read.getMaxRPM());
    }

    @Test
    public void brokenParcelsGiveNullFieldsAndDefaultRpm() {
        BluetoothDeviceData read = new BluetoothDeviceData();
        // A length of 10 with only three characters behind it, or text with no length at all,
        // leaves the fields null and the rpm at 8000.
        read.Parse("10:abc");
        assertNull(read.getMacAddress());
        assertEquals(8000, read.getMaxRPM());

        read = new BluetoothDeviceData();
        read.Parse("abc");
        assertNull(read.getMacAddress());
        assertNull(read.getControllerPassword());
        assertEquals(8000, read.getMaxRPM());
    }

    @Test
    public void handlerStoresAndReloadsDevices() {
        BluetoothDeviceDataHandler.addData(dev("AA", "one", "pw", 7000));
        // Only storeData writes to the preferences, so CC, added after it, is lost on Reload.
        BluetoothDeviceDataHandler.storeData();
        BluetoothDeviceDataHandler.addData(dev("CC", "lost", "pw", 7000));
        BluetoothDeviceDataHandler.Reload();

        assertTrue(BluetoothDeviceDataHandler.hasData("AA"));
        assertFalse(BluetoothDeviceDataHandler.hasData("CC"));
        BluetoothDeviceData aa = BluetoothDeviceDataHandler.getData("AA");
        assertEquals("one", aa.getName());
        assertEquals(7000, aa.getMaxRPM());
        assertTrue(BluetoothDeviceDataHandler.isPasswordStored("AA"));
        // An empty password counts as not stored, as does an address the handler does not hold.
        BluetoothDeviceDataHandler.addData(dev("BB", "two", "", 7000));
        assertFalse(BluetoothDeviceDataHandler.isPasswordStored("BB"));
        assertFalse(BluetoothDeviceDataHandler.isPasswordStored("CC"));
    }

    @Test
    public void lastEntryWinsForRepeatedAddress() {
        String first = dev("AA", "first", "pw", 7000).MakeParcel();
        String second = dev("AA", "second", "pw", 7000).MakeParcel();
        // Writes the stored list by hand: the entry count 2 as a one-character field, then both
        // parcels, each with its length prefix. Both share the address AA, and the later one is
        // kept.
        AppPreferences.putString(AppPreferences.KEY_DEVICE_DATA,
                "1:2" + first.length() + ":" + first + second.length() + ":" + second);
        BluetoothDeviceDataHandler.Reload();
        assertEquals("second", BluetoothDeviceDataHandler.getData("AA").getName());
    }
}
