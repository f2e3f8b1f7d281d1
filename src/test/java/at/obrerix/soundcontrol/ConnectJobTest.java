/*
 * Runs the connect flows end to end against ControllerStandIn instances: a scan-and-password
 * connect, three kinds of failed connect, dropping and restoring the link, and turning the adapter
 * on. Each test drives the main activity through its connect menu item. It then polls with waitFor
 * until the shown texts, the device-list dialog or the ControllerStandIn state match. Helpers read
 * dialogs through Robolectric shadows and type into the password dialog the way a user would.
 */
package at.obrerix.soundcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.widget.EditText;
import android.widget.ListView;

import at.obrerix.soundcontrol.bluetooth.BluetoothHandler;
import at.obrerix.soundcontrol.data.BluetoothDeviceData;
import at.obrerix.soundcontrol.data.BluetoothDeviceDataHandler;
import at.obrerix.soundcontrol.data.Controller;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ControllerStandIn;

/** Jobs 4, 5, 6 and 17: finding, connecting, failing, disconnecting; the Bluetooth adapter. */
public class ConnectJobTest extends JobTestBase {
    /**
     * B sorts before ADDRESS and C after it, so the device list reads B, ADDRESS, C.
     */
    private static final String B = "00:1A:7D:DA:71:05", C = "00:1A:7D:DA:71:20";
    private MainActivity main;

    @Test
    public void findsAndConnects() {
        main = startMain().get();
        connectItem();
        assertTrue(shows(s(R.string.scanDialogMessage)));
        // With nothing powered on, the list holds only the no-devices text, and a negative pick
        // leaves the dialog open.
        list(-1, s(R.string.no_devices_found));
        store(B, null, "Mine");
        ControllerStandIn a = on(ADDRESS);
        on(B);
        BluetoothHandler.Instance.scanDevicesInBackground(5000);
        // The stored custom name replaces B's advertised name; index 1 is ADDRESS.
        list(1, "Mine\n" + B, "OBRERIXDA7113\n" + ADDRESS);
        // The second call needs the dialog to show again after an empty password.
        password("", "");
        password(PASSWORD, "Car");
        waitFor("connected", 10000, () -> shows(s(R.string.connectionSuccessMessage)) && a.isAuthenticated());
        assertTrue(shows("Disconnect"));
        assertEquals("Car", BluetoothDeviceDataHandler.getData(ADDRESS).getCustomName());
        String version = a.getConfig().version + "." + a.getConfig().release;
        // The app's version string is the ControllerStandIn config's version and release joined by
        // a dot.
        waitFor("config " + version, 3000, () -> Controller.Instance.getControllerConfig().getSoftwareVersionString().equals(version));
    }

    @Test
    public void failedConnects() {
        // The remembered wrong password makes the automatic connect at start-up fail with the
        // wrong-password message.
        rememberController(ADDRESS, "9999");
        store(B, PASSWORD, null);
        store(C, PASSWORD, null);
        ControllerStandIn a = on(ADDRESS);
        on(B).setOfferingService(false);
        ControllerStandIn c = on(C);
        main = startMain().get();
        waitFor("wrong password", 10000, () -> shows(s(R.string.connectionWrongPasswordMessage)));
        click(s(R.string.snackbarSetPassword));
        password(PASSWORD, "");
        waitFor("connected", 10000, () -> shows(s(R.string.connectionSuccessMessage)) && a.isAuthenticated());
        // The first click ends the live connection, and the second opens the scan.
        connectItem();
        connectItem();
        list(-1, "OBRERIXDA7105\n" + B, "OBRERIXDA7113\n" + ADDRESS, "OBRERIXDA7120\n" + C);
        // C is powered off after being listed, so picking it at index 2 runs into the connection
        // timeout.
        c.powerOff();
        list(2, "OBRERIXDA7105\n" + B, "OBRERIXDA7113\n" + ADDRESS, "OBRERIXDA7120\n" + C);
        waitFor("timeout", 15000, () -> shows(s(R.string.connectionTimeoutMessage)));
        connectItem();
        // A fresh scan no longer finds C. Index 0 is B, which offers no service, so the connect
        // fails.
        list(0, "OBRERIXDA7105\n" + B, "OBRERIXDA7113\n" + ADDRESS);
        waitFor("no service", 10000, () -> shows(s(R.string.connectionFailedMessage)));
        assertTrue(shows("Connect"));
    }

