/*
 * Lets the user edit an rpm interval with two boundary sliders and three flap settings, and draws
 * them as three filled blocks on a graph. onCreate snapshots the controller config, sizes the
 * sliders and fills them from it, then attaches two listeners. Those listeners write each slider
 * move straight into the shared Controller.Instance config and redraw through refreshGraph.
 * Leaving by the back key or the home arrow sends the config over Bluetooth. The cancel item first
 * rolls the config back to the snapshot and then leaves the same way, so the restored config is
 * what gets sent.
 */
package at.obrerix.soundcontrol;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;

import at.obrerix.soundcontrol.bluetooth.BluetoothHandler;
import at.obrerix.soundcontrol.controls.ObrerixSeekBar;
import at.obrerix.soundcontrol.data.ApplicationData;
import at.obrerix.soundcontrol.data.Controller;
import at.obrerix.soundcontrol.data.ControllerConfig;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

public class ManualModeSettings extends SoundControlActivity {
    /**
     * True only while setSeekBarBoundaries is correcting a slider.
     */
    private boolean preventSeekbarListenerFire;
    /**
     * Shared by both boundary sliders. It first enforces lower < upper, then stores both current
     * progresses rather than just the moved one, so a slider moved by the correction is saved too.
     */
    private ObrerixSeekBar.OnObrerixSeekbarProgressChanged intervalBoundarySeekBarListener = new ObrerixSeekBar.OnObrerixSeekbarProgressChanged() {
        @Override
        public void onProgressChanged(ObrerixSeekBar seekBar, int progress, boolean fromUser) {
            setSeekBarBoundaries(seekBar);
            ObrerixSeekBar lowerBoundarySeekBar = (ObrerixSeekBar) findViewById(R.id.lowerBoundarySeekBar);
            Controller.Instance.getControllerConfig().setIntervalBoundaryLower(lowerBoundarySeekBar.getProgress());

            ObrerixSeekBar upperBoundarySeekBar = (ObrerixSeekBar) findViewById(R.id.upperBoundarySeekBar);
            Controller.Instance.getControllerConfig().setIntervalBoundaryUpper(upperBoundarySeekBar.getProgress());

            refreshGraph();
        }

        @Override
        public void onStartTrackingTouch(ObrerixSeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(ObrerixSeekBar seekBar) {

        }
    };

    /**
     * refreshGraph raises every block edge and height to at least this value.
     */
    private static int GRAPH_ZERO = 1; //used as the zero value for graph points, 1 instead of 0

    /**
     * Shared by all three flap sliders. On any change it rereads all three and stores each stepped
     * progress divided by 10 with integer division, the inverse of the *10 in onCreate: stepped 70
     * is stored as 7, and 75 would also give 7.
     */
    private ObrerixSeekBar.OnObrerixSeekbarProgressChanged flapSettingSeekBarListener = new ObrerixSeekBar.OnObrerixSeekbarProgressChanged() {
        @Override
        public void onProgressChanged(ObrerixSeekBar seekBar, int progress, boolean fromUser) {
            ControllerConfig controllerConfig = Controller.Instance.getControllerConfig();
            ObrerixSeekBar flapSetting1 = (ObrerixSeekBar) findViewById(R.id.flapSetting1);
            controllerConfig.setFlapSettingZeroToOne(flapSetting1.getSteppedProgress() / 10);

            ObrerixSeekBar flapSetting2 = (ObrerixSeekBar) findViewById(R.id.flapSetting2);
            controllerConfig.setFlapSettingOneToTwo(flapSetting2.getSteppedProgress() / 10);

            ObrerixSeekBar flapSetting3 = (ObrerixSeekBar) findViewById(R.id.flapSetting3);
            controllerConfig.setFlapSettingTwoToInfinite(flapSetting3.getSteppedProgress() / 10);

            refreshGraph();
        }

        @Override
        public void onStartTrackingTouch(ObrerixSeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(ObrerixSeekBar seekBar) {

        }
    };

    /**
     * Fill colours of the three graph blocks. They must be read before initGraphViewPort, which
     * copies them into the series.
     */
    private int color1, color2, color3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_mode_settings);

        // Saved so the cancel item can restore it through rollbackConfigChanges.
        Controller.Instance.makeConfigSnapshot();

        initializeActionBar();

        //special case preview mode
        GraphView mGraph = (GraphView) findViewById(R.id.graph);
        // isInEditMode is true only in the layout editor preview, where the setup that reads
        // controller and Bluetooth state is skipped.
        if (mGraph.isInEditMode()) {
            return;
        }

        preventSeekbarListenerFire = false;
        color1 = getResources().getColor(R.color.ObrerixRed90);
        color2 = getResources().getColor(R.color.ObrerixRedDarker90);
        color3 = getResources().getColor(R.color.ObrerixRedDark90);

        // The series must exist before refreshGraph, which fetches them by index 0 to 2.
        initGraphViewPort();
        refreshGraph();

        //set controll values to initial values
        ControllerConfig cc = Controller.Instance.getControllerConfig();

        ObrerixSeekBar lowerBound = (ObrerixSeekBar) findViewById(R.id.lowerBoundarySeekBar);
        // Computed once from the loaded boundaries, so the range reaches at least 1000 above the
        // higher stored boundary.
        lowerBound.setMax(getMAXrpm());
        lowerBound.setProgress(cc.getIntervalBoundaryLower());
        // Attached only after the stored value is set, so loading it does not go through the
        // listener.
        lowerBound.setListener(intervalBoundarySeekBarListener);

        ObrerixSeekBar upperBound = (ObrerixSeekBar) findViewById(R.id.upperBoundarySeekBar);
        upperBound.setMax(getMAXrpm());
        upperBound.setProgress(cc.getIntervalBoundaryUpper());
        upperBound.setListener(intervalBoundarySeekBarListener);

        ObrerixSeekBar flapSetting1 = (ObrerixSeekBar) findViewById(R.id.flapSetting1);
        // The config holds flap settings in tenths of the slider range, hence the *10 here and the
        // /10 in the listener.
        flapSetting1.setProgress(cc.getFlapSettingZeroToOne() * 10);
        flapSetting1.setListener(flapSettingSeekBarListener);

        ObrerixSeekBar flapSetting2 = (ObrerixSeekBar) findViewById(R.id.flapSetting2);
        flapSetting2.setProgress(cc.getFlapSettingOneToTwo() * 10);
        flapSetting2.setListener(flapSettingSeekBarListener);

        ObrerixSeekBar flapSetting3 = (ObrerixSeekBar) findViewById(R.id.flapSetting3);
        flapSetting3.setProgress(cc.getFlapSettingTwoToInfinite() * 10);
        flapSetting3.setListener(flapSettingSeekBarListener);

        // Informational only: editing continues without a connection, and the return value is
        // ignored.
        showNotConnectedDialog();
    }

