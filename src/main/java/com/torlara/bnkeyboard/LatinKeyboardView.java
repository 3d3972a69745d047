/*
 * Paints every key of the keyboard itself, since onDraw never calls the superclass drawing, and
 * turns long presses into alternate key codes sent to the action listener. Each draw picks a
 * background by key category and pressed state, then draws either the label text or a centered,
 * tinted icon. Paints and key backgrounds are cached in fields and rebuilt only when missing or
 * when the static paintsDirty or drawablesDirty flags are set. onDraw clears both flags, so other
 * code sets them to restyle on the next draw. Layout identity, shift lock, night mode and phonetic
 * mode are read from static fields of SoftKeyboard and ActivitySettings.
 */
package com.torlara.bnkeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.NinePatchDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.torlara.bnkeyboard.lite.R;

import java.util.List;

public class LatinKeyboardView extends KeyboardView {
    /**
     * Set to true to have the next onDraw rebuild all text paints and reread the colors; onDraw
     * resets it to false.
     */
    public static boolean paintsDirty = true;
    /**
     * Set to true to have the next onDraw reload all key backgrounds, which is also the only time
     * the night-mode alpha is applied to them.
     */
    public static boolean drawablesDirty = true;
    private Paint keyTextPaint, subScriptPaint, primaryTextPaint, secondaryTextPaint, largeTextPaint;
    /**
     * White doubles as the not-yet-loaded marker: while either color is white, the resource colors
     * are reread on every draw.
     */
    private int keyTextColor = Color.WHITE, subTextColor = Color.WHITE, iconColor = Color.WHITE;
    private NinePatchDrawable normalKeyBg, specialKeyBg,  deepKeyBg, spaceKeyBg,
            normalPressedBg, specialPressedBg,  deepPressedBg, spacePressedBg;
    private Context context;
    private Vibrator vibrator;

    public LatinKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        vibrator = (Vibrator)this.context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Shared by the long-press branches that give haptic feedback; it sets
     * SoftKeyboard.skipVibrate before a 40 ms vibration.
     */
    private void vibrateKey() {
        SoftKeyboard.skipVibrate = true;
        vibrator.vibrate(40);
    }

    @Override
    public void onDraw(Canvas canvas) {

        Keyboard keyboard = getKeyboard();
        List<Keyboard.Key> keys = keyboard.getKeys();
        // Layouts are compared by reference, so only these four SoftKeyboard instances count as
        // English.
        boolean englishLanguage = (keyboard == SoftKeyboard.englishKeyboard
                || keyboard == SoftKeyboard.englishSymbolKeyboard
                || keyboard == SoftKeyboard.englishNumlessKeyboard
                || keyboard == SoftKeyboard.englishNumlessSymbolKeyboard);
        float keyboardScale = 1f;
        int backgroundAlpha = 255;

        if(ActivitySettings.resizeEnabled) {
            // For example, a keyboardSizePercent of 80 gives a scale of 0.8, which shrinks the 17
            // sp key text to 13.6 sp.
            keyboardScale = ActivitySettings.keyboardSizePercent / 100f;
        }

        // In night mode the night colors replace the day ones and the icon color gets its own
        // value; in day mode icons share the key text color.
        if(keyTextColor == Color.WHITE || iconColor == Color.WHITE || paintsDirty){
            keyTextColor= context.getResources().getColor(R.color.colorKeyText);
            subTextColor = context.getResources().getColor(R.color.colorKeyTextSP);
            iconColor = keyTextColor;
            if(SoftKeyboard.nightMode){
                keyTextColor = context.getResources().getColor(R.color.NightModeColorKeyText);
                subTextColor = context.getResources().getColor(R.color.NightModeColorKeyTextSP);
                iconColor = context.getResources().getColor(R.color.NightModeColorKeyIcon);
            }
        }

        if(subScriptPaint == null || paintsDirty){
            subScriptPaint = new Paint();
            subScriptPaint.setAntiAlias(true);
            subScriptPaint.setTextAlign(Paint.Align.CENTER);
            subScriptPaint.setColor(context.getResources().getColor(R.color.colorKeySubScript));
            // Sizes are given in sp, converted to pixels with the display metrics, then truncated;
            // for example, 10 sp at scale 0.8 and a scaled density of 3 gives 24 px.
            int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    10 * keyboardScale, getResources().getDisplayMetrics());
            subScriptPaint.setTextSize(pixel);
        }