    @Test
    public void disconnectsAndReconnects() throws InterruptedException {
        ControllerStandIn a = on(ADDRESS);
        ActivityController<MainActivity> activity = connectedMain(a);
        main = activity.get();
        a.setSendingStatus(false);
        // Once status packets stop, the app drops the connection on its own within five seconds
        // and reconnects when they resume.
        waitFor("watchdog drop", 5000, () -> !a.isConnected());
        a.setSendingStatus(true);
        waitFor("watchdog reconnect", 10000, () -> a.isAuthenticated() && shows("Disconnect"));
        // Stopping the activity drops the link, and bringing it back connects again.
        activity.pause().stop();
        waitFor("background drop", 3000, () -> !a.isConnected());
        activity.restart().start().resume();
        waitFor("foreground reconnect", 10000, () -> a.isAuthenticated() && shows("Disconnect"));
        a.setSendingStatus(false);
        Thread.sleep(3500); // the watchdog's reconnect is posted, and the user disconnects before it runs
        connectItem();
        waitFor("disconnect", 3000, () -> shows(s(R.string.connectionEndedMessage)) && !a.isConnected());
        assertTrue(shows("Connect"));
        // Three more seconds give the posted reconnect time to run; the link must stay down after
        // a manual disconnect.
        run(3000);
        assertFalse(a.isConnected());
    }

    @Test
    public void switchesBluetoothOn() {
        on(ADDRESS);
        grantPermissions();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter off, start-up shows the enable progress until the adapter is on and a
        // background scan finds the one controller.
        shadowOf(adapter).setEnabled(false);
        main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        run(100);
        assertTrue(shows(s(R.string.bluetooth_enable_progress_message)));
        waitFor("background scan", 5000, () -> BluetoothHandler.Instance.getNewlyScannedDevices().length == 1);
        assertFalse(shows(s(R.string.bluetooth_enable_progress_message)));
        adapter.disable();
        run(1000);
        // With the adapter off again, the connect item enables it before scanning.
        connectItem();
        assertTrue(shows(s(R.string.bluetooth_enable_progress_message)));
        waitFor("scan", 3000, () -> shows(s(R.string.scanDialogMessage)));
        list(-1, "OBRERIXDA7113\n" + ADDRESS);
    }

    private static ControllerStandIn on(String address) {
        return ControllerStandIn.powerOn(address, "OBRERIX", PASSWORD, ControllerStandIn.TYPE_MOTORCYCLE);
    }

    /** Stores what the password dialog or the settings store for a device. */
    private static void store(String address, String password, String name) {
        BluetoothDeviceData data = BluetoothDeviceDataHandler.getData(address);
        data.setControllerPassword(password);
        data.setCustomName(name);
        BluetoothDeviceDataHandler.addData(data);
        BluetoothDeviceDataHandler.storeData();
    }

    private String s(int id) {
        return main.getString(id);
    }

    private void connectItem() {
        shadowOf(main).clickMenuItem(R.id.action_connect_setting);
        run(200);
    }

    /** Waits for the device list with these entries and picks one (none if negative). */
    private static void list(int pick, String... entries) {
        // Polls until the latest dialog lists exactly these entries in this order.
        waitFor("list " + Arrays.toString(entries), 10000, () -> items(ShadowDialog.getLatestDialog()).equals(Arrays.asList(entries)));
        if (pick >= 0) {
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(pick);
            run(200);
        }
    }

    private static List<String> items(Dialog d) {
        List<String> items = new ArrayList<>();
        // A null dialog, a non-alert dialog or one not showing gives an empty list, so waitFor
        // keeps polling.
        ListView l = d instanceof AlertDialog && d.isShowing() ? ((AlertDialog) d).getListView() : null;
        for (int i = 0; l != null && i < l.getAdapter().getCount(); i++) {
            items.add(String.valueOf(l.getAdapter().getItem(i)));
        }
        return items;
    }

    private static void password(String password, String name) {
        // Waits for an alert dialog with a password field, since the latest alert dialog may still
        // be the device list.
        waitFor("password dialog", 3000, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.password) != null;
        });
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.password)).setText(password);
        ((EditText) d.findViewById(R.id.name)).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(200);
    }

    /** True if a view showing in the main window or an open dialog has this text. */
    private boolean shows(String text) {
        // Searches the activity window first, then every dialog still showing.
        return find(main.getWindow().getDecorView(), text) != null
                || ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && find(d.getWindow().getDecorView(), text) != null);
    }

    private void click(String text) {
        find(main.getWindow().getDecorView(), text).performClick();
        run(200);
    }
}
