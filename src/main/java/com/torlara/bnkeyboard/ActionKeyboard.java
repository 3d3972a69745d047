/*
 * Builds the on-screen keyboard from an XML layout and hooks into the framework's parsing of that
 * layout, which calls createKeyFromXml once per key. While keys are parsed, it keeps references to
 * the enter, space, mode-change and code -101 keys, plus separate copies of the last two. It also
 * sets every key's height from the screen size, the orientation, a per-row scale and the user's
 * size setting. Later, updateActionKey relabels the enter key to fit the editor's IME action. The
 * static rowScales must be filled before construction, because parsing reads it.
 */
package com.torlara.bnkeyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.util.Log;
import android.view.inputmethod.EditorInfo;

import com.torlara.bnkeyboard.lite.R;

public class ActionKeyboard extends Keyboard {
    private Key enterKey;
    private Key spaceKey;
    private Key modeKey, modeKeyAlt;
    private Key voiceKey, voiceKeyAlt;

    private int rowCount = 0;
    private int lastRowY = 0;
    public static float[] rowScales;

    public ActionKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    /**
     * Does nothing when the layout has no key with code 10 or no editor info is given.
     */
    void updateActionKey(Resources res, EditorInfo ei) {
        if (enterKey == null || ei == null) {
            return;
        }
        Log.e("imeOptions---", ": " + ei.imeOptions);

        // The no-enter-action flag is kept by the mask, so any field that sets it falls to the
        // default. Example: IME_ACTION_SEARCH (3) with IME_FLAG_NO_ENTER_ACTION (0x40000000) masks
        // to 0x40000003, which matches no case, so the plain enter icon is used.
        switch (ei.imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
            case EditorInfo.IME_ACTION_GO:
                enterKey.iconPreview = null;
                enterKey.icon = null;
                enterKey.label = res.getText(R.string.label_go_key);
                break;
            case EditorInfo.IME_ACTION_NEXT:
                enterKey.iconPreview = null;
                enterKey.icon = null;
                enterKey.label = res.getText(R.string.label_next_key);
                break;
            case EditorInfo.IME_ACTION_DONE:
                enterKey.iconPreview = null;
                enterKey.icon = null;
                enterKey.label = res.getText(R.string.label_done_key);
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                enterKey.icon = res.getDrawable(R.mipmap.img_kb_search);
                enterKey.label = null;
                break;
            case EditorInfo.IME_ACTION_SEND:
                enterKey.iconPreview = null;
                enterKey.icon = null;
                enterKey.label = res.getText(R.string.label_send_key);
                break;
            default:
                enterKey.icon = res.getDrawable(R.mipmap.img_kb_enter);
                enterKey.label = null;
                break;
        }

        // A label supplied by the editor wins over whichever case ran above and is shown as text.
        if (ei.actionLabel != null) {
            enterKey.iconPreview = null;
            enterKey.icon = null;
            enterKey.label = ei.actionLabel;
        }
    }

    @Override
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
        Key key = new XmlKey(res, parent, x, y, parser);

        // 10 is the newline code.
        if (key.codes[0] == 10) {
            enterKey = key;
        } else if (key.codes[0] == ' ') {
            spaceKey = key;
        } else if (key.codes[0] == KEYCODE_MODE_CHANGE) {
            modeKey = key;
            // A second Key built from the same parser at the same position: it has the same
            // attributes but is a separate object that can be changed without touching the
            // laid-out key.
            modeKeyAlt = new XmlKey(res, parent, x, y, parser);
        } else if (key.codes[0] == -101) {
            voiceKey = key;
            voiceKeyAlt = new XmlKey(res, parent, x, y, parser);
        }

        // rowCount grows each time a key lies lower than every key seen before, so it gives the
        // index of the current row; rowScales needs an entry for every index reached.
        if (y > lastRowY) {
            lastRowY = y;
            rowCount++;
        }

        // Key height: a tenth of the shorter screen side, smaller in landscape,
        // scaled per row and by the user's size setting
        int minScreenDimen = Math.min(ApplicationData.screenWidth, ApplicationData.screenHeight);
        // The integer division runs before the float conversion. Example: on a 1080x2340 portrait
        // screen, 1080 / 10 = 108; with resize at 90% and a row scale of 1.0, round(108 * 1.0 *
        // 0.9) = 97 px. In landscape the base is 86.4 instead.
        float kbHeight = minScreenDimen / 10;
        kbHeight = (ApplicationData.isLandscape()) ? (kbHeight * 0.8f) : kbHeight;
        float keyboardProportion = ActivitySettings.resizeEnabled ? ActivitySettings.keyboardSizePercent / 100f : 1;
        int keyHeight = Math.round(kbHeight * rowScales[rowCount] * keyboardProportion);

        key.height = keyHeight;
        // The row's and the keyboard's default heights follow the last computed key height, so
        // keys without their own height match it.
        parent.defaultHeight = keyHeight;
        setKeyHeight(keyHeight);
        return key;
    }

    static class XmlKey extends Key {
        public XmlKey(Resources res, Keyboard.Row parent, int x, int y, XmlResourceParser parser) {
            super(res, parent, x, y, parser);
        }
    }
}
