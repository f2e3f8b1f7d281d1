// Stand-in for the Bluetooth LE flap controller device, for running the app under Robolectric:
// the radio link between one app BluetoothGatt and the stand-in controller. It sits between
// ShadowBluetoothGatt and the app's callback, shows the device what the app wrote, and hands the
// results back to the app later on the radio thread (the shadow would call back at once, on the
// app's own thread, before e.g. discoverServices() has even returned).
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class GattLink extends BluetoothGattCallback {
    static final UUID GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");

    final ControllerStandIn controller;
    final BluetoothGatt gatt;
    final ShadowBluetoothGatt shadow;
    final BluetoothGattCallback app;
    final BluetoothGattService service;
    /** Characteristics whose notifications the app switched on. */
    final Set<UUID> notifying = ConcurrentHashMap.newKeySet();

    volatile boolean up;
    /** Status the app sees when the device ends the link. */
    volatile int dropStatus = BluetoothGatt.GATT_SUCCESS;
    // Session state, used on the radio thread.
    volatile boolean authenticated;
    byte[] expectedAnswer;

    GattLink(ControllerStandIn controller, BluetoothGatt gatt) {
        this.controller = controller;
        this.gatt = gatt;
        this.shadow = Shadow.extract(gatt);
        this.app = shadow.getGattCallback();
        this.service = buildService();
        shadow.setGattCallback(this);
        // A device without the controller service offers only the Generic Access service.
        shadow.addDiscoverableService(controller.isOfferingService() ? service : new BluetoothGattService(
                GENERIC_ACCESS, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        for (UUID uuid : new UUID[] {ControllerStandIn.STATUS, ControllerStandIn.CONFIG, ControllerStandIn.KEY}) {
            shadow.allowCharacteristicNotification(service.getCharacteristic(uuid));
        }
    }

    /** The controller's GATT service: flap (write); status, config and key (write, notify). */
    private static BluetoothGattService buildService() {
        BluetoothGattService service = new BluetoothGattService(ControllerStandIn.SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(ControllerStandIn.FLAP,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        for (UUID uuid : new UUID[] {ControllerStandIn.STATUS, ControllerStandIn.CONFIG, ControllerStandIn.KEY}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(ControllerStandIn.CLIENT_CONFIGURATION,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    boolean isLive() {
        return up && !shadow.isClosed() && shadow.isConnected();
    }

    /** Runs on the radio thread after the radio's latency; a closed gatt gets no callbacks. */
    private void later(Runnable toApp) {
        controller.onRadio(ControllerStandIn.LATENCY_MS, () -> {
            if (!shadow.isClosed()) {
                toApp.run();
            }
        });
    }

    // Callbacks from ShadowBluetoothGatt, on whatever thread the app called the gatt.
    // Only those the app relies on are relayed.

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            up = false;
        }
        int reported = status == BluetoothGatt.GATT_SUCCESS ? dropStatus : status;
        later(() -> app.onConnectionStateChange(g, reported, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        later(() -> app.onServicesDiscovered(g, status));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        byte[] value = copy(descriptor.getValue());
        UUID characteristic = descriptor.getCharacteristic().getUuid();
        UUID uuid = descriptor.getUuid();
        later(() -> {
            controller.onDescriptorWritten(this, characteristic, uuid, value);
            app.onDescriptorWrite(g, descriptor, status);
        });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = copy(characteristic.getValue());
        UUID uuid = characteristic.getUuid();
        later(() -> {
            app.onCharacteristicWrite(g, characteristic, status);
            controller.onWritten(this, uuid, value);
        });
    }

    private static byte[] copy(byte[] value) {
        return value == null ? new byte[0] : value.clone();
    }
}
