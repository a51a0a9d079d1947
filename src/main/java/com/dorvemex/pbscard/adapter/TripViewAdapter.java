/*
 * Shows trips in a list, one row per trip with the customer name, pickup address and destination
 * address. getView inflates a new row on every call, ignoring convertView, and passes each field
 * through getTextOrNa so missing values display uniformly.
 */
package com.dorvemex.pbscard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorvemex.pbscard.R;
import com.dorvemex.pbscard.model.TripResponse;

import java.util.List;

public class TripViewAdapter extends ArrayAdapter<TripResponse> {
    public TripViewAdapter(Context context, int resource, List<TripResponse> tripData) {
        super(context, resource, tripData);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View tripRowView = inflater.inflate(R.layout.list_trip_row, parent, false);

        TextView customerNameTextView = tripRowView.findViewById(R.id.customer_name);
        TextView pickupAddressTextView = tripRowView.findViewById(R.id.pickup_address);
        TextView destinationAddressTextView = tripRowView.findViewById(R.id.destination_address);

        customerNameTextView.setText(getTextOrNa(getItem(position).getCustomerName()));
        pickupAddressTextView.setText(getTextOrNa(getItem(position).getPickupAddress()));
        destinationAddressTextView.setText(getTextOrNa(getItem(position).getDestinationAddress()));

        return tripRowView;

    }

    /**
     * Returns "N/A" for null, for the empty string and for the literal text "null" in any case.
     * For example, "NULL" becomes "N/A", while a single space passes through, because only length
     * and that literal are checked.
     */
    private String getTextOrNa(String text) {
        if (null != text && text.length() >= 1 && !text.equalsIgnoreCase("null")) {
            return text;
        } else {
            return "N/A";
        }
    }
}
