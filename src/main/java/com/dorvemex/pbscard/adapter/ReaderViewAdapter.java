/*
 * Shows Stripe Terminal readers in a list, one row per reader with its device type and serial
 * number. getView inflates a new row on every call and does not reuse convertView.
 */
package com.dorvemex.pbscard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorvemex.pbscard.R;
import com.stripe.stripeterminal.external.models.Reader;

import java.util.List;

public class ReaderViewAdapter extends ArrayAdapter<Reader> {
    public ReaderViewAdapter(Context context, int resource, List<Reader> readers) {
        super(context, resource, readers);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View readerRowView = inflater.inflate(R.layout.list_reader_row, parent, false);

        TextView idTextView = readerRowView.findViewById(R.id.reader_id);
        TextView serialNumberTextView = readerRowView.findViewById(R.id.reader_serial_number);

        // name() yields the enum constant's declared name, which is shown as-is rather than as a
        // display label.
        String readerType = getItem(position).getDeviceType().name();

        idTextView.setText(readerType);
        serialNumberTextView.setText(getItem(position).getSerialNumber());

        return readerRowView;

    }

}
