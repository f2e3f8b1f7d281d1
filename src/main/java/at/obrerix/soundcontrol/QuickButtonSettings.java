/*
 * Lets the user set four quick-select values, each 0 to 100 in steps of 10, through four number
 * pickers that each mirror their value on a paired button. The values live in buttonValues as
 * percentages. After every picker change, and once on load, checkButtonValues keeps them strictly
 * rising from the first entry to the fourth and within 0 to 100. Only onBackPressed, reached by
 * the back key or the home arrow, writes them to the config as value/10 and sends it over
 * Bluetooth. The cancel item just finishes, dropping the edits.
 */
package at.obrerix.soundcontrol;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.NumberPicker;

import at.obrerix.soundcontrol.bluetooth.BluetoothHandler;
import at.obrerix.soundcontrol.controls.QuickSelectButton;
import at.obrerix.soundcontrol.controls.QuickSelectNumberPicker;
import at.obrerix.soundcontrol.data.Controller;
import at.obrerix.soundcontrol.data.ControllerConfig;

public class QuickButtonSettings extends SoundControlActivity implements NumberPicker.OnValueChangeListener {
    /**
     * Picker indices 0 to 10 show the labels 0, 10, … 100. A stored quick setting is that index,
     * and buttonValues holds index * STEP_SIZE.
     */
    private final static int STEP_COUNT = 11;
    private final static int STEP_SIZE = 10;

