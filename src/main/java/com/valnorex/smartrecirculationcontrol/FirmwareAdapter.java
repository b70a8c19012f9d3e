/*
 * Lists firmware entries from a fixed array in a RecyclerView with single-choice radio buttons,
 * optionally showing only entries whose type equals a filter string. Changing the filter rebuilds
 * the shown array and clears the selection. Both clearing and clicking report to the owning
 * FirmwareUpdateActivity through firmwareSelected, so the activity must accept that call already
 * during construction. getSelectedFirmware returns the chosen entry of the filtered array, or
 * null.
 */
package com.valnorex.smartrecirculationcontrol;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Firmware adapter class to assist in populating a list with firmware available
 */
public class FirmwareAdapter extends RecyclerView.Adapter {

    private final FirmwareUpdateActivity context;
    private final Firmware[] allFirmwares;
    private Firmware[] filteredFirmwares;
    /**
     * Position in filteredFirmwares of the chosen entry, or -1 when nothing is chosen.
     */
    private int mSelectedItem = -1;
    private String filterValue = null;

    public FirmwareAdapter(FirmwareUpdateActivity context, Firmware[] allFirmwares, String filterValue) {
        this.context = context;
        this.allFirmwares = allFirmwares;
        setFilterValue(filterValue);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_firmware, parent, false);
        return new FirmwareViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Firmware firmware = filteredFirmwares[position];
        final FirmwareViewHolder firmwareViewHolder = (FirmwareViewHolder) holder;

        // Bind firmware data to views
        firmwareViewHolder.productNameRadioButton.setText(firmware.getName());
        firmwareViewHolder.fwVersionTextView.setText(firmware.getVersion());

        // Check state is set on every bind because holders are reused, so only the row at
        // mSelectedItem stays checked.
        firmwareViewHolder.productNameRadioButton.setChecked(mSelectedItem == position);

        // Installed firmware is shown unchecked and disabled, so it cannot be clicked into the
        // selection. Other rows are re-enabled because a reused holder may have been disabled.
        if(firmware.getInstalled()) {
            firmwareViewHolder.productNameRadioButton.setChecked(false);
            firmwareViewHolder.productNameRadioButton.setEnabled(false);
        } else {
            firmwareViewHolder.productNameRadioButton.setEnabled(true);
        }
    }

    @Override
    public int getItemCount() {
        return filteredFirmwares.length;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
        filterItems();
    }

    private void filterItems() {
        // Clears the selection first so an old index never points into the new, possibly shorter
        // array. The view itself is not refreshed here.
        mSelectedItem = -1;
        context.firmwareSelected(false);
        if(filterValue == null) {
            filteredFirmwares = allFirmwares;
        } else {
            ArrayList <Firmware> fwArray = new ArrayList<Firmware>();
            for(Firmware fw : allFirmwares) {
                // Exact, case-sensitive match of type against the filter; when nothing matches,
                // the result is a zero-length array and an empty list.
                if(fw.getType().equals(filterValue)) {
                    fwArray.add(fw);
                }
            }
            filteredFirmwares = fwArray.toArray(new Firmware[0]);
        }
    }

    public Firmware getSelectedFirmware() {
        if(mSelectedItem == -1) {
            return null;
        } else {
            return filteredFirmwares[mSelectedItem];
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class FirmwareViewHolder extends RecyclerView.ViewHolder {

        public final View view;
        public final TextView fwVersionTextView;
        public final RadioButton productNameRadioButton;

        public FirmwareViewHolder(View view) {

            super(view);

            this.view = view;

            // Bind views
            fwVersionTextView = view.findViewById(R.id.fwVersionTextView);
            fwVersionTextView.measure(0, 0);
            productNameRadioButton = view.findViewById(R.id.productNameRadioButton);
            // The radio button's width is the screen width minus the version view's natural width
            // minus 140 pixels, for example 1080 - 200 - 140 = 740. The version view is measured
            // unconstrained before any firmware is bound, so the measurement uses the layout's
            // initial text.
            productNameRadioButton.getLayoutParams().width = view.getContext().getResources().getDisplayMetrics().widthPixels - fwVersionTextView.getMeasuredWidth() - 140;

            // Select the clicked firmware and refresh the list
            productNameRadioButton.setOnClickListener((View clickedView) -> {
                // Redrawing every row after recording the new position unchecks the previously
                // selected row.
                mSelectedItem = getAdapterPosition();
                context.firmwareSelected(true);
                notifyDataSetChanged();
            });
        }
    }

}
