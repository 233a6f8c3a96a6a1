/*
 * Shows an about screen with a list of library license notices and a floating social button that
 * opens a menu of links. onCreate builds the list, and each tap on a row opens a license dialog
 * for that notice. The social button and its menu entries share one onClick: the button toggles
 * the menu, and each menu entry opens a web page. The menu's open or closed state goes through
 * static FABMenuUtil calls, so it is set up on focus and carried across recreation from here.
 */
package com.cyvolix.chorus;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.cyvolix.chorus.adapter.AboutAdapter;
import com.cyvolix.chorus.utils.FABMenuUtil;
import com.melnykov.fab.FloatingActionButton;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.licenses.BSD3ClauseLicense;
import de.psdev.licensesdialog.licenses.MITLicense;
import de.psdev.licensesdialog.model.Notice;

import java.util.ArrayList;

/**
 * Lists the used libraries with their licenses and offers links to the app's pages
 */
public class AboutActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Created empty in onCreate and filled once by loadItems. The row click listener reads notices
     * back from it by position.
     */
    private AboutAdapter aboutAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Starts empty so the list can be wired up first. loadItems fills it at the end of
        // onCreate.
        aboutAdapter = new AboutAdapter(new ArrayList<Notice>());

        DynamicListView listView = (DynamicListView) findViewById(R.id.libraries);
        // Wraps the adapter only to animate rows as they appear. The click listener still reads
        // notices from aboutAdapter at the tapped position.
        SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(aboutAdapter);
        // The list only displays notices, so dragging and swiping rows are turned off.
        listView.disableDragAndDrop();
        listView.disableSwipeToDismiss();
        listView.setAdapter(swingBottomInAnimationAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Each dialog shows only the single notice that was tapped, not the whole list.
                new LicensesDialog.Builder(AboutActivity.this)
                        .setNotices(aboutAdapter.getItem(position))
                        .build()
                        .show();
            }
        });
        // The activity handles both the button and, through onClick, the menu entries.
        findViewById(R.id.social).setOnClickListener(this);

        // The adapter is new on every start, a recreation from saved state included, so it is
        // filled each time.
        loadItems();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Runs on every focus gain, not only the first, and only once the window is visible.
            // The activity is passed as the listener, so menu entries reach onClick.
            FABMenuUtil.setupFABMenu((FloatingActionButton) findViewById(R.id.social), new int[]{
                            R.drawable.img_play_store,
                            R.drawable.img_app_store,
                            R.drawable.img_facebook,
                            R.drawable.img_google_plus,
                            R.drawable.img_xda
                    }, R.style.AppTheme_FABMenu, this
            );
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share, menu);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Menu state lives behind static FABMenuUtil calls and is not in the activity's views, so
        // it is written to the bundle here.
        FABMenuUtil.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads back what onSaveInstanceState stored, so an open menu survives recreation.
        FABMenuUtil.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // All three home ids mean the same up action and just go back.
        switch (item.getItemId()) {
            case R.id.home:
            case R.id.homeAsUp:
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.share:
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                // The text joins two string resources around two store links, one built from this
                // app's package name.
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_string_1) + "\n" +
                        "http://play.google.com/store/apps/details?id=" + getPackageName() + "\n" +
                        "https://apps.example/app/id0000000" + "\n" +
                        getString(R.string.share_string_2));

                // The chooser lets the user pick which app receives the plain text.
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
        }

        // Every item, handled or not, still ends with the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The bound of 11 matches getNotice's cases 0 to 10, so each added notice is non-null.
     */
    private void loadItems() {
        for (int i = 0; i < 11; i++) {
            aboutAdapter.add(getNotice(i));
        }
    }

    private Notice getNotice(int position) {
        Notice notice = null;
        switch (position) {
            case 0:
                notice = new Notice("CircleImageView", "https://github.com/hdodenhof/CircleImageView", "Copyright 2014 Henning Dodenhof",
                        new ApacheSoftwareLicense20());
                break;
            case 1:
                notice = new Notice("FloatingActionButton", "https://github.com/makovkastar/FloatingActionButton", "Copyright (c) 2014 Oleksandr Melnykov",
                        new MITLicense());
                break;
            case 2:
                notice = new Notice("LicensesDialog", "https://github.com/PSDev/LicensesDialog", "Copyright 2013 Philip Schiffer",
                        new ApacheSoftwareLicense20());
                break;
            case 3:
                notice = new Notice("ListViewAnimations", "https://github.com/nhaarman/ListViewAnimations", "Copyright 2014 Niek Haarman",
                        new ApacheSoftwareLicense20());
                break;
            case 4:
                notice = new Notice("Android-MarqueeView", "https://github.com/ened/Android-MarqueeView", "Copyright (c) 2013, Sebastian Roth",
                        new BSD3ClauseLicense());
                break;
            case 5:
                notice = new Notice("MaterialRippleLayout", "https://github.com/balysv/material-ripple", "Copyright 2014 Balys Valentukevicius",
                        new ApacheSoftwareLicense20());
                break;
            case 6:
                notice = new Notice("NineOldAndroids", "https://github.com/JakeWharton/NineOldAndroids/", "Copyright 2012 Jake Wharton",
                        new ApacheSoftwareLicense20());
                break;
            case 7:
                notice = new Notice("ShowcaseView", "https://github.com/amlcurran/ShowcaseView", "Copyright Alex Curran (@amlcurran) \u00a9 2012-2014. All rights reserved.",
                        new ApacheSoftwareLicense20());
                break;
            case 8:
                notice = new Notice("SnackBar", "https://github.com/nispok/snackbar", "",
                        new MITLicense());
                break;
            case 9:
                notice = new Notice("TextDrawable", "https://github.com/amulyakhare/TextDrawable", "",
                        new MITLicense());
                break;
            case 10:
                notice = new Notice("ViewPagerTransforms", "https://github.com/ToxicBakery/ViewPagerTransforms", "",
                        new ApacheSoftwareLicense20());
                break;
            default:
                break;
        }

        return notice;
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        String url = "";

        // ids 0-4 belong to the entries of the FAB menu
        switch (view.getId()) {
            case 0:
                url = "https://store.example/apps/details?id=com.example.app";
                break;
            case 1:
                url = "https://apps.example/app/id0000000";
                break;
            case 2:
                url = "https://social.example/app-page";
                break;
            case 3:
                url = "https://profile.example/about";
                break;
            case 4:
                url = "https://forum.example/showthread.php?t=0000000";
                break;
            case R.id.social:
                ((FloatingActionButton) view).setImageResource(FABMenuUtil.isMenuShowing() ? R.drawable.ic_chorus_notification : R.drawable.ic_action_close);
                FABMenuUtil.triggerMenu((FloatingActionButton) findViewById(R.id.social));
                // Returns early so that toggling the menu never starts a view intent.
                return;
        }

        // The new task flag sends the link to whichever app handles it, such as a browser.
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
