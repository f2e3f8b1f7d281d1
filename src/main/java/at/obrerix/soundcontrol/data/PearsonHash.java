package at.obrerix.soundcontrol.data;

public class PearsonHash {

    private static char[] TABLE = {};

    public static char Pearson8Bit(byte[] data) {
        char h = 0x00;
        for (byte aData : data) {
            h = TABLE[h ^ ((aData) & 0xFF)];
        }
        return h;
    }

    public static byte[] Pearson64Bit(byte[] data) {
        byte[] result = new byte[8];

        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Pearson8Bit(data);

            data[0]++;
            data[0] %= 255;
        }

        return result;
    }

    public static byte[] convertInput(String input) {
        if (input == null || input.isEmpty())
            return null;

        byte[] convertedInput = new byte[input.length()];
        for (int i = 0; i < input.length(); i++)
            convertedInput[i] = (byte) input.charAt(i);

        return convertedInput;
    }

    public static byte[] combineArrays(byte[] a, byte[] b) {
        if (a == null || b == null)
            return null;

        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