    /**
     * Index i in both arrays belongs to the same button; setButtonIndex(i) lets onValueChange find
     * its entry.
     */
    private QuickSelectNumberPicker[] numberPickers;
    private int[] buttonValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_button_settings);

        String[] values = new String[STEP_COUNT];
        for(int i = 0; i < values.length; i++) {
            values[i] = Integer.toString(i * STEP_SIZE);
        }

        numberPickers = new QuickSelectNumberPicker[4]; //depends on number of quick select buttons

        numberPickers[0] = (QuickSelectNumberPicker)findViewById(R.id.greyQuickNumberPicker);
        numberPickers[0].setQuickSelectButton((QuickSelectButton) findViewById(R.id.quickSelectButtonGrey));

        numberPickers[1] = (QuickSelectNumberPicker)findViewById(R.id.greenQuickNumberPicker);
        numberPickers[1].setQuickSelectButton((QuickSelectButton)findViewById(R.id.quickSelectButtonGreen));

        numberPickers[2] = (QuickSelectNumberPicker)findViewById(R.id.yellowQuickNumberPicker);
        numberPickers[2].setQuickSelectButton((QuickSelectButton)findViewById(R.id.quickSelectButtonYellow));

        numberPickers[3] = (QuickSelectNumberPicker)findViewById(R.id.redQuickNumberPicker);
        numberPickers[3].setQuickSelectButton((QuickSelectButton)findViewById(R.id.quickSelectButtonRed));

        for(int i = 0; i< numberPickers.length; i++) {
            QuickSelectNumberPicker picker = numberPickers[i];
            picker.setMinValue(0);
            picker.setMaxValue(STEP_COUNT - 1);
            picker.setWrapSelectorWheel(false);
            picker.setButtonIndex(i);
            picker.setOnValueChangedListener(this);
            picker.setDisplayedValues(values);
            picker.getQuickSelectButton().setActiveButton(true);
        }

        buttonValues = new int[4]; //depends on number of quick select buttons
        buttonValues[0] = Controller.Instance.getControllerConfig().getQuickSetting1() * STEP_SIZE;
        buttonValues[1] = Controller.Instance.getControllerConfig().getQuickSetting2() * STEP_SIZE;
        buttonValues[2] = Controller.Instance.getControllerConfig().getQuickSetting3() * STEP_SIZE;
        buttonValues[3] = Controller.Instance.getControllerConfig().getQuickSetting4() * STEP_SIZE;

        // Normalises the values loaded from the config so the pickers start from an ordered set
        // within 0 to 100.
        checkButtonValues(0);

        setAllNumberPickerValues();

        initializeActionBar();

        showNotConnectedDialog();
    }

    private void initializeActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_quick_button_settings));
    }

    /**
     * Gives the changed button precedence. First, each out-of-order pair is fixed by pushing the
     * lower button, and any below it, down. Then the changed button is moved back by the same
     * delta, carrying following buttons up until the order holds. Finally the set is clamped to 0
     * and 100. For example, [10, 20, 30, 40] with button 1 set to 30 becomes [10, 20, 30, 40]
     * after the first step and [10, 30, 40, 50] after the shift.
     */
    private void checkButtonValues(int changedButtonIndex) {
        // onValueChange has already stored the new value, so this is the user's chosen value, not
        // the previous one.
        int changedButtonOldValue = buttonValues[changedButtonIndex];

        //check if buttons are the correct order (from the perspective of the laidback flap, lower setting -> higher setting beneath)
        for(int i = 0; i < buttonValues.length - 1; i++) {
            //correct button order next to each other
            if(buttonValues[i] >= buttonValues[i+1]) {
                checkButtonValuesHelperDecrease(i, buttonValues[i+1]);
            }
        }

        //shift the changed button and the following ones back by the correction delta
        int changeDelta = changedButtonOldValue - buttonValues[changedButtonIndex];
        for(int i = changedButtonIndex; i < buttonValues.length; i++) {
            buttonValues[i] += changeDelta;

            if(i < buttonValues.length - 1) {
                if(buttonValues[i] < buttonValues[i+1]) {
                    break;
                }
            }
        }

        //check for values beneath zero
        if(buttonValues[0] < 0) { //zero base buffer
            checkButtonValuesHelperKeepZeroBase();
        }

        //check for values > 100
        int lastIndex = buttonValues.length - 1;
        // Example: button 2 of [10, 20, 30, 100] set to 100 gives [10, 20, 100, 110] after the
        // shift. Clamping then makes it [10, 20, 90, 100].
        if(buttonValues[lastIndex] > 100) {
            checkButtonValuesHelperDecrease(lastIndex, 110);
        }
    }

    /**
     * Sets the button at index one step below comparedValue, then walks downward, lowering each
     * button that is not below its upper neighbour to one step beneath it.
     */
    private void checkButtonValuesHelperDecrease(int index, int comparedValue) {
        buttonValues[index] = comparedValue - STEP_SIZE;
        for(int j = index - 1; j >= 0; j--) { // decrease lower buttons
            if(buttonValues[j] >= buttonValues[j+1]) {
                buttonValues[j] = buttonValues[j+1] - STEP_SIZE;
            }
        }
    }

    /**
     * Pins the first button to 0 and raises each following one that is not above its predecessor
     * to one step over it, so [-10, 0, 30, 40] becomes [0, 10, 30, 40].
     */
    private void checkButtonValuesHelperKeepZeroBase() {
        buttonValues[0] = 0;
        for(int j = 1; j < buttonValues.length; j++){
            if(buttonValues[j] <= buttonValues[j-1]) {
                buttonValues[j] = buttonValues[j-1] + STEP_SIZE;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_quick_button_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Skips onBackPressed, so buttonValues is never copied to the config or sent.
        if (id == R.id.action_cancel) {
            finish();
            return true;
        }

        if(id == android.R.id.home) {
            this.onBackPressed();
        }

        // Every item is reported as handled, and super is not called.
        return true;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        QuickSelectNumberPicker quickPicker = (QuickSelectNumberPicker)picker;
        int buttonIndex = quickPicker.getButtonIndex();

        buttonValues[buttonIndex] = picker.getValue() * STEP_SIZE;

        checkButtonValues(buttonIndex);

        //set value again cause we might have correct the value combination
        picker.setValue(buttonValues[buttonIndex] / STEP_SIZE);
        quickPicker.getQuickSelectButton().setCircleValue(buttonValues[buttonIndex]);

        // The correction may have moved other buttons too, so every picker and button is
        // refreshed.
        setAllNumberPickerValues();
    }

    private void setAllNumberPickerValues() {
        for(int i = 0; i < numberPickers.length; i++){
            QuickSelectNumberPicker picker = numberPickers[i];
            int buttonIndex = picker.getButtonIndex();
            int pickerValue = buttonValues[buttonIndex] / STEP_SIZE;

            picker.setValue(pickerValue);
            picker.getQuickSelectButton().setCircleValue(buttonValues[buttonIndex]);
        }
    }

    @Override
    public void onBackPressed() {
        //save values

        ControllerConfig config = Controller.Instance.getControllerConfig();
        // Integer division turns the percentages back into picker indices, the units the config
        // was read in.
        config.setQuickSetting1(buttonValues[0] / STEP_SIZE);
        config.setQuickSetting2(buttonValues[1] / STEP_SIZE);
        config.setQuickSetting3(buttonValues[2] / STEP_SIZE);
        config.setQuickSetting4(buttonValues[3] / STEP_SIZE);

        BluetoothHandler.Instance.sendConfigPackage(Controller.Instance);
        super.onBackPressed();
    }

    /**
     * Informational only: the result is ignored, and editing continues without a connection.
     */
    private boolean showNotConnectedDialog() {
        if(!BluetoothHandler.Instance.isConnected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.notConnectedDialogMessage)
                    .setTitle(R.string.notConnectedDialogTitle);

            builder.setNegativeButton(R.string.notConnectedDialogOk, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        }
        return false;
    }
}
