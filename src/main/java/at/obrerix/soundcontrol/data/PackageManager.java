/*
 * Packs controller state and configuration into fixed-size byte packages, and unpacks received
 * packages back into Controller and ControllerConfig objects. Each nested package class names its
 * fields as inclusive BitRange spans. setBits ORs values into a zeroed buffer, and getInt and
 * getBoolean read them back; both cut ranges into byte-aligned pieces with BitRange.split. Inside
 * the buffer, bit 0 is the lowest bit of byte 0, and reverseByteArray then puts the most
 * significant byte first. The decoders reverse the received array in place before reading, and
 * call the change callbacks only once every field is set.
 */
package at.obrerix.soundcontrol.data;

import at.obrerix.soundcontrol.SoundControlLog;

import java.util.Arrays;

public class PackageManager {
    /** data holder: LITTLE_ENDIAN
     *  key value:   BIG_ENDIAN
     *
     *
     */

    private static void setBits(byte[] dstBuffer, boolean value, BitRange bitRange) {
        // setBits only ORs bits in, so a false value leaves whatever bit is already there; the
        // buffer must start zeroed for false to come out as 0.
        if (!value) // do nothing if we would write a 0 anyways
            return;

        int position = bitRange.start / 8;
        dstBuffer[position] |= ((value ? 1 : 0) << (bitRange.start % 8));
    }

    /**
     * Writes the low getLength() bits of value into the range, lowest piece first, and drops any
     * higher bits of value. Example: 0x1234 into 15..0 is split into 0..7 and 8..15, which puts
     * 0x34 in byte 0 and 0x12 in byte 1. Like the boolean form it only ORs, so it relies on the
     * target bits being zero.
     */
    private static void setBits(byte[] dstBuffer, int value, BitRange bitRange) {
        BitRange splitBits[] = bitRange.split();
        for (BitRange bits : splitBits) {
            // Take this piece's share of the bits, then shift them off value so the next, higher
            // piece gets the bits that follow.
            int srcBuffer = getLowestBits(value, bits.getLength());
            value >>>= bits.getLength();

            int position = bits.start / 8;
            // No piece crosses a byte boundary, so shifting by the offset inside the byte keeps
            // srcBuffer within the one target byte.
            dstBuffer[position] |= (srcBuffer << (bits.start % 8));
        }
    }

    /**
     * Reads only the single bit at bitRange.start; a wider range is not checked.
     */
    private static boolean getBoolean(byte[] src, BitRange bitRange) {
        int position = bitRange.start / 8;
        int bitPosition = bitRange.start % 8;

        return ((src[position] >> bitPosition) & 0x01) == 1;
    }

    /**
     * Rebuilds the number by walking the pieces from the most significant down, shifting the
     * result left by each piece's width before adding its bits. Example: reading 15..0 from bytes
     * {0x34, 0x12} first takes 0x12, shifts it by 8, then ORs in 0x34 to give 0x1234.
     */
    private static int getInt(byte[] src, BitRange bitRange) {
        int buffer = 0; // result buffer

        BitRange splitBits[] = bitRange.split();
        // from left to the right (the left will end up on the right side in the result buffer)
        for (int i = splitBits.length - 1; i >= 0; i--) {
            BitRange bits = splitBits[i];

            int position = bits.start / 8;
            int bitPosition = bits.start % 8;

            // first move the number to the already occupied buffer, then get the needed bits
            buffer = buffer << bits.getLength();
            // src[position] is sign-extended to int, but getLowestBits masks it to the piece
            // width. So 0xA5 at index 1, read as 11..8, yields 5 and not a negative number.
            buffer |= getLowestBits(src[position], bits.getLength(), bitPosition);
        }

        return buffer;
    }

    /**
     * Compares the unsigned low 8 bits of each byte with those of value, so a value of 255 matches
     * bytes stored as -1, as in the disconnect request. An empty array returns true.
     */
    public static boolean arrayOnlyContains(byte[] bytes, int value) {
        for (byte aByte : bytes) {
            if ((aByte & 0xFF) != (value &0xFF))
                return false;
        }

        return true;
    }

