package at.obrerix.soundcontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.obrerix.soundcontrol.bluetooth.BluetoothHandler;
import at.obrerix.soundcontrol.bluetooth.ObrerixBluetoothManager;
import at.obrerix.soundcontrol.data.AppPreferences;
import at.obrerix.soundcontrol.data.BluetoothDeviceData;
import at.obrerix.soundcontrol.data.BluetoothDeviceDataHandler;
import at.obrerix.soundcontrol.data.Controller;
import at.obrerix.soundcontrol.data.MyLifecycleHandler;
import at.obrerix.soundcontrol.data.ObrerixUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import standin.ControllerStandIn;
import standin.StartApp;

/**
 * The app's start-up as a phone runs it, with the controller stand-in on the other side of
 * Bluetooth. The app's singletons live across tests, so each test starts them afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    protected static final String ADDRESS = "00:1A:7D:DA:71:13";
    protected static final String PASSWORD = "1234";

    @Before
    public void freshApp() {
        BluetoothHandler.Instance = new ObrerixBluetoothManager();
        BluetoothDeviceDataHandler.Reload();
        ReflectionHelpers.setField(Controller.Instance, "listeners", new ArrayList<>());
        ReflectionHelpers.setStaticField(MyLifecycleHandler.class, "startedActivities", 0);
        ObrerixUtils.DoDisconnect = false;
        ObrerixUtils.DidAutoDisconnect = false;
        ObrerixUtils.DidManualDisconnect = false;
    }

    @After
    public void powerOff() {
        BluetoothHandler.Instance.disableImmediateConnect();
        BluetoothHandler.Instance.disconnectDevice();
        ControllerStandIn.powerOffAll();
    }

    protected static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Lets the main looper and the app's real-time threads run for a while. */
    protected static void run(long millis) {
        StartApp.run(millis);
    }

    protected static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            run(40);
        }
    }

    /** The shown text view under v with exactly this text, or null. */
    protected static View find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(String.valueOf(((TextView) v).getText()))) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The main screen with its window focused, as the video screen hands over to it. */
    protected static ActivityController<MainActivity> startMain() {
        grantPermissions();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        run(100);
        return main;
    }

    /** Stores the controller's password as a former connection did. */
    protected static void rememberController(String address, String password) {
        BluetoothDeviceData data = BluetoothDeviceDataHandler.getData(address);
        data.setControllerPassword(password);
        BluetoothDeviceDataHandler.addData(data);
        BluetoothDeviceDataHandler.storeData();
        AppPreferences.putString("k_LCDM", address);
    }

    /** The main screen connected to a powered-on stand-in through the app's automatic connect. */
    protected static ActivityController<MainActivity> connectedMain(ControllerStandIn controller) {
        rememberController(controller.getAddress(), PASSWORD);
        ActivityController<MainActivity> main = startMain();
        waitFor("connected", 10000, () -> controller.isAuthenticated() && BluetoothHandler.Instance.isConnected()
                && Controller.Instance.getCurrentRPMs() > 0);
        return main;
    }
}
