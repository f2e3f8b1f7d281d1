/*
 * Hashes byte arrays one byte per pass through a Pearson table lookup. Pearson64Bit runs eight
 * passes, changing the first input byte between them, to build an 8-byte digest. convertInput and
 * combineArrays build that input from a password and other bytes, as KeyPackage does.
 */
package at.obrerix.soundcontrol.data;

public class PearsonHash {

    // A permutation of 0..255
    private static char[] TABLE = {
            251, 175, 119, 215, 81, 14, 79, 191, 103, 49, 181, 143, 186, 157, 0, 232,
            31, 32, 55, 60, 152, 58, 17, 237, 174, 70, 160, 144, 220, 90, 57, 223,
            59, 3, 18, 140, 111, 166, 203, 196, 134, 243, 124, 95, 222, 179, 197, 65,
            180, 48, 36, 15, 107, 46, 233, 130, 165, 30, 123, 161, 209, 23, 97, 16,
            40, 91, 219, 61, 100, 10, 210, 109, 250, 127, 22, 138, 29, 108, 244, 67,
            207, 9, 178, 204, 74, 98, 126, 249, 167, 116, 34, 77, 193, 200, 121, 5,
            20, 113, 71, 35, 128, 13, 182, 94, 25, 226, 227, 199, 75, 27, 41, 245,
            230, 224, 43, 225, 177, 26, 155, 150, 212, 142, 218, 115, 241, 73, 88, 105,
            39, 114, 62, 255, 192, 201, 145, 214, 168, 158, 221, 148, 154, 122, 12, 84,
            82, 163, 44, 139, 228, 236, 205, 242, 217, 11, 187, 146, 159, 64, 86, 239,
            195, 42, 106, 198, 118, 112, 184, 172, 87, 2, 173, 117, 176, 229, 247, 253,
            137, 185, 99, 164, 102, 147, 45, 66, 231, 52, 141, 211, 194, 206, 246, 238,
            56, 110, 78, 248, 63, 240, 189, 93, 92, 51, 53, 183, 19, 171, 72, 50,
            33, 104, 101, 69, 8, 252, 83, 120, 76, 135, 85, 54, 202, 125, 188, 213,
            96, 235, 136, 208, 162, 129, 190, 132, 156, 38, 47, 1, 7, 254, 24, 4,
            216, 131, 89, 21, 28, 133, 37, 153, 149, 80, 170, 68, 6, 169, 234, 151
    };

    /**
     * Each byte is XORed into the running hash and the result indexes the table; both values stay
     * within 0..255, so the index is always in range. Empty input returns 0.
     */
    public static char Pearson8Bit(byte[] data) {
        char h = 0x00;
        for (byte aData : data) {
            h = TABLE[h ^ ((aData) & 0xFF)];
        }
        return h;
    }

    /**
     * Byte i of the result is the 8-bit hash of the input after its first byte has been stepped i
     * times (incremented, then reduced with % 255).
     */
    public static byte[] Pearson64Bit(byte[] data) {
        byte[] result = new byte[8];
        // The first byte is counted up below, on a copy so the caller's data stays as it was.
        data = data.clone();

        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Pearson8Bit(data);

            data[0]++;
            data[0] %= 255;
        }

        return result;
    }

    /**
     * Keeps only the low 8 bits of each char, so characters above 255 lose their high bits; null
     * or empty input returns null.
     */
    public static byte[] convertInput(String input) {
        if (input == null || input.isEmpty())
            return null;

        byte[] convertedInput = new byte[input.length()];
        for (int i = 0; i < input.length(); i++)
            convertedInput[i] = (byte) input.charAt(i);

        return convertedInput;
    }

    /**
     * Returns a new array holding a's bytes followed by b's; a null argument gives null.
     */
    public static byte[] combineArrays(byte[] a, byte[] b) {
        if (a == null || b == null)
            return null;

        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
