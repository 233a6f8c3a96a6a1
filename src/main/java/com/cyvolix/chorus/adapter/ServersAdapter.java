package com.cyvolix.chorus.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows "name\tip" entries as the server's name above its address.
 */
public class ServersAdapter extends ArrayAdapter<String> {

    public ServersAdapter(Context context, ArrayList<String> servers) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, servers);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        String[] server = getItem(position).split("\t");
        ((TextView) view.findViewById(android.R.id.text1)).setText(server[0]);
        ((TextView) view.findViewById(android.R.id.text2)).setText(server[1]);
        return view;
    }
}
