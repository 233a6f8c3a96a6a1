package com.cyvolix.chorus.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nhaarman.listviewanimations.ArrayAdapter;

import java.util.ArrayList;

/**
 * Shows "name\tip\tport" entries as the user's name above "ip:port".
 */
public class UsersAdapter extends ArrayAdapter<String> {

    public UsersAdapter(ArrayList<String> users) {
        super(users);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }

        String[] user = getItem(position).split("\t");
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(user[0]);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(user[1] + ":" + user[2]);

        return convertView;
    }
}
