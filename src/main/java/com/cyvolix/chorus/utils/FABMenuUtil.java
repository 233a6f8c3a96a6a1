/*
 * Builds a vertical drop-down menu of mini floating action buttons above a base button and
 * animates it open or closed. setupFABMenu must run first: it stores the drawable ids and adds one
 * hidden button per drawable to the base button's parent, giving each button the view id equal to
 * its index. triggerMenu then finds those buttons by index, rotating the base while it slides and
 * fades every item in one animator set. All state is static and so shared by every caller, and it
 * can be saved to and restored from a Bundle.
 */
package com.cyvolix.chorus.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cyvolix.chorus.R;
import com.melnykov.fab.FloatingActionButton;

/**
 * Utility class to handle the drop down FAB Menu.
 */

public class FABMenuUtil {

    /**
     * Flipped only when a whole trigger animation ends; a cancelled animation leaves it unchanged,
     * so the next trigger plays the same direction again.
     */
    private static boolean isMenuShowing = false;
    /**
     * Drawable ids of the menu items; its length decides how many items triggerMenu animates, and
     * item i carries view id i.
     */
    private static int[] menuItems = null;

    /**
     * Items are added in array order, so the item at index 0 opens closest to the base button.
     */
    public static void setupFABMenu(FloatingActionButton menuBase, int[] menuItemDrawables, int menuItemStyle, View.OnClickListener menuItemClickListener) {
        menuItems = menuItemDrawables;
        for (int i = 0; i < menuItemDrawables.length; i++) {
            setupMenuItem(menuBase, i, menuItemDrawables[i], menuItemStyle, menuItemClickListener);
        }
    }

    /**
     * Requires menuItems to have been set by setupFABMenu or onRestoreInstanceState. The direction
     * comes from isMenuShowing as it is when the child animators are built, so the base and all
     * items move the same way.
     */
    public static void triggerMenu(final FloatingActionButton menuBase) {
        AnimatorSet menuAnimatorSet = new AnimatorSet();
        menuAnimatorSet.setDuration(350);
        menuAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Blocks taps on the base while the animation runs, since a second trigger would
                // build another set from the still unchanged flag.
                menuBase.setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                menuBase.setClickable(true);
                isMenuShowing = !isMenuShowing;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // Clickability is restored on cancel too, but the flag is not flipped.
                menuBase.setClickable(true);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        // Set on the whole set, so it applies to every child animator and gives the
        // overshoot-and-settle bounce.
        menuAnimatorSet.setInterpolator(new OvershootInterpolator(2.5f));
        menuAnimatorSet.play(getBaseFABAnimator(menuBase, 360f));
        for (int i = 0; i < menuItems.length; i++) {
            menuAnimatorSet.play(getMenuItemAnimator(menuBase, i));
        }
        menuAnimatorSet.start();
    }

    private static Animator getBaseFABAnimator(final FloatingActionButton menuBase, final float degrees) {
        // Opening rotates 0 to 360 degrees and closing rotates 360 back to 0, so the base always
        // ends in its original orientation.
        return ObjectAnimator.ofFloat(menuBase, View.ROTATION, isMenuShowing ? degrees : 0, !isMenuShowing ? degrees : 0);
    }

