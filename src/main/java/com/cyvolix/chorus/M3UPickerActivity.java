/*
 * Runs a file picker that shows directories and only files ending in ".m3u" or ".M3U". getFragment
 * builds the picker's own fragment and hands all picker options to it unchanged.
 */
package com.cyvolix.chorus;

import android.annotation.SuppressLint;
import android.view.View;

import com.nononsenseapps.filepicker.AbstractFilePickerActivity;
import com.nononsenseapps.filepicker.AbstractFilePickerFragment;
import com.nononsenseapps.filepicker.FilePickerFragment;

import java.io.File;

public class M3UPickerActivity extends AbstractFilePickerActivity<File> {

    @Override
    protected AbstractFilePickerFragment<File> getFragment(
            final String startPath, final int mode, final boolean allowMultiple,
            final boolean allowCreateDir, final boolean allowExistingFile,
            final boolean singleClick) {
        M3UPickerFragment m3UPickerFragment = new M3UPickerFragment();
        // Passes every option through unchanged, so modes and multi-select behave like the base
        // picker.
        m3UPickerFragment.setArgs(startPath, mode, allowMultiple, allowCreateDir, allowExistingFile, singleClick);
        return m3UPickerFragment;
    }

    @SuppressLint("ValidFragment")
    public static class M3UPickerFragment extends FilePickerFragment {
        /**
         * The system rebuilds fragments through a public no-argument constructor.
         */
        public M3UPickerFragment(){}

        // Hides every file that is not an M3U playlist
        @Override
        public void onBindViewHolder(DirViewHolder holder, int position, File item) {
            super.onBindViewHolder(holder, position, item);
            // Rows are reused, so one that an earlier file hid is shown again.
            holder.itemView.setVisibility(View.VISIBLE);
            // Directories always stay visible so the user can move through folders.
            if (isDir(item))
                return;
            // Only these two exact cases pass, so a file ending in ".M3u" is hidden.
            if (!item.getPath().endsWith(".m3u") && !item.getPath().endsWith(".M3U")){
                holder.itemView.setVisibility(View.GONE);
            }
        }
    }
}
