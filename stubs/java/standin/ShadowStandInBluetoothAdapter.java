// Stand-in for the Bluetooth LE flap controller device, for running the app under Robolectric:
// the phone's adapter as the stand-ins need it. It remembers each LE scan with its service filter
// (so powered-on stand-ins can answer it) and, when Bluetooth is switched on or off, goes through
// the TURNING_ON/ON (TURNING_OFF/OFF) states with their ACTION_STATE_CHANGED broadcasts.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@Implements(BluetoothAdapter.class)
public class ShadowStandInBluetoothAdapter extends ShadowBluetoothAdapter {
    /** Time the adapter takes to switch on or off (main looper time). */
    static final long SWITCH_MS = 500;

    private final Map<BluetoothAdapter.LeScanCallback, UUID[]> leScans = new ConcurrentHashMap<>();

    static ShadowStandInBluetoothAdapter of(BluetoothAdapter adapter) {
        Object shadow = Shadow.extract(adapter);
        if (!(shadow instanceof ShadowStandInBluetoothAdapter)) {
            throw new IllegalStateException("standin.ShadowStandInBluetoothAdapter is not registered"
                    + " (robolectric.properties: shadows=standin.ShadowStandInBluetoothAdapter,"
                    + "standin.ShadowStandInBluetoothManager)");
        }
        return (ShadowStandInBluetoothAdapter) shadow;
    }

    /** The running LE scans and their service filters (empty: no filter). */
    Map<BluetoothAdapter.LeScanCallback, UUID[]> activeLeScans() {
        return leScans;
    }

    @Implementation
    @Override
    protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
        if (!super.startLeScan(serviceUuids, callback)) {
            return false;
        }
        leScans.put(callback, serviceUuids == null ? new UUID[0] : serviceUuids.clone());
        return true;
    }

    @Implementation
    @Override
    protected void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
        super.stopLeScan(callback);
        if (callback != null) {
            leScans.remove(callback);
        }
    }

    @Implementation
    @Override
    protected boolean enable() {
        switchTo(BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON);
        return true;
    }

    @Implementation
    @Override
    protected boolean disable() {
        switchTo(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF);
        return true;
    }

    /** Test set-up: sets the state at once, without broadcasts. */
    @Override
    public void setEnabled(boolean enabled) {
        setState(enabled ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
    }

    private void switchTo(int transition, int target) {
        int previous = getState() == 0 ? BluetoothAdapter.STATE_OFF : getState();
        if (previous == transition || previous == target) {
            return;
        }
        setState(transition);
        announce(transition, previous);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (getState() == transition) {
                setState(target);
                announce(target, transition);
            }
        }, SWITCH_MS);
    }

    private static void announce(int state, int previous) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        intent.putExtra(BluetoothAdapter.EXTRA_STATE, state);
        intent.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