    private static Animator getMenuItemAnimator(final FloatingActionButton menuBase, final int id) {

        // Finds the item by its index, relying on setupMenuItem having given item i the id i in
        // the same parent.
        final View menuItem = ((ViewGroup) menuBase.getParent()).findViewById(id);
        // Falls back to the measured height when the item has not been laid out yet, as happens
        // while it is still GONE.
        int itemHeight = menuItem.getHeight() == 0 ? menuItem.getMeasuredHeight() : menuItem.getHeight();
        float displayDensity = menuBase.getResources().getDisplayMetrics().density;
        // Item i opens i+1 item heights plus i+1 times 16dp above the base. For example, with 40px
        // items at density 2, item 1 goes to base Y minus 80 minus 64, that is 144px higher.
        final float initialY = menuBase.getY() - (itemHeight * (id + 1)) - (displayDensity * 16 * (id + 1));

        AnimatorSet menuItemAnimator = new AnimatorSet();
        // Opening moves from the base's Y to initialY while fading from 0 to 1; closing moves from
        // the current Y back onto the base while fading out.
        menuItemAnimator.playTogether(
                ObjectAnimator.ofFloat(menuItem, View.Y, isMenuShowing ? menuItem.getY() : menuBase.getY(), isMenuShowing ? menuBase.getY() : initialY),
                ObjectAnimator.ofFloat(menuItem, View.ALPHA, isMenuShowing ? 1.f : 0.f, !isMenuShowing ? 1.f : 0.f)
        );
        menuItemAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                menuItem.setClickable(false);
                // The item must be visible before opening starts, or the slide and fade would not
                // be seen.
                if(isMenuShowing == false) {
                    menuItem.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                menuItem.setClickable(true);
                // A true flag here means the menu was closing, so the item is hidden only once the
                // fade-out has finished.
                if(isMenuShowing == true) {
                    menuItem.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                menuItem.setClickable(true);
                if(isMenuShowing == true) {
                    menuItem.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        return menuItemAnimator;
    }

    public static boolean isMenuShowing() {
        return isMenuShowing;
    }

    public static void onSaveInstanceState(Bundle outState){
        // Saved under the keys "drawables" and "isShowing", which onRestoreInstanceState reads
        // back.
        outState.putIntArray("drawables", menuItems);
        outState.putBoolean("isShowing", isMenuShowing);
    }

    /**
     * Restores only the static fields; the item buttons themselves are put into the view tree by
     * setupFABMenu.
     */
    public static void onRestoreInstanceState(@NonNull Bundle savedInstanceState){
        isMenuShowing = savedInstanceState.getBoolean("isShowing");
        menuItems = savedInstanceState.getIntArray("drawables");
    }

    /**
     * Creates one mini button for a drawable, styles it, places it over the base and adds it
     * hidden to the base's parent, using the index as its view id.
     */
    private static FloatingActionButton setupMenuItem(FloatingActionButton menu, int id, int drawable, int style, View.OnClickListener menuItemClickListener) {
        Context context = menu.getContext();
        int[] attrs = {R.attr.fab_colorNormal, R.attr.fab_colorPressed, R.attr.fab_colorRipple, R.attr.fab_shadow};
        // Reads the four listed attributes from the given style; indexes 0 to 3 below follow the
        // order of attrs.
        TypedArray typedArray = context.obtainStyledAttributes(style, attrs);

        FloatingActionButton fab = new FloatingActionButton(menu.getContext(), null, style);

        fab.setId(id);
        fab.setType(FloatingActionButton.TYPE_MINI);
        fab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // -1 is the default passed for a missing colour, in which case the library's own colour is
        // kept.
        int value = typedArray.getColor(0, -1);
        if (value != -1) {
            fab.setColorNormal(value);
        }
        value = typedArray.getColor(1, -1);
        if (value != -1) {
            fab.setColorPressed(value);
        }
        value = typedArray.getColor(2, -1);
        if (value != -1) {
            fab.setColorRipple(value);
        }

        // The shadow follows the style only when Utils.hasLollipop() is true; otherwise it is
        // always off.
        if (Utils.hasLollipop()) {
            boolean shadow = typedArray.getBoolean(3, false);
            if (shadow) {
                fab.setShadow(true);
            } else {
                fab.setShadow(false);
            }
        } else {
            fab.setShadow(false);
        }
        typedArray.recycle();

        // These drawables get fixed colours that replace the styled ones, because this runs after
        // the style has been applied.
        if (drawable == R.drawable.img_facebook) {
            fab.setColorNormal(Color.parseColor("#3B5998"));
            fab.setColorPressed(context.getResources().getColor(R.color.app_color_dark));
            fab.setColorRipple(context.getResources().getColor(R.color.app_color_dark));
        } else if (drawable == R.drawable.img_google_plus) {
            fab.setColorNormal(Color.parseColor("#DD4B39"));
            fab.setColorPressed(Color.parseColor("#D34836"));
            fab.setColorRipple(Color.parseColor("#D34836"));
        } else if (drawable == R.drawable.img_play_store) {
            fab.setColorNormal(Color.BLACK);
            fab.setColorPressed(Color.parseColor("#616161"));
            fab.setColorRipple(Color.parseColor("#616161"));
        } else if (drawable == R.drawable.img_app_store) {
            fab.setColorNormal(Color.BLACK);
            fab.setColorPressed(Color.parseColor("#616161"));
            fab.setColorRipple(Color.parseColor("#616161"));
        }

        fab.setImageResource(drawable);
        // A copy of the base's params gives the item the same gravity and margins, so every item
        // starts stacked on the base, while the margin change below leaves the base's own params
        // untouched.
        fab.setLayoutParams(copyLayoutParams((FrameLayout.LayoutParams) menu.getLayoutParams()));
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(menuItemClickListener);

        // Zero specs mean UNSPECIFIED, giving the button's natural size before it has ever been
        // laid out.
        fab.measure(0, 0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fab.getLayoutParams();
        // For example, a 56px base, a 40px item and a 16px base margin give 28 - 20 + 16 = 24px.
        float rightMargin = params.rightMargin;
        final int width = menu.getWidth() == 0 ? menu.getMeasuredWidth() : menu.getWidth();
        // Center the menu item horizontally over the base button
        params.rightMargin = (int) (width / 2f - fab.getMeasuredWidth() / 2f + rightMargin);

        ((ViewGroup) menu.getParent()).addView(fab);
        return fab;
    }

    /**
     * Copies only width, height, gravity and the four margins.
     */
    private static FrameLayout.LayoutParams copyLayoutParams(FrameLayout.LayoutParams layoutParams) {
        FrameLayout.LayoutParams newLayoutParams = new FrameLayout.LayoutParams(layoutParams.width,
                layoutParams.height);
        newLayoutParams.gravity = layoutParams.gravity;
        newLayoutParams.bottomMargin = layoutParams.bottomMargin;
        newLayoutParams.leftMargin = layoutParams.leftMargin;
        newLayoutParams.rightMargin = layoutParams.rightMargin;
        newLayoutParams.topMargin = layoutParams.topMargin;
        return newLayoutParams;
    }
}
