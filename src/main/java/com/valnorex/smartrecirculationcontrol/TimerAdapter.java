package com.valnorex.smartrecirculationcontrol;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter class for displaying timers in a ListView.
 * Manages the association between timer data and corresponding views.
 */
public class TimerAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<Timer> mDataSource;
    private final LayoutInflater mInflater;

    // Constructor for TimerAdapter
    public TimerAdapter(Context context, List<Timer> items) {
        mContext = context;
        mDataSource = items;
        // The inflater is fetched once and reused for every new row.
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // How many items are in the data set represented by this Adapter.
    @Override
    public int getCount() {
        return mDataSource.size();
    }

    // Get the data item associated with the specified position in the data set.
    @Override
    public Object getItem(int position) {
        return mDataSource.get(position);
    }

    // Get the row id associated with the specified position in the list.
    @Override
    public long getItemId(int position) {
        // The row id is just the position. The number shown in each row is position+1.
        return position;
    }

    // Get a View that displays the data at the specified position in the data set.
    // This method is called each time the ListView needs to display a new item.
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Check if a reusable view is available (convertView)
        View timerView;

        if (convertView == null) {
            // Create a new ViewHolder and corresponding view if reusable view is not available
            viewHolder = new ViewHolder();
            // attachToRoot is false because the ListView adds the row itself.
            timerView = mInflater.inflate(R.layout.list_item_timer, parent, false);

            // Assign references to corresponding TextViews in the ViewHolder
            viewHolder.timerIdTextView = timerView.findViewById(R.id.timerIdTextView);
            viewHolder.timerOnTextView = timerView.findViewById(R.id.timerOnTextView);
            viewHolder.timerOffTextView = timerView.findViewById(R.id.timerOffTextView);
            viewHolder.dayOfWeekTextView = timerView.findViewById(R.id.dayOfWeekTextView);
            viewHolder.timerTextView = timerView.findViewById(R.id.timerTextView);
            viewHolder.onTextView = timerView.findViewById(R.id.onTextView);
            viewHolder.offTextView = timerView.findViewById(R.id.offTextView);

            // Set the view holder as a tag for this view
            timerView.setTag(viewHolder);
        } else {
            // Get the view holder using the tag if a reusable view is available
            timerView = convertView;
            // A reused view carries the ViewHolder that was set as its tag when it was inflated,
            // so the findViewById lookups are not repeated.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Get the Timer data for the current position
        Timer timer = mDataSource.get(position);

        // Set the text for each TextView using data from the Timer object
        viewHolder.timerIdTextView.setText(String.valueOf(position+1));
        viewHolder.timerOnTextView.setText(timer.getOn().toString());
        viewHolder.timerOffTextView.setText(timer.getOff().toString());
        viewHolder.dayOfWeekTextView.setText(timer.getDayOfWeekString(mContext));

        // Change the text color based on whether the timers are enabled or not
        if(!MainActivity.smartRecirculationController.timersEnabled()) {
            viewHolder.timerTextView.setTextColor(Color.LTGRAY);
            viewHolder.onTextView.setTextColor(Color.LTGRAY);
            viewHolder.offTextView.setTextColor(Color.LTGRAY);
            viewHolder.timerIdTextView.setTextColor(Color.LTGRAY);
            viewHolder.timerOnTextView.setTextColor(Color.LTGRAY);
            viewHolder.timerOffTextView.setTextColor(Color.LTGRAY);
            viewHolder.dayOfWeekTextView.setTextColor(Color.LTGRAY);
        }
        else {
            viewHolder.timerTextView.setTextColor(Color.BLACK);
            viewHolder.onTextView.setTextColor(Color.BLACK);
            viewHolder.offTextView.setTextColor(Color.BLACK);
            viewHolder.timerIdTextView.setTextColor(Color.BLACK);
            viewHolder.timerOnTextView.setTextColor(Color.BLACK);
            viewHolder.timerOffTextView.setTextColor(Color.BLACK);
            viewHolder.dayOfWeekTextView.setTextColor(Color.BLACK);
        }

        // Return the constructed view
        return timerView;
    }

    // Method to remove a timer from the data source and update the adapter
    public void removeTimer(Timer timer) {
        // An id equal to the list size marks a timer not yet in the list, so there is nothing to
        // remove.
        if(timer.getId() == mDataSource.size()) {
            return;
        }

        mDataSource.remove(timer.getId());

        // Renumbers so that every id again equals its index. replaceTimer and later removals use
        // the id as an index.
        for(int i = 0; i < mDataSource.size(); i++) {
            mDataSource.get(i).setId(i);
        }

        // Redraws the list so the 1-based numbers shown follow the new order.
        notifyDataSetChanged();
    }

    // Method to replace a timer in the data source and update the adapter
    public void replaceTimer(Timer timer) {
        // Ids act as list indices. An id equal to the size appends, and any other id overwrites
        // that slot. An id past the size makes set throw IndexOutOfBoundsException.
        if(timer.getId() == mDataSource.size()) {
            mDataSource.add(timer);
        }
        else {
            mDataSource.set(timer.getId(), timer);
        }
        notifyDataSetChanged();
    }

    // ViewHolder class to hold references to TextViews within each list item view for improved performance.
    static class ViewHolder {
        TextView timerIdTextView;      // TextView for displaying the timer id.
        TextView timerOnTextView;      // TextView for displaying the timer on time.
        TextView timerOffTextView;     // TextView for displaying the timer off time.
        TextView dayOfWeekTextView;    // TextView for displaying the day of the week of the timer.
        TextView timerTextView;        // TextView for displaying timer
        TextView onTextView;           // TextView for displaying on
        TextView offTextView;          // TextView for displaying off
    }
}
