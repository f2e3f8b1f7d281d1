/*
 * Keeps one shared controller state: live status values, the current ControllerConfig with an
 * optional snapshot of it, and a list of listeners. Setters only store values, so callers must
 * call onConfigChange or onStatusChange themselves to reach listeners. makeConfigSnapshot before
 * editing the config lets rollbackConfigChanges restore the earlier values, and SkipStatusChanges
 * holds back a given number of upcoming status notifications.
 */
package at.obrerix.soundcontrol.data;

import at.obrerix.soundcontrol.SoundControlLog;

import java.util.ArrayList;

public class Controller {

    /**
     * Created when the class loads; with the private constructor it is the only Controller, so
     * every caller shares its state.
     */
    public static final Controller Instance = new Controller();

    private Controller() {
    }

    /**
     * Writes defaults into whichever config is current and notifies no listener.
     * setSoftwareVersion also overwrites the release from the low byte of its argument, so with 0
     * both end at 0.
     */
    public void initialize() {
        getControllerConfig().setIntervalBoundaryLower(2000);
        getControllerConfig().setIntervalBoundaryUpper(3000);
        getControllerConfig().setFlapSettingZeroToOne(1);
        getControllerConfig().setFlapSettingOneToTwo(5);
        getControllerConfig().setFlapSettingTwoToInfinite(9);
        getControllerConfig().setQuickSetting1(0);
        getControllerConfig().setQuickSetting2(3);
        getControllerConfig().setQuickSetting3(7);
        getControllerConfig().setQuickSetting4(10);
        getControllerConfig().setSoftwareRelease(0);
        getControllerConfig().setSoftwareVersion(0);
    }

    private boolean oBDOnline;
    private boolean oBDCapable;
    /**
     * The config keeps a reference back to this controller.
     */
    private ControllerConfig controllerConfig = new ControllerConfig(this);
    /**
     * Stays null until makeConfigSnapshot runs.
     */
    private ControllerConfig configSnapshot;

    /**
     * Starts at 0, which equals MODE_AUTOMATIC, just as controllerType starts equal to TYPE_CAR;
     * both constants are 0 because they have no initializer.
     */
    private int controllerMode;
    private int currentFlapPosition;
    private int currentRPMs;
    private int sliderFlapSetting;

    private int selectedQuickButton;

    private int controllerType;

    private ArrayList<ControllerListener> listeners = new ArrayList<>();

    public static int MODE_UNSET=-1;
    public static int MODE_MANUAL=1;
    public static int MODE_AUTOMATIC;

    public static int TYPE_CAR;
    public static int TYPE_MOTORCYCLE=1;

    public interface ControllerListener {
        void onConfigChange();
        void onStatusChange();
    }

    /**
     * The list takes duplicates, so a listener added twice is notified twice; remove drops only
     * one occurrence.
     */
    public void addControllerListener(ControllerListener l) {
        listeners.add(l);
    }

    public void removeControllerListener(ControllerListener l) {
        listeners.remove(l);
    }

    /**
     * The snapshot is a separate copy, so later edits to the live config leave it unchanged.
     */
    public void makeConfigSnapshot() {
        configSnapshot = controllerConfig.copy();
    }

    /**
     * Without a snapshot nothing changes. Otherwise the snapshot object itself becomes the live
     * config, no listener is notified, and later edits change that same object, so a second
     * rollback undoes nothing unless makeConfigSnapshot ran again.
     */
    public void rollbackConfigChanges() {
        if (configSnapshot!=null) {
            controllerConfig = configSnapshot;
        }
    }

    private int skipStatusChangeCounter;

    /**
     * Zero or negative counts are ignored; a positive count replaces any count still pending
     * instead of adding to it.
     */
    public void SkipStatusChanges(int skipStatusChanges) {
        if (skipStatusChanges> 0) {
            this.skipStatusChangeCounter = skipStatusChanges;
        }
    }

    public boolean isOBDCapable() {
        return oBDCapable;
    }

    public void setOBDCapable(boolean OBDCapable) {
        this.oBDCapable = OBDCapable;
    }

    public boolean isOBDOnline() {
        return oBDOnline;
    }

    public void setOBDOnline(boolean OBDOnline) {
        this.oBDOnline = OBDOnline;
    }

    public int getControllerType() {
        return controllerType;
    }

    public void setControllerType(int controllerType) {
        this.controllerType = controllerType;
    }

    public int getControllerMode() {
        return controllerMode;
    }

    public void setControllerMode(int controllerMode) {
        this.controllerMode = controllerMode;
    }

    public int getCurrentFlapPosition() {
        return currentFlapPosition;
    }

    public void setCurrentFlapPosition(int currentFlapPosition) {
        this.currentFlapPosition = currentFlapPosition;
    }

    public int getCurrentRPMs() {
        return currentRPMs;
    }

    public void setCurrentRPMs(int currentRPMs) {
        this.currentRPMs = currentRPMs;
    }

    public ControllerConfig getControllerConfig() {
        return controllerConfig;
    }

    public void setControllerConfig(ControllerConfig controllerConfig) {
        this.controllerConfig = controllerConfig;
    }

    public int getSelectedQuickButton() {
        return selectedQuickButton;
    }

    public void setSelectedQuickButton(int selectedQuickButton) {
        this.selectedQuickButton = selectedQuickButton;
    }

    public int getSliderFlapSetting() {
        return sliderFlapSetting;
    }

    public void setSliderFlapSetting(int sliderFlapSetting) {
        this.sliderFlapSetting = sliderFlapSetting;
    }

    /**
     * Listeners run in the order they were added; one that adds or removes a listener inside this
     * loop makes the ArrayList iterator throw ConcurrentModificationException.
     */
    public void onConfigChange() {
        for (ControllerListener l : listeners) {
            l.onConfigChange();
        }
    }

    public void onStatusChange() {
        // While the counter is positive, each call uses one count and notifies nobody. After
        // SkipStatusChanges(2), calls one and two are dropped and call three reaches the
        // listeners.
        if (skipStatusChangeCounter<0) {
            skipStatusChangeCounter = 0;
        }
        if (skipStatusChangeCounter>0) {
            skipStatusChangeCounter--;
            return;
        }
        for (ControllerListener l : listeners) {
            l.onStatusChange();
        }
    }

    public void log(String message) {
        // Only status fields are logged; the config has its own log method.
        String other="button: " + selectedQuickButton + " slider: " + sliderFlapSetting + " OBD: " + oBDCapable+ " OBDon: " + oBDOnline + " type: "  + controllerType + " mode: " + controllerMode + " flap: " + currentFlapPosition + " RPM: " + currentRPMs;
        SoundControlLog.w(message, other);
    }

}
