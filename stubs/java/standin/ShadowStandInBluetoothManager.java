// Stand-in for the Bluetooth LE flap controller device, for running the app under Robolectric:
// BluetoothManager's view of GATT links. A stand-in with a live link counts as a connected GATT
// device (getConnectionState(device, GATT), getConnectedDevices(GATT)); after a disconnect or
// close it no longer does. ShadowBluetoothManager alone only knows devices added by hand.
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.util.ArrayList;
import java.util.List;

@Implements(BluetoothManager.class)
public class ShadowStandInBluetoothManager extends ShadowBluetoothManager {

    @Implementation
    @Override
    protected List<BluetoothDevice> getDevicesMatchingConnectionStates(int profile, int[] states) {
        List<BluetoothDevice> devices = new ArrayList<>(super.getDevicesMatchingConnectionStates(profile, states));
        if (profile != BluetoothProfile.GATT || states == null) {
            return devices;
        }
        for (int state : states) {
            if (state != BluetoothProfile.STATE_CONNECTED) {
                continue;
            }
            for (ControllerStandIn controller : ControllerStandIn.poweredOn()) {
                if (controller.isConnected() && !devices.contains(controller.getDevice())) {
                    devices.add(controller.getDevice());
                }
            }
        }
        return devices;
    }
}
