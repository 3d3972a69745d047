/*
 * Exercises the emoji panel that key code 55021 opens in place of the key layout. The tab icons
 * and the pager move together, and a tapped emoji is committed to the field and put first in the
 * recents. The panel's space, erase and close buttons act on the text and the layout. The last
 * test counts panel uses to check when the rate-us dialog is started: only while a network is
 * active, and no more after that dialog is dismissed.
 */
package com.torlara.bnkeyboard;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.torlara.banglakeyboard.BanglaKeyboard;
import com.torlara.bnkeyboard.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EmojiPanelTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void panelChangesPagesAndATappedEmojiIsTypedAndLeadsTheRecents() {
        KeyboardHost host = new KeyboardHost(InputType.TYPE_CLASS_TEXT, 0);
        host.type(55021);
        assertEquals(View.VISIBLE, host.root.findViewById(R.id.group_emoji_grid).getVisibility());
        assertEquals(View.GONE, host.root.findViewById(R.id.group_keyboard_layout).getVisibility());
        // The pager fills its pages only in a window, as the keyboard's is on the phone.
        ((ViewGroup) host.root.getParent()).removeView(host.root);
        app.getSystemService(WindowManager.class).addView(host.root, new WindowManager.LayoutParams());
        shadowOf(getMainLooper()).idle();
        ViewPager pager = host.root.findViewById(R.id.layout_viewpager);
        host.root.findViewById(R.id.iv_tab2).performClick();
        assertEquals(1, pager.getCurrentItem());
        // The selected tab's icon is drawn at full alpha 255 and the others are dimmed to 150.
        assertEquals(255, ((ImageView) host.root.findViewById(R.id.iv_tab2)).getImageAlpha());
        assertEquals(150, ((ImageView) host.root.findViewById(R.id.iv_tab1)).getImageAlpha());

        // Pager children are in the order the pages were created, so child 1 is page 1, the first
        // set after the recents.
        GridView faces = (GridView) pager.getChildAt(1);
        // Each getView call builds a new cell, so the first emoji of the set is tapped twice and
        // the field gets its surrogate pair twice.
        faces.getAdapter().getView(0, null, faces).performClick();
        faces.getAdapter().getView(0, null, faces).performClick();
        assertEquals("\uD83D\uDE00\uD83D\uDE00", host.text());
        // The repeated emoji is kept once, at the head, ahead of the two entries stored before it.
        assertArrayEquals(new String[]{"0x1f600", "0x1F604", "0x1F496"}, BanglaKeyboard.getRecentIcons(app));

        // A commit from page 1 leaves page 0 showing the old recents, so going back to tab 1 must
        // rebind it before the grid shows 0x1F600 first.
        host.root.findViewById(R.id.iv_tab1).performClick();
        GridView recents = (GridView) pager.getChildAt(0);
        // The recents adapter returns each item as an int array of code points.
        assertArrayEquals(new int[]{0x1F600}, (int[]) recents.getAdapter().getItem(0));

        // Jumping without animation still moves the highlight to tab 3. The indicator moves to the
        // page index times currentWidth / 6, with integer division; with a width of 1080, for
        // example, that is 2 * 180 = 360.
        pager.setCurrentItem(2, false);
        assertEquals(255, ((ImageView) host.root.findViewById(R.id.iv_tab3)).getImageAlpha());
        assertEquals(2 * (ApplicationData.currentWidth / 6), host.root.findViewById(R.id.iv_indicator).getX(), 0.5f);
    }

    @Test
    public void panelSpaceEraseAndCloseButtons() {
        KeyboardHost host = new KeyboardHost(InputType.TYPE_CLASS_TEXT, 0);
        // The cursor at 4 sits after the two-char emoji. Space adds one char, the first erase
        // removes that space, and the second removes the whole surrogate pair, which leaves "ab".
        host.field.setText("ab\uD83D\uDE00");
        host.field.setSelection(4);
        host.type(55021);
        host.root.findViewById(R.id.btn_emoji_space_bar).performClick();
        host.root.findViewById(R.id.btn_emoji_earse).performClick();
        host.root.findViewById(R.id.btn_emoji_earse).performClick();
        assertEquals("ab", host.text());
        // Close gives the screen back to the key layout.
        host.root.findViewById(R.id.btn_emoji_close).performClick();
        assertEquals(View.VISIBLE, host.root.findViewById(R.id.group_keyboard_layout).getVisibility());
        assertEquals(View.GONE, host.root.findViewById(R.id.group_emoji_grid).getVisibility());
    }

    @Test
    public void fourthPanelUseOffersRateUsOnceWhileOnline() {
        KeyboardHost host = new KeyboardHost(InputType.TYPE_CLASS_TEXT, 0);
        View close = host.root.findViewById(R.id.btn_emoji_close);
        // Each use opens the panel and closes it; the first three uses start nothing.
        for (int use = 1; use <= 3; use++) {
            host.type(55021);
            close.performClick();
        }
        assertNull(shadowOf(app).getNextStartedActivity());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the fourth use starts nothing either. The next use, back online,
        // starts the rate-us dialog with its code in the dialog_code extra.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.type(55021);
        close.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        host.type(55021);
        close.performClick();
        Intent rateUs = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityLessDialog.rateUsCode, rateUs.getIntExtra("dialog_code", 0));

        // Running the dialog activity and dismissing its dialog, then idling, stops further
        // offers, so the next panel use starts nothing.
        Robolectric.buildActivity(ActivityLessDialog.class, rateUs).setup();
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(getMainLooper()).idle();
        host.type(55021);
        close.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