    private static int getLowestBits(int value, int noOfBits) {
        return getLowestBits(value, noOfBits, 0);
    }

    /**
     * Shifts value right by offset, then clears everything above noOfBits by shifting left and
     * then logically right by 32 - noOfBits. Example: 0xB6 with 3 bits at offset 4 gives 0xB,
     * whose low 3 bits are 3. The callers pass lengths from BitRange, which are always at least 1.
     */
    private static int getLowestBits(int value, int noOfBits, int offset) {
        int deletedBits = 32 - noOfBits;
        return value >>> offset << deletedBits >>> deletedBits;
    }

    /**
     * Reverses the array in place; for odd lengths the middle byte stays put, and a one-byte array
     * is unchanged.
     */
    public static void reverseByteArray(byte[] bytes) {
        if (bytes == null)
            return;

        for (int i = 0; i < bytes.length/2; i++) {
            byte temp = bytes[i];
            bytes[i] = bytes[bytes.length - i - 1];
            bytes[bytes.length - i - 1] = temp;
        }
    }

    /**
     * An inclusive bit span, counted from the lowest bit of byte 0 of the little-endian buffer.
     */
    private static class BitRange {
        public int start, end;

        /**
         * A single-bit range, with start and end equal.
         */
        public BitRange(int single) {
            this(single, single);
        }

        /**
         * The arguments may come in either order; new BitRange(30, 28) equals new BitRange(28,
         * 30).
         */
        public BitRange(int a, int b) {
            start = Math.min(a, b);
            end = Math.max(a, b);
        }

        public int getLength() {
            return end - start + 1;
        }

        /**
         * Cuts the range at multiples of 8 so that each piece lies inside one byte, and returns
         * the pieces lowest first. Example: 15..0 gives 0..7 and 8..15, while 19..16 stays one
         * piece. The array size is the length rounded up to whole bytes.
         */
        public BitRange[] split() {
            int length = getLength() / 8;
            if (getLength() % 8 > 0)
                length++;

            BitRange[] splits = new BitRange[length];

            int position = start;
            for (int i = 0; position <= end; i++) {
                // Ends the piece at the last bit of the current byte, or at the range end if that
                // comes sooner. For position 8 and end 15 this is 8 + 8 - 1 = 15.
                int newEnd = Math.min(end, position + (8 - position % 8) - 1);
                splits[i] = new BitRange(position, newEnd);

                position = newEnd + 1;
            }

            return splits;
        }
    }

    /**
     * Builds the 8-byte answer from the received bytes and a password string, and also builds the
     * fixed 8-byte request packages.
     */
    public static class KeyPackage {
        private static int PACKAGE_SIZE_BYTES = 8;

        private byte[] input;
        private String password;

        public KeyPackage(byte[] incomingData, String password) {
            // Keeps its own copy, so later changes to the caller's array do not alter the hash
            // input.
            input = Arrays.copyOf(incomingData, incomingData.length);
            this.password = password;
        }

        /**
         * Puts the low 8 bits of each argument into its own byte, magic0 in byte 0 through magic7
         * in byte 7; no byte reversal follows, unlike in the other packages.
         */
        public static byte[] createRequest(int magic0, int magic1, int magic2, int magic3, int magic4, int magic5, int magic6, int magic7) {
            byte[] output = new byte[PACKAGE_SIZE_BYTES];

            PackageManager.setBits(output, magic0, new BitRange(0, 7));
            PackageManager.setBits(output, magic1, new BitRange(8, 15));
            PackageManager.setBits(output, magic2, new BitRange(16, 23));
            PackageManager.setBits(output, magic3, new BitRange(24, 31));
            PackageManager.setBits(output, magic4, new BitRange(32, 39));
            PackageManager.setBits(output, magic5, new BitRange(40, 47));
            PackageManager.setBits(output, magic6, new BitRange(48, 55));
            PackageManager.setBits(output, magic7, new BitRange(56, 63));
            return output;
        }

        /**
         * Every byte is 0xFF, a pattern that arrayOnlyContains(bytes, 255) recognises.
         */
        public static byte[] createDisconnectRequest() {
            byte[] output = new byte[PACKAGE_SIZE_BYTES];

            Arrays.fill(output, (byte) 255);
            return output;
        }