    /**
     * Rounds the higher boundary up to the next multiple of 1000, adds 1000, and returns the
     * larger of that and ApplicationData.getMaxRPM(). For a boundary of 3500 this gives (3499/1000
     * + 2) * 1000 = 5000. For exactly 3000 the -1 gives 4000. With both boundaries at 0, -1/1000
     * truncates to 0, giving 2000.
     */
    private int getMAXrpm() {
        ControllerConfig cc = Controller.Instance.getControllerConfig();
        int max = Math.max(cc.getIntervalBoundaryLower(), cc.getIntervalBoundaryUpper());
        return Math.max(ApplicationData.getMaxRPM(), ((max - 1) / 1000 + 2) * 1000);
    }

    private void initializeActionBar() {
        getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_manual_mode_settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Keeps lower strictly below upper by moving the slider that was not touched. If upper is
     * dragged down to lower, lower becomes upper - 1; if lower is dragged up to upper, upper
     * becomes lower + 1.
     */
    private void setSeekBarBoundaries(SeekBar seekBar) {
        if(preventSeekbarListenerFire) {
            return;
        }
        // setProgress below may call back into the listener; the flag makes that nested call
        // return without a second correction.
        preventSeekbarListenerFire = true;

        int minDiff = 1;

        SeekBar lowerBoundarySeekBar = (SeekBar)findViewById(R.id.lowerBoundarySeekBar);
        SeekBar upperBoundarySeekBar = (SeekBar)findViewById(R.id.upperBoundarySeekBar);

        if(lowerBoundarySeekBar.getProgress() >= upperBoundarySeekBar.getProgress()) {
            if (seekBar == upperBoundarySeekBar) {
                lowerBoundarySeekBar.setProgress(upperBoundarySeekBar.getProgress() - minDiff);
            } else {
                upperBoundarySeekBar.setProgress(lowerBoundarySeekBar.getProgress() + minDiff);
            }
        }

        preventSeekbarListenerFire = false;
    }

    private void initGraphViewPort() {
        GraphView graph = (GraphView) findViewById(R.id.graph);

        // Both axes are fixed manually. X spans 0 to the creation-time getMAXrpm(), and y spans 0
        // to 100, which fits flap values up to 10 after the *10 scaling.
        graph.getViewport().setMinX(0);
        graph.getViewport().setMaxX(getMAXrpm());

        graph.getViewport().setMinY(0);
        graph.getViewport().setMaxY(100);

        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setYAxisBoundsManual(true);

        graph.getGridLabelRenderer().setHorizontalAxisTitle(getResources().getString(R.string.graph_x_axis_title_rpm));
        graph.getGridLabelRenderer().setVerticalAxisTitle(getResources().getString(R.string.graph_y_axis_title_rpm));

        graph.getGridLabelRenderer().setGridColor(getResources().getColor(R.color.ManualModeSliderLabelColor));
        graph.getGridLabelRenderer().setHorizontalAxisTitleColor(getResources().getColor(R.color.ManualModeSliderLabelColor));
        graph.getGridLabelRenderer().setVerticalAxisTitleColor(getResources().getColor(R.color.ManualModeSliderLabelColor));
        graph.getGridLabelRenderer().setHorizontalLabelsColor(getResources().getColor(R.color.ManualModeSliderLabelColor));
        graph.getGridLabelRenderer().setVerticalLabelsColor(getResources().getColor(R.color.ManualModeSliderLabelColor));

        graph.getGridLabelRenderer().setNumHorizontalLabels(5);
        graph.getGridLabelRenderer().setNumVerticalLabels(6);

        graph.getGridLabelRenderer().setTextSize(22f);
        graph.getGridLabelRenderer().setHorizontalAxisTitleTextSize(33f);
        graph.getGridLabelRenderer().setVerticalAxisTitleTextSize(33f);

        graph.getGridLabelRenderer().setPadding(35);
        graph.getGridLabelRenderer().reloadStyles();

        // The series are added in this order and later addressed by index in refreshGraph.
        // Thickness 0 with a filled background draws each one as a solid block without an outline.
        LineGraphSeries<DataPoint> series1 = new LineGraphSeries<>();
        LineGraphSeries<DataPoint> series2 = new LineGraphSeries<>();
        LineGraphSeries<DataPoint> series3 = new LineGraphSeries<>();

        series1.setDrawBackground(true);
        series2.setDrawBackground(true);
        series3.setDrawBackground(true);

        series1.setThickness(0);
        series2.setThickness(0);
        series3.setThickness(0);

        series1.setColor(color1);
        series2.setColor(color2);
        series3.setColor(color3);

        series1.setBackgroundColor(color1);
        series2.setBackgroundColor(color2);
        series3.setBackgroundColor(color3);

        graph.addSeries(series1);
        graph.addSeries(series2);
        graph.addSeries(series3);
    }

    /**
     * Block 1 runs from GRAPH_ZERO to the smaller boundary at height flap1*10, block 2 between the
     * two boundaries at flap2*10, and block 3 from the larger boundary to graphBound at flap3*10.
     * For example, boundaries 2000 and 4000 with settings 3, 5 and 8 give blocks 1–2000 at 30,
     * 2000–4000 at 50, and 4000–graphBound at 80.
     */
    public void refreshGraph(){
        ControllerConfig config = Controller.Instance.getControllerConfig();
        int flapSettingZeroToOneBound = config.getFlapSettingZeroToOne() * 10;
        int flapSettingOneToTwoBound = config.getFlapSettingOneToTwo() * 10;
        int flapSettingTwoToInfBound = config.getFlapSettingTwoToInfinite() * 10;

        flapSettingZeroToOneBound = Math.max(flapSettingZeroToOneBound, GRAPH_ZERO);
        flapSettingOneToTwoBound = Math.max(flapSettingOneToTwoBound, GRAPH_ZERO);
        flapSettingTwoToInfBound = Math.max(flapSettingTwoToInfBound, GRAPH_ZERO);

        int lowerBound = config.getIntervalBoundaryLower();
        int upperBound = config.getIntervalBoundaryUpper();

        //after this, upperBound holds the smaller and lowerBound the larger value
        if(lowerBound <= upperBound) {
            int temp = lowerBound;
            lowerBound = upperBound;
            upperBound = temp;
        }

        // A boundary of 0 becomes GRAPH_ZERO, so block 1 can shrink to zero width but never runs
        // backwards.
        upperBound = Math.max(upperBound, GRAPH_ZERO);
        lowerBound = Math.max(lowerBound, GRAPH_ZERO);

        // Taking the larger of these makes block 3 never end left of its start and cover the whole
        // slider range.
        int graphBound = Math.max(getMAXrpm(), lowerBound);
        graphBound = Math.max(graphBound, ((ObrerixSeekBar) findViewById(R.id.upperBoundarySeekBar)).getMax());

        GraphView graph = (GraphView) findViewById(R.id.graph);

        // Each block traces up, across and down, so the filled area under the line is a rectangle.
        DataPoint series1[] = new DataPoint[4];
        series1[0] = new DataPoint(GRAPH_ZERO, GRAPH_ZERO);
        series1[1] = new DataPoint(GRAPH_ZERO, flapSettingZeroToOneBound);
        series1[2] = new DataPoint(upperBound, flapSettingZeroToOneBound);
        series1[3] = new DataPoint(upperBound, GRAPH_ZERO);

        DataPoint series2[] = new DataPoint[4];
        series2[0] = new DataPoint(upperBound, GRAPH_ZERO);
        series2[1] = new DataPoint(upperBound, flapSettingOneToTwoBound);
        series2[2] = new DataPoint(lowerBound, flapSettingOneToTwoBound);
        series2[3] = new DataPoint(lowerBound, GRAPH_ZERO);

        DataPoint series3[] = new DataPoint[4];
        series3[0] = new DataPoint(lowerBound, GRAPH_ZERO);
        series3[1] = new DataPoint(lowerBound, flapSettingTwoToInfBound);
        series3[2] = new DataPoint(graphBound, flapSettingTwoToInfBound);
        series3[3] = new DataPoint(graphBound, GRAPH_ZERO);

        ((LineGraphSeries<DataPoint>)graph.getSeries().get(0)).resetData(series1);
        ((LineGraphSeries<DataPoint>)graph.getSeries().get(1)).resetData(series2);
        ((LineGraphSeries<DataPoint>)graph.getSeries().get(2)).resetData(series3);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manual_mode_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home) {
            this.onBackPressed();
        }

        // Every slider move was already written to the live config, so it is restored first;
        // onBackPressed then sends the restored config.
        if (id == R.id.action_cancel) {
            Controller.Instance.rollbackConfigChanges();
            this.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Home, cancel and the back key all leave through here, so the config is sent on each of
        // those exits.
        BluetoothHandler.Instance.sendConfigPackage(Controller.Instance);
        super.onBackPressed();
    }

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
