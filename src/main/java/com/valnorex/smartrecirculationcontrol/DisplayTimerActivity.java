/*
 * Edits one timer passed in from MainActivity as a string extra. onCreate parses it into a Timer
 * and copies its on and off times and seven weekday flags into the pickers and checkboxes.
 * saveTimer copies the widgets back into the same Timer and returns its string form. Both
 * saveTimer and deleteTimer reply by starting MainActivity with the timer string plus a TRUE
 * marker extra naming the action, but deleteTimer sends no reply for a timer launched as new.
 * onCreate must run before either handler, since both use the fields it fills.
 */
package com.valnorex.smartrecirculationcontrol;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

public class DisplayTimerActivity extends AppCompatActivity {

    /**
     * Working copy built from the TIMER_MESSAGE extra; saveTimer changes its on and off times and
     * day flags in place before turning it back into a string.
     */
    Timer timer;
    TextView timerIdTextView;
    TimePicker onTimePicker;
    TimePicker offTimePicker;
    CheckBox monCheckBox;
    CheckBox tueCheckBox;
    CheckBox wedCheckBox;
    CheckBox thuCheckBox;
    CheckBox friCheckBox;
    CheckBox satCheckBox;
    CheckBox sunCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_display_timer);

        Intent intent = getIntent();
        String timerMessage = intent.getStringExtra(MainActivity.TIMER_MESSAGE);
        timer = new Timer(timerMessage);

        timerIdTextView = findViewById(R.id.timerIdTextView);
        onTimePicker = findViewById(R.id.onTimePicker);
        offTimePicker = findViewById(R.id.offTimePicker);
        monCheckBox = findViewById(R.id.monCheckBox);
        tueCheckBox = findViewById(R.id.tueCheckBox);
        wedCheckBox = findViewById(R.id.wedCheckBox);
        thuCheckBox = findViewById(R.id.thuCheckBox);
        friCheckBox = findViewById(R.id.friCheckBox);
        satCheckBox = findViewById(R.id.satCheckBox);
        sunCheckBox = findViewById(R.id.sunCheckBox);

        // Ids are shown one-based, so a timer whose getId returns 0 is labelled 1.
        timerIdTextView.setText(String.valueOf(timer.getId() + 1));

        // setHour and setMinute exist from API 23 (M), and older devices use the earlier
        // setCurrentHour and setCurrentMinute calls. saveTimer reads the pickers back with the
        // same split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            onTimePicker.setHour(timer.getOn().getHour());
            onTimePicker.setMinute(timer.getOn().getMin());
            offTimePicker.setHour(timer.getOff().getHour());
            offTimePicker.setMinute(timer.getOff().getMin());
        } else {
            onTimePicker.setCurrentHour(timer.getOn().getHour());
            onTimePicker.setCurrentMinute(timer.getOn().getMin());
            offTimePicker.setCurrentHour(timer.getOff().getHour());
            offTimePicker.setCurrentMinute(timer.getOff().getMin());
        }
        monCheckBox.setChecked(timer.getMon());
        tueCheckBox.setChecked(timer.getTue());
        wedCheckBox.setChecked(timer.getWed());
        thuCheckBox.setChecked(timer.getThu());
        friCheckBox.setChecked(timer.getFri());
        satCheckBox.setChecked(timer.getSat());
        sunCheckBox.setChecked(timer.getSun());


    }

    public void saveTimer(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timer.getOn().setHour(onTimePicker.getHour());
            timer.getOn().setMin(onTimePicker.getMinute());
            timer.getOff().setHour(offTimePicker.getHour());
            timer.getOff().setMin(offTimePicker.getMinute());
        } else {
            timer.getOn().setHour(onTimePicker.getCurrentHour());
            timer.getOn().setMin(onTimePicker.getCurrentMinute());
            timer.getOff().setHour(offTimePicker.getCurrentHour());
            timer.getOff().setMin(offTimePicker.getCurrentMinute());
        }
        timer.setMon(monCheckBox.isChecked());
        timer.setTue(tueCheckBox.isChecked());
        timer.setWed(wedCheckBox.isChecked());
        timer.setThu(thuCheckBox.isChecked());
        timer.setFri(friCheckBox.isChecked());
        timer.setSat(satCheckBox.isChecked());
        timer.setSun(sunCheckBox.isChecked());

        Intent intent = new Intent(this, MainActivity.class);
        // The edited timer goes back as timer.toString() under the same TIMER_MESSAGE key it
        // arrived with, and the SAVE_TIMER_MESSAGE extra marks the request as a save.
        intent.putExtra(MainActivity.TIMER_MESSAGE, timer.toString());
        intent.putExtra(MainActivity.SAVE_TIMER_MESSAGE, "TRUE");
        // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing MainActivity and
        // hands this intent to that instance instead of creating a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void deleteTimer(View view) {
        Intent intent = getIntent();
        String newTimerMessage = intent.getStringExtra(MainActivity.NEW_TIMER_MESSAGE);
        // Without a NEW_TIMER_MESSAGE extra, the timer is sent back with a DELETE marker. With
        // that extra, the screen just closes and MainActivity receives nothing.
        if (newTimerMessage == null) {
            Intent mainActivityIntent = new Intent(this, MainActivity.class);
            mainActivityIntent.putExtra(MainActivity.TIMER_MESSAGE, timer.toString());
            mainActivityIntent.putExtra(MainActivity.DELETE_TIMER_MESSAGE, "TRUE");
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(mainActivityIntent);
        } else {
            finish();
        }
    }
}