        public static byte[] createRequest() {
            return new byte[PACKAGE_SIZE_BYTES];
        }

        /**
         * Appends the password bytes to the stored input and hashes the result into 8 bytes with
         * Pearson64Bit.
         */
        public byte[] create() {
            byte[] salt = PearsonHash.convertInput(password);
            // convertInput returns null for a null or empty password, and a one-byte fallback salt
            // is then used in its place.
            if (salt == null) {
                SoundControlLog.e("ObrerixPearson", "Password null");
                salt = new byte[]{15};
            }

            return PearsonHash.Pearson64Bit(PearsonHash.combineArrays(input, salt));
        }
    }

    /**
     * Packs one byte: bit 7 holds the controller mode, bits 6 to 4 the selected quick button and
     * bits 3 to 0 the manual flap position. Each value keeps only as many low bits as its field
     * has.
     */
    public static class FlapPackage {
        private static int PACKAGE_SIZE_BYTES = 1;

        private static BitRange CONTROLLER_MODE = new BitRange(7);
        private static BitRange SELECTED_QUICK_BUTTON = new BitRange(6, 4);
        private static BitRange MANUAL_FLAP_POSITION = new BitRange(3, 0);

        private Controller controller;

        public FlapPackage(Controller controller) {
            this.controller = controller;
        }

        /**
         * A zero fill skips Arrays.fill, because a new array is already zeroed; any other value
         * fills every byte.
         */
        public byte[] createEmpty(byte fillValue) {
            byte[] output = new byte[PACKAGE_SIZE_BYTES];
            if (fillValue == 0)
                return output; // already filled with 0's

            Arrays.fill(output, fillValue);
            return output;
        }

        public byte[] create() {
            byte[] dataPackage = new byte[PACKAGE_SIZE_BYTES];

            PackageManager.setBits(dataPackage, controller.getControllerMode(), CONTROLLER_MODE);
            PackageManager.setBits(dataPackage, controller.getSelectedQuickButton(), SELECTED_QUICK_BUTTON);
            PackageManager.setBits(dataPackage, controller.getSliderFlapSetting(), MANUAL_FLAP_POSITION);

            // Reversing a one-byte array changes nothing, so the output equals the packed byte.
            PackageManager.reverseByteArray(dataPackage);
            return dataPackage;
        }
    }

    /**
     * Four-byte status that create encodes and setControllerValues decodes with the same bit
     * layout; bit 31 is never written or read.
     */
    public static class StatusPackage {
        private static int PACKAGE_SIZE_BYTES = 4;

        // decoding/encoding variables
        private static BitRange SELECTED_QUICK_BUTTON = new BitRange(30, 28);
        private static BitRange MANUAL_FLAP_POSITION = new BitRange(27, 24);
        private static BitRange OBD_CAPABLE = new BitRange(23);
        private static BitRange OBD_ONLINE = new BitRange(22);
        private static BitRange CONTROLLER_TYPE = new BitRange(21);
        private static BitRange CONTROLLER_MODE = new BitRange(20);
        private static BitRange CURRENT_FLAP_POSITION = new BitRange(19, 16);
        private static BitRange CURRENT_RPM_VALUE = new BitRange(15, 0);

        private Controller controller;

        public StatusPackage(Controller controller) {
            this.controller = controller;
        }

        public byte[] create() {
            byte[] dataPackage = new byte[PACKAGE_SIZE_BYTES];

            PackageManager.setBits(dataPackage, controller.getSelectedQuickButton(), SELECTED_QUICK_BUTTON);
            PackageManager.setBits(dataPackage, controller.getSliderFlapSetting(), MANUAL_FLAP_POSITION);

            PackageManager.setBits(dataPackage, controller.isOBDCapable(), OBD_CAPABLE);
            PackageManager.setBits(dataPackage, controller.isOBDOnline(), OBD_ONLINE);
            PackageManager.setBits(dataPackage, controller.getControllerType(), CONTROLLER_TYPE);
            PackageManager.setBits(dataPackage, controller.getControllerMode(), CONTROLLER_MODE);
            PackageManager.setBits(dataPackage,  controller.getCurrentFlapPosition(), CURRENT_FLAP_POSITION);
            // The RPM is sent multiplied by 4 in 16 bits, so only the low 16 bits of RPM*4
            // survive; 1000 RPM is sent as 4000.
            PackageManager.setBits(dataPackage,  controller.getCurrentRPMs() * 4, CURRENT_RPM_VALUE);

            // Puts the byte holding bits 31..24 first.
            PackageManager.reverseByteArray(dataPackage);
            return dataPackage;
        }

