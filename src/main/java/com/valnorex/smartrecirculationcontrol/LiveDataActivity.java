/*
 * Shows live readings in text views that the shared controller's version decides. onCreate trims
 * one layout to that version code. Groups of codes drop the low and difference temperature rows,
 * the flow rows, or every temperature row. They relabel what stays and re-anchor the next row
 * where its anchor was removed. Codes not listed keep the full layout. The activity then registers
 * itself with the controller, and the public set methods only write text into the views; onDestroy
 * clears the registration.
 */
package com.valnorex.smartrecirculationcontrol;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

public class LiveDataActivity extends AppCompatActivity {
    TextView highTempTextView, lowTempTextView, differenceTempTextView, flowMeterValueTextView, highTextView, lowTextView, pumpRunningTextView, timerActiveTextView, liveTemperaturesTextView;
    ConstraintLayout cl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_data);

        highTempTextView = findViewById(R.id.highTempTextView);
        lowTempTextView = findViewById(R.id.lowTempTextView);
        differenceTempTextView = findViewById(R.id.differenceTempTextView);
        highTextView = findViewById(R.id.highTextView);
        lowTextView = findViewById(R.id.lowTextView);
        flowMeterValueTextView = findViewById(R.id.flowMeterValueTextView);
        pumpRunningTextView = findViewById(R.id.pumpRunningTextView);
        timerActiveTextView = findViewById(R.id.timerActiveTextView);
        liveTemperaturesTextView = findViewById(R.id.liveTemperaturesTextView);
        cl = findViewById(R.id.liveTempConstraintLayout);

        switch(MainActivity.smartRecirculationController.getVersion()) {
            // Codes 10, 16, 18, 19 and 13, 14 get the same treatment: one temperature row labelled
            // as temp, the low and difference rows removed, and the flow row moved under the high
            // row.
            case 10:
            case 16:
            case 18:
            case 19:
                highTextView.setText(R.string.temp);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) highTextView.getLayoutParams();
                params.endToEnd = R.id.liveTemperaturesTextView;
                params.setMarginEnd(60);
                liveTemperaturesTextView.setText(R.string.livetemp);
                cl.removeView(lowTextView);
                cl.removeView(lowTempTextView);
                cl.removeView(differenceTempTextView);
                cl.removeView(findViewById(R.id.differenceTextView));
                ConstraintLayout.LayoutParams flowParams = (ConstraintLayout.LayoutParams) findViewById(R.id.liveFlowTextView).getLayoutParams();
                flowParams.topToBottom = R.id.highTextView;
                break;
            case 13:
            case 14:
                highTextView.setText(R.string.temp);
                params = (ConstraintLayout.LayoutParams) highTextView.getLayoutParams();
                params.endToEnd = R.id.liveTemperaturesTextView;
                params.setMarginEnd(60);
                liveTemperaturesTextView.setText(R.string.livetemp);
                cl.removeView(lowTextView);
                cl.removeView(lowTempTextView);
                cl.removeView(differenceTempTextView);
                cl.removeView(findViewById(R.id.differenceTextView));
                flowParams = (ConstraintLayout.LayoutParams) findViewById(R.id.liveFlowTextView).getLayoutParams();
                flowParams.topToBottom = R.id.highTextView;
                break;
            // Both temperature rows stay and are relabelled high and low; the difference row is
            // kept.
            case 7:
            case 15:
                highTextView.setText(R.string.highTemp);
                lowTextView.setText(R.string.lowTemp);
                break;
            // Single temperature with no flow rows, so the pump row takes the place under the high
            // row that the flow row had.
            case 21:
            case 12:
                highTextView.setText(R.string.temp);
                params = (ConstraintLayout.LayoutParams) highTextView.getLayoutParams();
                params.endToEnd = R.id.liveTemperaturesTextView;
                params.setMarginEnd(60);
                liveTemperaturesTextView.setText(R.string.livetemp);
                cl.removeView(lowTextView);
                cl.removeView(lowTempTextView);
                cl.removeView(findViewById(R.id.differenceTextView));
                cl.removeView(differenceTempTextView);
                cl.removeView(findViewById(R.id.liveFlowTextView));
                cl.removeView(findViewById(R.id.flowMeterTextView));
                cl.removeView(flowMeterValueTextView);
                ConstraintLayout.LayoutParams pumpParams = (ConstraintLayout.LayoutParams) pumpRunningTextView.getLayoutParams();
                pumpParams.topToBottom = R.id.highTextView;
                break;
            // No temperature rows at all, so the flow row is pinned to the top of the layout.
            case 20:
            case 17:
            case 9:
            case 3:
                cl.removeView(liveTemperaturesTextView);
                cl.removeView(highTextView);
                cl.removeView(highTempTextView);
                cl.removeView(lowTextView);
                cl.removeView(lowTempTextView);
                cl.removeView(differenceTempTextView);
                cl.removeView(findViewById(R.id.differenceTextView));
                flowParams = (ConstraintLayout.LayoutParams) findViewById(R.id.liveFlowTextView).getLayoutParams();
                flowParams.topToTop = R.id.liveTempConstraintLayout;
                break;
            // Only the flow rows are removed; the temperature rows keep their inflated labels and
            // positions.
            case 11:
            case 6:
            case 5:
                cl.removeView(findViewById(R.id.liveFlowTextView));
                cl.removeView(findViewById(R.id.flowMeterTextView));
                cl.removeView(flowMeterValueTextView);
                break;


            // Any other code keeps the layout as inflated.
            default:
        }

        // Registered only after the views exist and the layout has been trimmed.
        MainActivity.smartRecirculationController.setLiveDataActivity(this);
    }

    /**
     * A setter on a view removed in onCreate still sets its text, but nothing is shown.
     */
    public void setHighTemp(String highTemp) {
        highTempTextView.setText(highTemp);
    }

    public void setLowTemp(String lowTemp) {
        lowTempTextView.setText(lowTemp);
    }

    public void setDifferenceTemp(String differenceTemp) {
        differenceTempTextView.setText(differenceTemp);
    }

    public void setFlowMeterValue(String flowMeterValue) {
        flowMeterValueTextView.setText(flowMeterValue);
    }

    public void setPumpRunning(String pumpRunning) {
        pumpRunningTextView.setText(pumpRunning);
    }

    public void setTimerActive(String timerActive) {
        timerActiveTextView.setText(timerActive);
    }

    /**
     * Each remove call takes the view out of cl; later set calls change only the detached view.
     */
    public void removePumpRunning() {
        cl.removeView(pumpRunningTextView);
    }

    public void removeTimerActive() {
        cl.removeView(timerActiveTextView);
    }

    @Override
    public void onDestroy() {
        // Clears the registration made in onCreate before the activity is torn down.
        MainActivity.smartRecirculationController.setLiveDataActivity(null);
        super.onDestroy();
    }
}
