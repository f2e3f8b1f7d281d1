/*
 * Collects the UUIDs the app matches against the controller's Bluetooth LE GATT service, its
 * characteristics and one descriptor.
 */
package at.obrerix.soundcontrol.bluetooth;

import java.util.UUID;

public class BluetoothUtils {

    /**
     * The controller's GATT service and its characteristics.
     */
    public static class Service {
        /**
         * The service and characteristic UUIDs differ only in their final digits, so a typo there
         * addresses a different characteristic.
         */
        public final static UUID UUID_SERVICE = UUID.fromString("AB235374-743F-4D6D-BBB6-2EFE03040001");
        public final static UUID UUID_FLAP_CHARACTERISTIC = UUID.fromString("AB235374-743F-4D6D-BBB6-2EFE03040004");
        public final static UUID UUID_STATUS_CHARACTERISTIC = UUID.fromString("AB235374-743F-4D6D-BBB6-2EFE03040005");
        public final static UUID UUID_CONFIG_CHARACTERISTIC = UUID.fromString("AB235374-743F-4D6D-BBB6-2EFE03040006");
        public final static UUID UUID_KEY_CHARACTERISTIC = UUID.fromString("AB235374-743F-4D6D-BBB6-2EFE03040007");
        /**
         * Outside that family; its name ties it to the client configuration of a characteristic.
         */
        public final static UUID UUID_CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

        // Filter in the LE scan, so only controllers are found
        public static UUID[] serviceFilter = new UUID[]{UUID_SERVICE};
    }
}
