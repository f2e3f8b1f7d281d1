package at.obrerix.soundcontrol.data;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackageManagerTest {
    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    private static void status(int button, int slider, boolean capable, boolean online, int type, int mode, int flap, int rpm) {
        Controller c = Controller.Instance;
        c.setSelectedQuickButton(button);
        c.setSliderFlapSetting(slider);
        c.setOBDCapable(capable);
        c.setOBDOnline(online);
        c.setControllerType(type);
        c.setControllerMode(mode);
        c.setCurrentFlapPosition(flap);
        c.setCurrentRPMs(rpm);
    }

    @Test
    public void flapPackagePutsModeButtonAndSliderIntoOneByte() {
        status(3, 10, false, false, 0, 1, 0, 0);
        assertArrayEquals(b(0xBA), new PackageManager.FlapPackage(Controller.Instance).create());
        status(7, 0, false, false, 0, 0, 0, 0);
        assertArrayEquals(b(0x70), new PackageManager.FlapPackage(Controller.Instance).create());
    }

    @Test
    public void statusPackageIsWrittenInReversedByteOrderAndReadBack() {
        Controller c = Controller.Instance;
        status(5, 9, false, true, 1, 0, 6, 3000);
        byte[] wire = new PackageManager.StatusPackage(c).create();
        // rpm*4 = 12000 = 0x2EE0 in the two last wire bytes
        assertArrayEquals(b(0x59, 0x66, 0x2E, 0xE0), wire);

        status(0, 0, true, false, 0, 1, 0, 0);
        new PackageManager.StatusPackage(c).setControllerValues(wire);
        assertEquals(5, c.getSelectedQuickButton());
        assertEquals(9, c.getSliderFlapSetting());
        assertFalse(c.isOBDCapable());
        assertTrue(c.isOBDOnline());
        assertEquals(1, c.getControllerType());
        assertEquals(0, c.getControllerMode());
        assertEquals(6, c.getCurrentFlapPosition());
        assertEquals(3000, c.getCurrentRPMs());

        new PackageManager.StatusPackage(c).setControllerValues(b(0x00, 0x90, 0x00, 0x04));
        assertTrue(c.isOBDCapable());
        assertFalse(c.isOBDOnline());
        assertEquals(0, c.getControllerType());
        assertEquals(1, c.getControllerMode());
        assertEquals(1, c.getCurrentRPMs());
        assertArrayEquals(b(0x00, 0x90, 0x00, 0x04), new PackageManager.StatusPackage(c).create());
    }

    @Test
    public void configPackageLayoutAndIncomingPackage() {
        ControllerConfig cfg = new ControllerConfig(Controller.Instance);
        cfg.setMaxRPM(8000);
        cfg.setKeepSelectedModeOnBoot(true);
        cfg.setFlapSettingZeroToOne(1);
        cfg.setFlapSettingOneToTwo(5);
        cfg.setFlapSettingTwoToInfinite(9);
        cfg.setIntervalBoundaryUpper(3000);
        cfg.setIntervalBoundaryLower(2000);
        cfg.setQuickSetting1(1);
        cfg.setQuickSetting2(3);
        cfg.setQuickSetting3(7);
        cfg.setQuickSetting4(10);
        byte[] out = new PackageManager.ConfigPackage(cfg).create();
        assertArrayEquals(b(0x7D, 0x00, 0x19, 0x51, 0x0B, 0xB8, 0x07, 0xD0, 0xA7, 0x31), out);

        byte[] in = new byte[12];
        in[0] = 2;
        in[1] = 5;
        System.arraycopy(out, 0, in, 2, 10);
        ControllerConfig read = new ControllerConfig(Controller.Instance);
        new PackageManager.ConfigPackage(read).setControllerValues(in);
        assertEquals(2, read.getSoftwareVersion());
        assertEquals(5, read.getSoftwareRelease());
        assertEquals(8000, read.getMaxRPM());
        assertTrue(read.isKeepSelectedModeOnBoot());
        assertEquals(1, read.getFlapSettingZeroToOne());
        assertEquals(5, read.getFlapSettingOneToTwo());
        assertEquals(9, read.getFlapSettingTwoToInfinite());
        assertEquals(3000, read.getIntervalBoundaryUpper());
        assertEquals(2000, read.getIntervalBoundaryLower());
        assertEquals(1, read.getQuickSetting1());
        assertEquals(3, read.getQuickSetting2());
        assertEquals(7, read.getQuickSetting3());
        assertEquals(10, read.getQuickSetting4());

        ControllerConfig other = new ControllerConfig(Controller.Instance);
        byte[] ten = b(0x7D, 0x00, 0x19, 0x51, 0x0B, 0xB8, 0x07, 0xD0, 0xA7, 0x31);
        new PackageManager.ConfigPackage(other).setControllerValues(ten);
        assertEquals(0, other.getMaxRPM());
        assertEquals(3, other.getQuickSetting2());
        assertArrayEquals(b(0x7D, 0x00, 0x19, 0x51, 0x0B, 0xB8, 0x07, 0xD0, 0xA7, 0x31), ten);

        byte[] empty = new PackageManager.ConfigPackage(cfg).createEmpty((byte) 0xFF);
        assertEquals(10, empty.length);
        assertTrue(PackageManager.arrayOnlyContains(empty, 0xFF));
    }

    @Test
    public void keyPackages() {
        assertArrayEquals(new byte[8], PackageManager.KeyPackage.createRequest());
        byte[] disc = PackageManager.KeyPackage.createDisconnectRequest();
        assertEquals(8, disc.length);
        assertTrue(PackageManager.arrayOnlyContains(disc, 0xFF));

        byte[] challenge = b(1, 2, 3, 4, 5, 6, 7, 8);
        byte[] answer = new PackageManager.KeyPackage(challenge, "secret").create();
        assertEquals(8, answer.length);
        assertArrayEquals(answer, new PackageManager.KeyPackage(challenge, "secret").create());
        assertArrayEquals(b(1, 2, 3, 4, 5, 6, 7, 8), challenge);
        assertFalse(Arrays.equals(answer, new PackageManager.KeyPackage(challenge, "secreT").create()));
        assertFalse(Arrays.equals(answer, new PackageManager.KeyPackage(b(1, 2, 3, 4, 5, 6, 7, 9), "secret").create()));
        // a missing password is salted with the single byte 15
        assertArrayEquals(new PackageManager.KeyPackage(challenge, "\u000f").create(),
                new PackageManager.KeyPackage(challenge, null).create());
    }

    @Test
    public void arrayOnlyContainsComparesUnsignedBytes() {
        assertTrue(PackageManager.arrayOnlyContains(b(0xFF, 0xFF), 0xFF));
        assertTrue(PackageManager.arrayOnlyContains(b(0xFF), -1));
        assertFalse(PackageManager.arrayOnlyContains(b(0, 1), 0));
    }
}
