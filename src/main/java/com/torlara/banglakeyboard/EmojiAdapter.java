/*
 * Builds emoji cells from an array of code-point strings and sends the tapped emoji to the
 * keyboard's input. The constructor parses each string once into an int array of code points,
 * keeping only entries whose code points all pass Character.isDefined. getView joins those code
 * points into the cell text. A tap replays them through the SoftKeyboard context and saves the
 * same string form as a recent entry. Positions index codeSequences directly, so count, item and
 * view all follow the same filtered order.
 */
package com.torlara.banglakeyboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.torlara.bnkeyboard.SoftKeyboard;
import com.torlara.bnkeyboard.lite.R;

import java.util.ArrayList;
import java.util.List;

public class EmojiAdapter extends BaseAdapter {

    private Context context;
    /**
     * Each entry is one displayed emoji; an emoji made of several code points keeps all of them,
     * in order.
     */
    private List<int[]> codeSequences = new ArrayList<>();

    public EmojiAdapter(Context context, String[] emojis) {
        this.context = context;
        for (String emoji : emojis) {
            // Parts joined by "_" form one emoji. Integer.decode accepts decimal, "0x" hex and
            // leading-zero octal, so "0x41_0x42" becomes {65, 66}.
            if (emoji.contains("_")) {
                String[] parts = emoji.split("_");
                int[] seq = new int[parts.length];
                boolean valid = true;
                for (int i = 0; i < seq.length; i++) {
                    seq[i] = Integer.decode(parts[i]);
                    // One undefined code point drops the whole sequence, but the remaining parts
                    // are still decoded.
                    if (valid && !Character.isDefined(seq[i])) valid = false;
                }
                if (valid) codeSequences.add(seq);
            } else {
                int code = Integer.decode(emoji);
                if (Character.isDefined(code)) codeSequences.add(new int[]{code});
            }
        }
    }

    private String codePointToString(int codePoint) {
        // Code points above the Basic Multilingual Plane become a two-char surrogate pair.
        char[] chars = Character.toChars(codePoint);
        return new String(chars);
    }

    /**
     * Works only when the context is the SoftKeyboard service. Each code point is committed on its
     * own with a key sound. The key is rebuilt as lowercase hex parts joined by "_", so {65, 66}
     * gives "0x41_0x42", the same form the constructor parses.
     */
    private void commitEmoji(int position, View view) {
        if (context instanceof SoftKeyboard) {
            int[] seq = codeSequences.get(position);
            String key = "";
            for (int code : seq) {
                ((SoftKeyboard) context).playKeySound(0);
                ((SoftKeyboard) context).commitCodePoint(code);
                key += key.equals("") ? "0x" + Integer.toHexString(code) : "_0x" + Integer.toHexString(code);
            }
            BanglaKeyboard.addRecentIcon(context, key);
            // The flag becomes true only while currentPage is 1 and is cleared on any other page.
            KeyboardFlags.refreshPending = (KeyboardFlags.currentPage == 1);
        } else {
            Toast.makeText(context, "Instance of " + context, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getCount() {
        return codeSequences.size();
    }

    @Override
    public Object getItem(int position) {
        return codeSequences.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever the filtered list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.row_emoji_icon, parent, false);
        }

        TextView emojiView = view.findViewById(R.id.tv_emoji);
        String emoji = "";
        for (int c : codeSequences.get(position)) {
            emoji = emoji + codePointToString(c);
        }
        emojiView.setText(emoji);

        // The listener is set again on every bind, so a recycled view commits the position it
        // currently shows.
        view.setOnClickListener(clicked -> commitEmoji(position, clicked));
        return view;
    }
}