        if(keyTextPaint == null || paintsDirty){
            keyTextPaint = new Paint();
            keyTextPaint.setAntiAlias(true);
            keyTextPaint.setTextAlign(Paint.Align.CENTER);
            keyTextPaint.setColor(iconColor);
            int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    17 * keyboardScale, getResources().getDisplayMetrics());
            keyTextPaint.setTextSize(pixel);
        }

        if(primaryTextPaint == null || paintsDirty){
            primaryTextPaint = new Paint();
            primaryTextPaint.setAntiAlias(true);
            primaryTextPaint.setTextAlign(Paint.Align.CENTER);
            primaryTextPaint.setColor(keyTextColor);
            int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    20 * keyboardScale, getResources().getDisplayMetrics());
            primaryTextPaint.setTextSize(pixel);
        }

        if(secondaryTextPaint == null || paintsDirty){
            secondaryTextPaint = new Paint();
            secondaryTextPaint.setAntiAlias(true);
            secondaryTextPaint.setTextAlign(Paint.Align.CENTER);
            secondaryTextPaint.setColor(subTextColor);
            int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    20 * keyboardScale, getResources().getDisplayMetrics());
            secondaryTextPaint.setTextSize(pixel);
        }

        if(largeTextPaint == null || paintsDirty){
            largeTextPaint = new Paint();
            largeTextPaint.setAntiAlias(true);
            largeTextPaint.setTextAlign(Paint.Align.CENTER);
            largeTextPaint.setColor(keyTextColor);
            int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    22 * keyboardScale, getResources().getDisplayMetrics());
            largeTextPaint.setTextSize(pixel);
        }

        // Bangla layouts use the 20 sp primary paint, while English layouts and the symbol
        // keyboard use the 22 sp large paint.
        Paint usable = (englishLanguage == false && keyboard != SoftKeyboard.symbolKeyboard) ? primaryTextPaint : largeTextPaint;

        if(SoftKeyboard.nightMode) {
            // Night mode makes the unpressed backgrounds nearly transparent, 23 of 255; pressed
            // backgrounds are never given an alpha.
            backgroundAlpha = 23;
        }

        // All four pressed states load the same drawable, so a pressed key looks alike in every
        // category.
        if(normalPressedBg == null || drawablesDirty){
            normalPressedBg = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.key_2_normal_p);
        }
        if(specialPressedBg == null || drawablesDirty){
            specialPressedBg = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.key_2_normal_p);
        }
        if(spacePressedBg == null || drawablesDirty){
            spacePressedBg = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.key_2_normal_p);
        }
        if(deepPressedBg == null || drawablesDirty){
            deepPressedBg = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.key_2_normal_p);
        }

        if(normalKeyBg == null || drawablesDirty) {
            normalKeyBg = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.key_2_normal);
            normalKeyBg.setAlpha(backgroundAlpha);
        }
        if(specialKeyBg == null || drawablesDirty) {
            specialKeyBg = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.key_2_special);
            specialKeyBg.setAlpha(backgroundAlpha);
        }

        if(spaceKeyBg == null || drawablesDirty) {
            spaceKeyBg = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.key_2_normal);
            spaceKeyBg.setAlpha(backgroundAlpha);
        }

        if(deepKeyBg == null || drawablesDirty) {
            deepKeyBg = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.key_2_deep);
            deepKeyBg.setAlpha(backgroundAlpha);
        }

        // The flags are cleared only after every cached object is rebuilt, so one draw pays the
        // cost and later draws reuse the caches.
        paintsDirty = false;
        drawablesDirty = false;

        for (final Keyboard.Key key : keys) {
            int keyCode = key.codes[0];
            NinePatchDrawable background;
            // First match wins: a locked shift key and Bangla vowel or sign keys get the special
            // background. Then comes space (32), then control keys other than the dot on the
            // symbol keyboard, and every other key gets the normal one.
            if ((SoftKeyboard.shiftLocked && keyCode == Keyboard.KEYCODE_SHIFT) || SoftKeyboard.banglaVowelCodes.contains(keyCode) ||
                    SoftKeyboard.banglaSignCodes.contains(keyCode)) {
                if (key.pressed) {
                    // One drawable serves every key of a category, so its bounds are reset to this
                    // key's rectangle right before it is drawn.
                    specialPressedBg.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
                    background = specialPressedBg;
                } else {
                    specialKeyBg.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
                    background = specialKeyBg;
                }
            } else if (keyCode == 32) {
                if (key.pressed) {
                    spacePressedBg.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
                    background = spacePressedBg;
                } else {
                    spaceKeyBg.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
                    background = spaceKeyBg;
                }
            } else if (SoftKeyboard.controlKeyCodes.contains(keyCode) &&
                    !(keyboard == SoftKeyboard.symbolKeyboard && keyCode == Character.codePointAt(".", 0))) {
                if (key.pressed) {
                    deepPressedBg.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
                    background = deepPressedBg;
                } else {
                    deepKeyBg.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
                    background = deepKeyBg;
                }
            } else {
                if (key.pressed) {
                    normalPressedBg.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
                    background = normalPressedBg;
                } else {
                    normalKeyBg.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
                    background = normalKeyBg;
                }
            }

            background.draw(canvas);

            // Keys with a label are drawn as text and keys without one as icons, so every
            // label-less key needs a non-null icon.
            if (key.label != null) {
                if (SoftKeyboard.specialKeyCodes.contains(keyCode)) {
                    // drawText takes a baseline, so adding a third of the text size to the
                    // vertical center roughly centers the glyphs; a key at y 100 with height 60
                    // and 60 px text gets a baseline of 150.
                    canvas.drawText(key.label.toString(), key.x + key.width / 2,
                            key.y + key.height / 2 + keyTextPaint.getTextSize() / 3, keyTextPaint);
                } else if (isShifted() && keyCode != Character.toUpperCase(keyCode)) {
                    canvas.drawText(String.valueOf((char) Character.toUpperCase(keyCode)), key.x + key.width / 2,
                            key.y + key.height / 2 + usable.getTextSize() / 3, usable);
                } else {
                    // 46 matches on any layout, and 2404 only on the dot key, whose label stays
                    // "." while its code follows the mode.
                    if ((keyCode == 2404 && ".".contentEquals(key.label) ||
                            keyCode == 46)) {
                        // The dot key's label and code follow the phonetic mode
                        String label = SoftKeyboard.phoneticMode?"\u09f7":".";
                        // The key's code is rewritten here, during drawing, so after phoneticMode
                        // changes the key keeps sending its old code until the view redraws.
                        key.codes[0] = SoftKeyboard.phoneticMode?2404: 46;
                        canvas.drawText(label, key.x + key.width / 2,
                                key.y + key.height / 2 + usable.getTextSize() / 3, usable);
                    } else if (SoftKeyboard.nightMode && SoftKeyboard.banglaLetterCodes.contains(keyCode)) {
                        canvas.drawText(key.label.toString(), key.x + key.width / 2,
                                key.y + key.height / 2 + secondaryTextPaint.getTextSize() / 3, secondaryTextPaint);
                    } else {
                        canvas.drawText(key.label.toString(), key.x + key.width / 2,
                                key.y + key.height / 2 + usable.getTextSize() / 3, usable);
                    }
                }
                if(key.popupCharacters != null && keyboard != SoftKeyboard.symbolKeyboard){
                    // The popup hint sits near the top right corner. Its baseline is a fifth of
                    // the key height down for a comma and the height divided by 3.5 otherwise. Its
                    // center is inset by 3% of the start-up screen width, 32.4 px on a 1080 px
                    // screen.
                    float y =  key.popupCharacters.toString().equals(",") ? key.height / 5 : key.height / 3.5f;
                    canvas.drawText(key.popupCharacters.toString(),key.x + (key.width - (ApplicationData.screenWidth * 0.03f)),
                            key.y + y, subScriptPaint);
                }

            } else {
                // The shift icon follows the state on each draw, with lock taking priority over
                // plain shift.
                if (keyCode == Keyboard.KEYCODE_SHIFT && SoftKeyboard.shiftLocked) {
                    key.icon = getResources().getDrawable(R.mipmap.img_kb_shift_lock_2);
                } else if (keyCode == Keyboard.KEYCODE_SHIFT && isShifted()) {
                    key.icon = getResources().getDrawable(R.mipmap.img_kb_shift_lock_1);
                } else if (keyCode == Keyboard.KEYCODE_SHIFT) {
                    key.icon = getResources().getDrawable(R.mipmap.img_kb_shift_normal);
                }

                // Icons are squares of 80% of the key's shorter side, centered; a 100 by 60 key
                // gets a 48 px icon placed 26 px from the left and 6 px from the top.
                int dim = (int) (0.8 * (key.width < key.height ? key.width : key.height));
                key.icon.setBounds(key.x + (key.width / 2 - dim / 2),
                        key.y + (key.height / 2 - dim / 2),
                        key.x + (key.width / 2 - dim / 2) + dim,
                        key.y + (key.height / 2 - dim / 2) + dim);
                // SRC_IN recolors the icon's opaque pixels; key 56001 uses the sub-text color at
                // night and the key text color by day, and every other icon uses the icon color.
                key.icon.setColorFilter(keyCode == 56001 ?
                                (SoftKeyboard.nightMode ? subTextColor : keyTextColor) : iconColor,
                        PorterDuff.Mode.SRC_IN);
                key.icon.draw(canvas);

                // Except on the symbol keyboard, the space key gets a second, smaller icon in its
                // top right corner, 55% of the main icon's side, 5 px from the right edge and 3 px
                // from the top. It is tinted with the icon color in phonetic mode and the
                // subscript color otherwise.
                if (keyCode == 32 && keyboard != SoftKeyboard.symbolKeyboard) {
                    int sideLen = (int) (dim * 0.55);
                    key.icon = getResources().getDrawable(R.mipmap.img_kb_avro);
                    key.icon.setBounds(key.x + (key.width - sideLen - 5),
                            key.y + 3,
                            key.x + key.width - 5,
                            key.y + sideLen + 3);
                    if (SoftKeyboard.phoneticMode) {
                        key.icon.setColorFilter(iconColor,
                                PorterDuff.Mode.SRC_IN);
                    } else {
                        key.icon.setColorFilter(context.getResources().getColor(R.color.colorKeySubScript),
                                PorterDuff.Mode.SRC_IN);
                    }

                    key.icon.draw(canvas);
                    // key.icon is put back to the spacebar drawable because the next draw paints
                    // whatever it holds at the centered position.
                    key.icon = getResources().getDrawable(R.mipmap.img_kb_spacebar);
                }

                // The icon is swapped after this key was drawn, so the change shows on the
                // following draw: English layouts show the Bangla icon and the others show the
                // English one.
                if (keyCode == 55011 ||
                        keyCode == 55012) {
                    key.icon = englishLanguage == true ? getResources().getDrawable(R.mipmap.img_kb_bangla)
                            : getResources().getDrawable(R.mipmap.img_kb_english);
                }
            }
        }
    }

    @Override
    protected boolean onLongPress(Keyboard.Key key) {
        // Each handled branch returns true so the default long-press popup does not open. Explicit
        // codes are checked before popupCharacters, so digit keys send their mapped code even when
        // they also carry popup characters.
        int keyCode = key.codes[0];
        if (keyCode == Keyboard.KEYCODE_CANCEL) {
            // Sends -100 without vibrating, unlike every other handled branch.
            getOnKeyboardActionListener().onKey(-100, null);
            return true;
        } else if (keyCode == Keyboard.KEYCODE_SHIFT) {
            vibrateKey();
            // Long-pressing shift toggles the lock and sets the shifted state to match it.
            SoftKeyboard.shiftLocked = !SoftKeyboard.shiftLocked;
            setShifted(SoftKeyboard.shiftLocked);
            return true;
        } else if (keyCode == 32) {
            vibrateKey();
            getOnKeyboardActionListener().onKey(55013, null);
            return true;
        } else if (keyCode == 120) {
            vibrateKey();
            getOnKeyboardActionListener().onKey(61001, null);
            return true;
        } else if (keyCode == 99
                || keyCode == 2453) {
            vibrateKey();
            getOnKeyboardActionListener().onKey(61002, null);
            return true;
        } else if (keyCode == 118
                || keyCode == 2474) {
            vibrateKey();
            getOnKeyboardActionListener().onKey(61003, null);
            return true;
        } else if (keyCode == 48) {
            vibrateKey();
            getOnKeyboardActionListener().onKey(2534, null);
            return true;
        } else if (keyCode == 49) {
            vibrateKey();
            getOnKeyboardActionListener().onKey(2535, null);
            return true;
        } else if (keyCode == 50) {
            vibrateKey();
            getOnKeyboardActionListener().onKey(2536, null);
            return true;
        } else if (keyCode == 51) {
            vibrateKey();
            getOnKeyboardActionListener().onKey(2537, null);
            return true;
        } else if (keyCode == 52) {
            vibrateKey();
            getOnKeyboardActionListener().onKey(2538, null);
            return true;
        } else if (keyCode == 53) {
            vibrateKey();
            getOnKeyboardActionListener().onKey(2539, null);
            return true;
        } else if (keyCode == 54) {
            vibrateKey();
            getOnKeyboardActionListener().onKey(2540, null);
            return true;
        } else if (keyCode == 55) {
            vibrateKey();
            getOnKeyboardActionListener().onKey(2541, null);
            return true;
        } else if (keyCode == 56) {
            vibrateKey();
            getOnKeyboardActionListener().onKey(2542, null);
            return true;
        } else if (keyCode == 57) {
            vibrateKey();
            getOnKeyboardActionListener().onKey(2543, null);
            return true;
        } else if (key.popupCharacters != null) {
            vibrateKey();
            getOnKeyboardActionListener().onKey(Character.codePointAt(key.popupCharacters, 0), null);
            return true;
        } else {
            // Only keys with no mapped code and no popup characters reach the default behavior.
            return super.onLongPress(key);
        }
    }
}