        /**
         * Reverses incomingBytes in place, so the caller's array is left in buffer order after
         * this call.
         */
        public void setControllerValues(byte[] incomingBytes) {
            PackageManager.reverseByteArray(incomingBytes);

            controller.setSelectedQuickButton(PackageManager.getInt(incomingBytes, SELECTED_QUICK_BUTTON));
            controller.setSliderFlapSetting(PackageManager.getInt(incomingBytes, MANUAL_FLAP_POSITION));
            controller.setOBDCapable(PackageManager.getBoolean(incomingBytes, OBD_CAPABLE));
            controller.setOBDOnline(PackageManager.getBoolean(incomingBytes, OBD_ONLINE));
            controller.setControllerType(PackageManager.getInt(incomingBytes, CONTROLLER_TYPE));
            controller.setControllerMode(PackageManager.getInt(incomingBytes, CONTROLLER_MODE));
            controller.setCurrentFlapPosition(PackageManager.getInt(incomingBytes, CURRENT_FLAP_POSITION));
            // Integer division undoes the ×4 scaling and drops any remainder: a raw 4003 becomes
            // 1000.
            controller.setCurrentRPMs(PackageManager.getInt(incomingBytes, CURRENT_RPM_VALUE) / 4);

            // Runs only after every field is set, so listeners see a complete status.
            controller.onStatusChange();
        }
    }

    /**
     * Config is sent as 10 bytes (bits 0..79) and received as 12 bytes, the extra two carrying the
     * software version in bits 95..80; bits 61 to 63 are not used either way.
     */
    public static class ConfigPackage {
        private static int PACKAGE_SIZE_BYTES_IN = 12;   // Size for incoming packages
        private static int PACKAGE_SIZE_BYTES_OUT = 10;  // Size for outgoing packages

        // decoding/encoding variables
        private static BitRange CONTROLLER_SOFTWARE_VERSION = new BitRange(95, 80);
        /**
         * As with the RPM in StatusPackage, the max RPM is stored multiplied by 4 in 16 bits.
         */
        private static BitRange CONTROLLER_MAX_RPM = new BitRange(79, 64);
        private static BitRange KEEP_SELECTED_MODE_ON_BOOT = new BitRange(60);
        private static BitRange FLAP_SETTING_TWO_INFINITY = new BitRange(59, 56);
        private static BitRange FLAP_SETTING_ONE_TWO = new BitRange(55, 52);
        private static BitRange FLAP_SETTING_ZERO_ONE = new BitRange(51, 48);
        private static BitRange INTERVAL_BOUNDARY_UPPER = new BitRange(47, 32);
        private static BitRange INTERVAL_BOUNDARY_LOWER = new BitRange(31, 16);
        private static BitRange QUICK_SETTING_4 = new BitRange(15, 12);
        private static BitRange QUICK_SETTING_3 = new BitRange(11, 8);
        private static BitRange QUICK_SETTING_2 = new BitRange(7, 4);
        private static BitRange QUICK_SETTING_1 = new BitRange(3, 0);

        private ControllerConfig controllerConfig;

        public ConfigPackage(ControllerConfig controllerConfig) {
            this.controllerConfig = controllerConfig;
        }

