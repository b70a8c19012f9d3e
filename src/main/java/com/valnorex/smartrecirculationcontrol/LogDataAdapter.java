/*
 * Shows run-time logs as rows pairing an off entry with the entry after it. The list holds entries
 * in pairs: row p shows entry 2p as off and entry 2p+1 as on. Each row also shows the difference
 * between the two entries as minutes and seconds.
 */
package com.valnorex.smartrecirculationcontrol;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LogDataAdapter extends RecyclerView.Adapter {
    /**
     * Entries alternate off and on; may be null, which gives an empty list.
     */
    List<DateTimeOnOff> logs;

    public LogDataAdapter(List<DateTimeOnOff> logs) {
        this.logs = logs;
    }

    public static class LogViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView on;
        public final TextView off;
        public final TextView diff;

        public LogViewHolder(@NonNull View itemView) {
            super(itemView);
            view = itemView;
            on = view.findViewById(R.id.onLogData);
            off = view.findViewById(R.id.offLogData);
            diff = view.findViewById(R.id.timeDiff);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_log, parent, false);
        return new LogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        LogViewHolder logHolder = (LogViewHolder) holder;
        logHolder.off.setText(logs.get(position*2).toString());
        logHolder.on.setText(logs.get(position*2+1).toString());
        //show the diff
        Map<TimeUnit, Integer> timeDiff = logs.get(position*2 + 1).diff(logs.get(position*2));
        StringBuilder sb = new StringBuilder();
        sb.append("Run Time ");
        if(timeDiff.get(TimeUnit.MINUTES) < 10) {
            sb.append('0');

        }
        sb.append(timeDiff.get(TimeUnit.MINUTES));
        sb.append(':');

        if(timeDiff.get(TimeUnit.SECONDS) < 10) {
            sb.append('0');

        }
        sb.append(timeDiff.get(TimeUnit.SECONDS));
        logHolder.diff.setText(sb.toString());

    }

    @Override
    public int getItemCount() {
        // Integer division drops an unpaired last entry: 5 entries give 2 rows, and the fifth
        // entry is never shown.
        if(logs == null) {
            return 0;
        } else {
            return logs.size() / 2;
        }
    }
}
