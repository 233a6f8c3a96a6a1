package com.cyvolix.chorus.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nhaarman.listviewanimations.ArrayAdapter;

import de.psdev.licensesdialog.model.Notice;

import java.util.ArrayList;

/**
 * Shows each library's name above its copyright, or above its url when there is no copyright.
 */
public class AboutAdapter extends ArrayAdapter<Notice> {

    public AboutAdapter(ArrayList<Notice> notices) {
        super(notices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }

        Notice notice = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(notice.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(TextUtils.isEmpty(notice.getCopyright()) ? notice.getUrl() : notice.getCopyright());

        return convertView;
    }
}