        public byte[] create() {
            // Starts from a zeroed 10-byte buffer, which the OR-based setBits relies on; the
            // software version is not written, since the outgoing buffer ends at bit 79.
            byte[] dataPackage = createEmpty();

            PackageManager.setBits(dataPackage, controllerConfig.getMaxRPM() * 4, CONTROLLER_MAX_RPM);
            PackageManager.setBits(dataPackage, controllerConfig.isKeepSelectedModeOnBoot(), KEEP_SELECTED_MODE_ON_BOOT);
            PackageManager.setBits(dataPackage, controllerConfig.getFlapSettingTwoToInfinite(), FLAP_SETTING_TWO_INFINITY);
            PackageManager.setBits(dataPackage, controllerConfig.getFlapSettingOneToTwo(), FLAP_SETTING_ONE_TWO);
            PackageManager.setBits(dataPackage, controllerConfig.getFlapSettingZeroToOne(), FLAP_SETTING_ZERO_ONE);
            PackageManager.setBits(dataPackage, controllerConfig.getIntervalBoundaryUpper(), INTERVAL_BOUNDARY_UPPER);
            PackageManager.setBits(dataPackage, controllerConfig.getIntervalBoundaryLower(), INTERVAL_BOUNDARY_LOWER);
            PackageManager.setBits(dataPackage, controllerConfig.getQuickSetting1(), QUICK_SETTING_1);
            PackageManager.setBits(dataPackage, controllerConfig.getQuickSetting2(), QUICK_SETTING_2);
            PackageManager.setBits(dataPackage, controllerConfig.getQuickSetting3(), QUICK_SETTING_3);
            PackageManager.setBits(dataPackage, controllerConfig.getQuickSetting4(), QUICK_SETTING_4);

            PackageManager.reverseByteArray(dataPackage);
            return dataPackage;
        }

        public byte[] createEmpty() {
            return createEmpty((byte) 0);
        }

        public byte[] createEmpty(byte fillValue) {
            byte[] output = new byte[PACKAGE_SIZE_BYTES_OUT];
            if (fillValue == 0)
                return output; // already filled with 0's

            Arrays.fill(output, fillValue);
            return output;
        }

        public void setControllerValues(byte[] incomingBytes) {
            // Any other length is ignored silently, leaving both the config and the array
            // unchanged.
            if (incomingBytes.length != PACKAGE_SIZE_BYTES_IN)
                return;

            // The in-place reversal changes the caller's array, turning the most-significant-first
            // order back into the buffer order that the BitRanges expect.
            PackageManager.reverseByteArray(incomingBytes);

            controllerConfig.setSoftwareVersion(PackageManager.getInt(incomingBytes, CONTROLLER_SOFTWARE_VERSION));
            // Integer division undoes the ×4 scaling and drops any remainder.
            controllerConfig.setMaxRPM(PackageManager.getInt(incomingBytes, CONTROLLER_MAX_RPM) / 4);
            controllerConfig.setKeepSelectedModeOnBoot(PackageManager.getBoolean(incomingBytes, KEEP_SELECTED_MODE_ON_BOOT));
            controllerConfig.setFlapSettingTwoToInfinite(PackageManager.getInt(incomingBytes, FLAP_SETTING_TWO_INFINITY));
            controllerConfig.setFlapSettingOneToTwo(PackageManager.getInt(incomingBytes, FLAP_SETTING_ONE_TWO));
            controllerConfig.setFlapSettingZeroToOne(PackageManager.getInt(incomingBytes, FLAP_SETTING_ZERO_ONE));
            controllerConfig.setIntervalBoundaryUpper(PackageManager.getInt(incomingBytes, INTERVAL_BOUNDARY_UPPER));
            controllerConfig.setIntervalBoundaryLower(PackageManager.getInt(incomingBytes, INTERVAL_BOUNDARY_LOWER));
            controllerConfig.setQuickSetting1(PackageManager.getInt(incomingBytes, QUICK_SETTING_1));
            controllerConfig.setQuickSetting2(PackageManager.getInt(incomingBytes, QUICK_SETTING_2));
            controllerConfig.setQuickSetting3(PackageManager.getInt(incomingBytes, QUICK_SETTING_3));
            controllerConfig.setQuickSetting4(PackageManager.getInt(incomingBytes, QUICK_SETTING_4));

            // Notifies once, after all fields are set.
            controllerConfig.getController().onConfigChange();

            controllerConfig.log("");
        }
    }
}
