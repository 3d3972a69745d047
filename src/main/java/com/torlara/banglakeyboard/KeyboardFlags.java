package com.torlara.banglakeyboard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;

import com.torlara.bnkeyboard.lite.R;

/**
 * Pages of the emoji panel, one per tab icon. Page 0 shows the recent emoji, the others the sets
 * in the emoji string arrays. Each page is a grid bound to an EmojiAdapter.
 */
public class KeyboardFlags extends PagerAdapter {

    public static int tabCount = 6;
    public static int currentPage = 0;
    /**
     * Set when an emoji is committed from page 1: page 0 stays alive beside it with the old recents,
     * so it is refreshed when the pager comes back to it.
     */
    public static boolean refreshPending = false;
    private static final int[] emojiSets = {R.array.emoji_faces, R.array.emoji_people, R.array.emoji_nature,
            R.array.emoji_food, R.array.emoji_symbols};

    private Context context;
    private GridView recentGrid;

    public KeyboardFlags(Context context) {
        this.context = context;
    }

    /**
     * Binds page 0 again to the current recents.
     */
    public void refresh() {
        refreshPending = false;
        if (recentGrid != null) {
            recentGrid.setAdapter(new EmojiAdapter(context, BanglaKeyboard.recentIcons));
        }
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        GridView grid = new GridView(context);
        grid.setNumColumns(8);
        String[] emojis = position == 0 ? BanglaKeyboard.recentIcons
                : context.getResources().getStringArray(emojiSets[position - 1]);
        grid.setAdapter(new EmojiAdapter(context, emojis));
        if (position == 0) {
            recentGrid = grid;
        }
        container.addView(grid);
        return grid;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object == recentGrid) {
            recentGrid = null;
        }
        container.removeView((View) object);
    }
}
