/*
 * Holds one set of controller settings: firmware version and release, a boot mode flag, two
 * interval boundaries, three flap settings, four quick settings and a maximum RPM. Each value is a
 * plain field whose setter notifies nobody. setSoftwareVersion unpacks one int into version and
 * release, and copy makes the detached duplicate that Controller keeps as a snapshot for rollback.
 */
package at.obrerix.soundcontrol.data;

import at.obrerix.soundcontrol.SoundControlLog;

import java.util.Locale;

public class ControllerConfig {

	private Controller controller;
	private int softwareVersion;
	private int softwareRelease;
	private boolean keepSelectedModeOnBoot;
	private int intervalBoundaryLower;
	private int intervalBoundaryUpper;
	private int flapSettingZeroToOne;
	private int flapSettingOneToTwo;
	private int flapSettingTwoToInfinite;
	private int QuickSetting1;
	private int QuickSetting2;
	private int QuickSetting3;
	private int QuickSetting4;
	private int maxRPM;

	/**
	 * Quick settings start at 0, 3, 7 and 10, the same values Controller.initialize writes; every
	 * other number starts at 0 and the flag at false.
	 */
	public ControllerConfig(Controller controller) {
		this.controller=controller;
		QuickSetting1=0;
		QuickSetting2=3;
		QuickSetting3=7;
		QuickSetting4=10;
	}
	
	public Controller getController() {
		return controller;
	}

	public int getSoftwareRelease() {
		return softwareRelease;
	}

	public void setSoftwareRelease(int softwareRelease) {
		this.softwareRelease = softwareRelease;
	}

	public int getSoftwareVersion() {
		return softwareVersion;
	}

	// low byte holds the release, the remaining bits the version
	public void setSoftwareVersion(int softwareVersionAndRelease) {
		// For 515 the release is 515 % 256 = 3 and the version 515 >>> 8 = 2, giving "2.3";
		// getSoftwareVersion then returns just 2, so the packed value does not round-trip. A
		// negative input gives a negative release, since % keeps the sign, while >>> shifts in
		// zeros and makes the version large and positive.
		softwareRelease = softwareVersionAndRelease % 256;
		softwareVersion = softwareVersionAndRelease >>> 8;
	}

	public String getSoftwareVersionString() {
		// The dot is literal in the pattern, so the locale does not change the separator.
		return String.format(Locale.GERMAN, "%d.%d", softwareVersion, softwareRelease);
	}

	public boolean isKeepSelectedModeOnBoot() {
		return keepSelectedModeOnBoot;
	}

	public void setKeepSelectedModeOnBoot(boolean keepSelectedModeOnBoot) {
		this.keepSelectedModeOnBoot = keepSelectedModeOnBoot;
	}

	public int getIntervalBoundaryLower() {
		return intervalBoundaryLower;
	}

	public void setIntervalBoundaryLower(int intervalBoundaryLower) {
		this.intervalBoundaryLower = intervalBoundaryLower;
	}

	public int getIntervalBoundaryUpper() {
		return intervalBoundaryUpper;
	}

	public void setIntervalBoundaryUpper(int intervalBoundaryUpper) {
		this.intervalBoundaryUpper = intervalBoundaryUpper;
	}

	public int getFlapSettingZeroToOne() {
		return flapSettingZeroToOne;
	}

	public void setFlapSettingZeroToOne(int flapSettingZeroToOne) {
		this.flapSettingZeroToOne = flapSettingZeroToOne;
	}

	public int getFlapSettingOneToTwo() {
		return flapSettingOneToTwo;
	}

	public void setFlapSettingOneToTwo(int flapSettingOneToTwo) {
		this.flapSettingOneToTwo = flapSettingOneToTwo;
	}

	public int getFlapSettingTwoToInfinite() {
		return flapSettingTwoToInfinite;
	}

	public void setFlapSettingTwoToInfinite(int flapSettingTwoToInfinite) {
		this.flapSettingTwoToInfinite = flapSettingTwoToInfinite;
	}

	public int getMaxRPM() {
		return maxRPM;
	}

	public void setMaxRPM(int maxRPM) {
		this.maxRPM = maxRPM;
	}
	public void setQuickSetting1(int value) {
		this.QuickSetting1 = value;
	}
	public int getQuickSetting1() {
		return this.QuickSetting1;
	}
	public void setQuickSetting2(int value) {
		this.QuickSetting2 = value;
	}
	public int getQuickSetting2() {
		return this.QuickSetting2;
	}
	public void setQuickSetting3(int value) {
		this.QuickSetting3 = value;
	}
	public int getQuickSetting3() {
		return this.QuickSetting3;
	}
	public void setQuickSetting4(int value) {
		this.QuickSetting4 = value;
	}
	public int getQuickSetting4() {
		return this.QuickSetting4;
	}

	public void log(String message) {
		// Writes every setting except the controller reference as one line.
		String other="version: " + softwareVersion + " release: " + softwareRelease + " keepMode: " + keepSelectedModeOnBoot + " intLow: " + intervalBoundaryLower
				+ " intUp: " + intervalBoundaryUpper + " flap0-1: " + flapSettingZeroToOne + " flap1-2: " + flapSettingOneToTwo + " flap2-inf: " + flapSettingTwoToInfinite
				+ " quick-1: " + QuickSetting1 + " quick-2: " + QuickSetting2 + " quick-3: " + QuickSetting3 + " quick-4: " + QuickSetting4
				+ " max RPM: " + maxRPM;
		SoundControlLog.w(message, other);
	}

	public ControllerConfig copy() {
		// Shares the controller reference, and the constructor's quick setting defaults are
		// overwritten below. A field added to this class must also be copied here, or snapshots
		// and rollbacks lose its value.
		ControllerConfig copy = new ControllerConfig(this.controller);
		copy.flapSettingOneToTwo = this.flapSettingOneToTwo;
		copy.flapSettingTwoToInfinite = this.flapSettingTwoToInfinite;
		copy.flapSettingZeroToOne = this.flapSettingZeroToOne;
		copy.intervalBoundaryLower = this.intervalBoundaryLower;
		copy.intervalBoundaryUpper = this.intervalBoundaryUpper;
		copy.keepSelectedModeOnBoot = this.keepSelectedModeOnBoot;
		copy.maxRPM = this.maxRPM;
		copy.QuickSetting1 = this.QuickSetting1;
		copy.QuickSetting2 = this.QuickSetting2;
		copy.QuickSetting3 = this.QuickSetting3;
		copy.QuickSetting4 = this.QuickSetting4;
		copy.softwareRelease = this.softwareRelease;
		copy.softwareVersion = this.softwareVersion;
		return copy;
	}
}
