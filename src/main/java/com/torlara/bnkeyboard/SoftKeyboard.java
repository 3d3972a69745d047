/*
 * Implements an Android input method that types Bangla through its own key layouts or through
 * phonetic composition of Latin keys, and English through four English layouts. The platform calls
 * onCreate, then onInitializeInterface to build the layouts, onCreateInputView to wire the view
 * tree, and onStartInputView for each field to pick a layout, reset the suggestion bar and maybe
 * request a banner ad. Each tap reaches onKey, which handles layout and control codes itself and
 * sends characters to handleCharacter. That method commits text, records composedHistory entries
 * that handleBackspace later reverses, and calls fetchSuggestions, whose background task fills the
 * bar through showSuggestions. Several settings, flags and layouts are static fields shared with
 * other classes.
 */
package com.torlara.bnkeyboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Vibrator;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.annimon.stream.Stream;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.torlara.banglakeyboard.BanglaKeyboard;
import com.torlara.banglakeyboard.KeyboardFlags;
import com.torlara.banglakeyboard.MenuItem;
import com.torlara.banglakeyboard.Word;
import com.torlara.bnkeyboard.lite.R;
import com.sellatro.ActivityLessPermission;
import com.sellatro.VoiceRecognizer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Serves both as the InputMethodService and as the listener of its own KeyboardView, so taps on
 * the view come back here through onKey and onText.
 */
public class SoftKeyboard extends InputMethodService
		implements KeyboardView.OnKeyboardActionListener {

	// VIEWS
	private ViewGroup adContainer;
	/**
	 * Shared static layouts, built in onInitializeInterface and compared by identity in
	 * isEnglishKeyboard and isSymbolKeyboard to tell which layout is on screen.
	 */
	public static ActionKeyboard englishKeyboard, englishSymbolKeyboard,
			englishNumlessKeyboard, englishNumlessSymbolKeyboard, symbolKeyboard;
	private KeyboardView keyboardView;
	private AudioManager audioManager;
	/**
	 * Eleven suggestion buttons, filled in list order by showSuggestions; a tap passes the
	 * button's own text to commitSuggestion.
	 */
	private Button suggestionButton1, suggestionButton2, suggestionButton3,
			suggestionButton4, suggestionButton5, suggestionButton6,
			suggestionButton7, suggestionButton8, suggestionButton9,
			suggestionButton10;
	private Button suggestionButton11;
	/**
	 * Dividers that showSuggestions shows or hides together with some of the buttons as the list
	 * grows.
	 */
	private TextView suggestionDivider1, suggestionDivider2, suggestionDivider3;
	private TextView suggestionDivider4, suggestionDivider5, suggestionDivider6;
	private TextView suggestionDivider7;
	/**
	 * fixedSuggestions is the suggestion bar and moreSuggestions the expanded panel; settingsGroup
	 * takes the bar's place whenever there is nothing to suggest.
	 */
	private View fixedSuggestions, moreSuggestions;
	private ImageButton moreSuggestionsButton, stopSuggestionsButton;
	private ImageButton closeButton;
	private ImageButton voiceButton;
	private Switch nightModeSwitch;
	private ImageView tabIcon1;
	private ImageView tabIcon2;
	private ImageView tabIcon3;
	private ImageView tabIcon4;
	private ImageView tabIcon5;
	private ImageView tabIcon6;
	private ImageView backgroundView;
	private ViewGroup emojiGrid;
	private ViewGroup settingsGroup;
	private ViewGroup keyboardLayout;
	private ViewPager viewPager;
	private ImageView tabIndicator;

	// OTHERS
	private Context context;
	private Vibrator vibrator;
	private SoftKeyboard self;
	/**
	 * Caps lock state, flipped by toggleCapsLock on a quick double shift press; updateShiftState
	 * keeps the view shifted while it is set.
	 */
	public static boolean shiftLocked;
	/**
	 * Time of the last shift press, or 0 right after a lock toggle so that a third quick press
	 * does not toggle again.
	 */
	private long lastShiftTime;
	/**
	 * Time of the last key that tried to vibrate; vibrateOnKey compares against it to rate-limit
	 * feedback.
	 */
	private long lastVibrateTime;
	/**
	 * The layout on screen; every layout change goes through setKeyboard, and identity checks
	 * against it decide how backspace, labels and suggestions behave.
	 */
	private ActionKeyboard currentKeyboard;
	/**
	 * Characters that end a word, loaded from a string resource in onCreate; isWordSeparator needs
	 * it set before any key arrives.
	 */
	private String wordSeparators;
	public static List<Integer> specialKeyCodes = Arrays.asList(10, 55011, 55012, 55015);
	public static List<Integer> controlKeyCodes = Arrays.asList(55001, 55002, 55003, 55011, 55012, 55015, 55016,
			55021, 10, Keyboard.KEYCODE_DELETE, Keyboard.KEYCODE_SHIFT, 46);
	/**
	 * Checked by the Bangla label logic in handleBackspace and onKey, by reph placement in
	 * handleCharacter and by the "ooo" case in handleComposition.
	 */
	public static List<Integer> banglaSignCodes = Arrays.asList(2434, 56001, 2494, 2495, 2496, 2497, 2498, 2499, 2503,
			2504, 2507, 2508, 56002, 56003, 2509);
	public static List<Integer> banglaVowelCodes = Arrays.asList(2524, 2437, 2438, 2439, 2440, 2525, 2441, 2442, 2447,
			2448, 2527, 2443, 2510, 2451, 2452);
	/**
	 * Code points after which banglaKeyboard switches to alternate labels and phonetic vowels take
	 * their second form; onKey and handleComposition test membership against it.
	 */
	private List<Integer> banglaConsonantCodes = Arrays.asList(2453, 2454, 2455, 2456, 2457, 2458, 2459, 2460, 2461,
			2462, 2463, 2464, 2465, 2466, 2467, 2468, 2469, 2470, 2471, 2472, 2474, 2475, 2476, 2477, 2478, 2479, 2480,
			2482, 2486, 2487, 2488, 2489, 2524, 2525, 2527, 2433, 2435);
	/**
	 * Checked so that digits keep the symbol layout open after handleCharacter and stay out of
	 * phonetic composition.
	 */
	public final static List<Integer> digitCodes = Arrays.asList(48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 2534,
			2535, 2536, 2537, 2538, 2539, 2540, 2541, 2542, 2543);
	public final static List<Integer> banglaLetterCodes = Arrays.asList(2524, 2437, 2438, 2439, 2440, 2525, 2441,
			2442, 2447, 2448, 2527, 2443, 2510, 2451, 2452, 2434, 56001, 2494, 2495, 2496, 2497, 2498, 2499, 2503,
			2504, 2507, 2508, 56002, 56003, 2509);
	/**
	 * Static phonetic typing flag, loaded from preferences in onStartInputView, toggled by code
	 * 55013 and read by the background SuggestionTask to pick the Bangla word list.
	 */
	public static boolean phoneticMode = false;
	public static boolean nightMode = false;
	/**
	 * urlMode is set for email, URI and filter fields and emailMode once an '@' is typed; both
	 * only change what showSuggestions appends and how commitSuggestion replaces text.
	 */
	private boolean urlMode, emailMode;
	/**
	 * Records whether an English layout was up when the symbol layout opened, so switchKeyboard
	 * returns either to English or to banglaKeyboard.
	 */
	private boolean englishMode;
	/**
	 * One-shot flag: the next vibrateOnKey call clears it and skips vibration.
	 */
	public static boolean skipVibrate = false;
	/**
	 * When set, the next onStartInputView rebuilds all layouts through onInitializeInterface
	 * before choosing one.
	 */
	public static boolean keyboardInitPending = false;
	/**
	 * Set while a banner request is outstanding so onStartInputView does not start another;
	 * cleared on load failure or when the input view finishes without ending input.
	 */
	public static boolean adRequested = false;
	/**
	 * Offered in URL fields by showSuggestions; commitSuggestion recognises a picked entry and
	 * replaces only the text after the last dot instead of the current word.
	 */
	public final static List<String> domainSuffixes = Arrays.asList(".com", ".net", ".info", ".org", ".gov", ".gov.bd", ".com.bd", ".in", ".edu", ".co", ".app");
	public final static List<String> emailDomains = Arrays.asList("yahoo.com", "outlook.com", "gmail.com", "zoho.com", "mail.com");
	/**
	 * The latest suggestion lookup, cancelled before each new one and in onDestroy.
	 */
	private AsyncTask suggestionTask;
	/**
	 * Static so a loaded banner outlives a rebuilt input view; releaseAd destroys it and sets it
	 * back to null.
	 */
	public static AdView adView;
	/**
	 * Non-null only while voice input runs; fetchSuggestions does nothing while it is set.
	 */
	private VoiceRecognizer voiceRecognizer;

	// BANGLA KEYBOARDS
	private ActionKeyboard banglaKeyboard, banglaKeyboardShift, banglaKeyboardCaps;

	// AVROPHONETIC VARIABLES
	private StringBuilder composing = new StringBuilder();
	/**
	 * Latin keys of the phonetic unit being built; handleComposition grows it while the result is
	 * still a vowelMap or consonantMap key and restarts it from the newest key otherwise.
	 */
	private String composingWord = "";
	/**
	 * Cleared for password and URI fields in onStartInputView and set again for URI fields; while
	 * clear, fetchSuggestions resets composition instead of looking words up.
	 */
	private boolean suggestionsEnabled = true;
	/**
	 * True while banglaKeyboard shows base labels and false while it shows alternate labels;
	 * updateKeyLabels sets it, and callers test it first because calling the same direction twice
	 * would match codes that were already swapped.
	 */
	private boolean banglaActive = true;
	/**
	 * Undo trail with one "keys-output-length" entry per committed key, such as "k-X-1";
	 * handleBackspace pops entries and handleComposition reads the last one or three.
	 */
	private List<String> composedHistory = new ArrayList<>();
	/**
	 * Set when an 'o' after a consonant commits nothing; the next vowel then takes its first
	 * phonetic form, and the flag clears after any committed composition or a delete.
	 */
	private boolean pendingVowel = false;
	/**
	 * Time the banner last loaded; onFinishInputView keeps the ad only within 1200 ms of it, and
	 * while it is 0 any banner is released.
	 */
	private long adShownTime = 0;

	// voice input error tracking
	int voiceErrorCount = 0;
	/**
	 * Starts at service creation, so recognizer errors in the first 2000 ms are dropped as well;
	 * moved forward on each error that is handled.
	 */
	long lastVoiceErrorTime = System.currentTimeMillis();
	/**
	 * Created the first time the voice error count passes 3, then reused, and released in
	 * onDestroy.
	 */
	ToneGenerator errorTone;

	/**
	 * Sort key for the older-SDK path in getSuggestions: negating rank makes an ascending sort put
	 * the highest rank first, so ranks 5 and 9 become -5 and -9 and 9 sorts first.
	 */
	private static Integer negativeRank(Word word) {
		return -word.getRank();
	}

	/**
	 * Each tab handler moves the pager to its fixed page and dims the other tab icons; the pager
	 * listener also calls highlightTab when a swipe changes the page.
	 */
	private void onTab3ClickHelper(View v) {
		viewPager.setCurrentItem(2);
		highlightTab(2);
	}

	private void onTab6ClickHelper(View v) {
		viewPager.setCurrentItem(5);
		highlightTab(5);
	}

	private void onTab5ClickHelper(View v) {
		viewPager.setCurrentItem(4);
		highlightTab(4);
	}

	private void onTab2ClickHelper(View v) {
		viewPager.setCurrentItem(1);
		highlightTab(1);
	}

	private void onTab1ClickHelper(View v) {
		viewPager.setCurrentItem(0);
		highlightTab(0);
	}

	/**
	 * Returns early after consuming skipVibrate. Otherwise it vibrates 30 ms only when vibration
	 * is on and more than 100 ms passed since the previous key; lastVibrateTime moves on every
	 * call, so keys at 0, 80 and 160 ms vibrate only at 0, because 160 is within 100 ms of 80.
	 */
	private void vibrateOnKey() {
		if (skipVibrate) {
			skipVibrate = false;
			return;
		}
		long currentTime = System.currentTimeMillis();
		if (!ActivitySettings.keyVibration || currentTime <= (lastVibrateTime + 100)) {
			lastVibrateTime = currentTime;
			return;
		}
		vibrator.vibrate(30);
		lastVibrateTime = currentTime;
	}

	/**
	 * Identity test against the four English layouts; the symbol and Bangla layouts return false.
	 */
	private boolean isEnglishKeyboard() {
		return currentKeyboard == SoftKeyboard.englishKeyboard
				|| currentKeyboard == SoftKeyboard.englishSymbolKeyboard
				|| currentKeyboard == SoftKeyboard.englishNumlessKeyboard
				|| currentKeyboard == SoftKeyboard.englishNumlessSymbolKeyboard;
	}

	private boolean isSymbolKeyboard() {
		return currentKeyboard == SoftKeyboard.symbolKeyboard;
	}

	/**
	 * True for any of the three Bangla layouts; it also chooses Bangla message text for clipboard
	 * toasts and the Bangla word list in SuggestionTask.
	 */
	private boolean isBanglaKeyboard() {
		return currentKeyboard == banglaKeyboard
				|| currentKeyboard == banglaKeyboardShift
				|| currentKeyboard == banglaKeyboardCaps;
	}

	/**
	 * Shift affects only English layouts; Bangla shifting uses codes 55001 to 55003 in onKey.
	 * After toggleCapsLock the view is shifted when locked, otherwise its shift state is inverted.
	 */
	private void handleShift() {
		if (isEnglishKeyboard()) {
			toggleCapsLock();
			keyboardView.setShifted(shiftLocked || !keyboardView.isShifted());
		}
	}

	/**
	 * Deletes a selection or one character, undoes phonetic output from composedHistory in
	 * phonetic English mode, then resyncs Bangla key labels, the history, shift state and
	 * suggestions.
	 */
	private void handleBackspace(InputConnection connection) {
		if (moreSuggestions.getVisibility() == View.VISIBLE) {
			setMoreSuggestionsVisible(false, false);
		}
		// A non-empty selection is replaced with nothing and the method returns before history,
		// shift or suggestions change.
		CharSequence selected = connection.getSelectedText(0);
		if (!TextUtils.isEmpty(selected)) {
			connection.commitText("", 1);
			return;
		}
		if (isEnglishKeyboard()) {
			if (phoneticMode) {
				// Each entry splits on '-' into keys, output and output length; with an empty
				// history these default to "", "" and 1.
				String lastKeys = composedHistory.size() > 0 ? composedHistory.get(composedHistory.size() - 1).split("-")[0] : "";
				String lastOutput = composedHistory.size() > 0 ? composedHistory.get(composedHistory.size() - 1).split("-")[1] : "";
				String lastLengthStr = composedHistory.size() > 0 ? composedHistory.get(composedHistory.size() - 1).split("-")[2] : "1";
				int lastLength = Integer.parseInt(lastLengthStr);
				String nextToLastOutput = composedHistory.size() > 1 ? composedHistory.get(composedHistory.size() - 2).split("-")[1] : "";
				String nextToLastKeys = composedHistory.size() > 1 ? composedHistory.get(composedHistory.size() - 2).split("-")[0] : "";
				// When the last keys extend the previous keys and changed the output, the whole
				// last output is deleted and the previous output recommitted. History "k-X-1",
				// "kh-Y-1" deletes one char and commits X. With one entry the previous keys are
				// "", so the last output is deleted and "" committed; with no entry one char is
				// deleted.
				if (lastKeys.startsWith(nextToLastKeys) && !lastOutput.equals(nextToLastOutput)) {
					connection.deleteSurroundingText(lastLength, 0);
					connection.commitText(nextToLastOutput, 1);
				} else {
					connection.deleteSurroundingText(1, 0);
				}
				// Composition resumes from the previous keys, so the next Latin key continues that
				// unit.
				composingWord = nextToLastKeys;
			} else {
				connection.deleteSurroundingText(1, 0);
			}
		} else {
			connection.deleteSurroundingText(1, 0);
			// After the delete, key labels follow the new last char. Base labels return at a word
			// start or after a space or sign code, and alternate labels are shown after
			// anything else.
			String currentWord = getCurrentWord();
			if (currentWord.length() == 0) {
				if (!banglaActive) {
					updateKeyLabels(true);
				}
			} else {
				char lastChar = currentWord.charAt(currentWord.length() - 1);
				if (lastChar == ' ' || banglaSignCodes.contains(Integer.valueOf(lastChar))) {
					if (!banglaActive) {
						updateKeyLabels(true);
					}
				} else if (banglaActive) {
					updateKeyLabels(false);
				}
			}
		}
		// If nothing non-blank is left before the cursor the history is emptied; otherwise only
		// its top entry is removed to match the deleted output.
		boolean hadNoLastItem = getLastChar().trim().length() == 0;
		if (hadNoLastItem) {
			composedHistory.clear();
		}
		if (composedHistory.size() > 0) {
			composedHistory.remove(composedHistory.size() - 1);
		}
		updateShiftState(getCurrentInputEditorInfo());
		fetchSuggestions(getCurrentWord());
	}

	/**
	 * Emoji panel erase removes two chars when the last char before the cursor is non-blank, and
	 * one when it is blank or absent.
	 */
	private void onEraseClick(View v) {
		playKeySound(0);
		InputConnection connection = getCurrentInputConnection();
		if (connection != null) {
			connection.deleteSurroundingText(getLastChar().trim().equals("") ? 1 : 2, 0);
		}
	}

	private void onSpaceClick(View v) {
		playKeySound(0);
		InputConnection connection = getCurrentInputConnection();
		if (connection != null) {
			connection.commitText(" ", 1);
		}
	}

	/**
	 * Returns from the emoji grid to the keys and may open the rate dialog; the new-task flag is
	 * needed because a service starts activities outside any activity task.
	 */
	private void onEmojiCloseClick(View v) {
		playKeySound(0);
		emojiGrid.setVisibility(View.GONE);
		keyboardLayout.setVisibility(View.VISIBLE);
		if (ActivityLessDialog.shouldShowRateUs(context) && BanglaKeyboard.isNetworkConnected(context)) {
			Intent rateUs = new Intent(context, ActivityLessDialog.class);
			rateUs.putExtra("dialog_code", ActivityLessDialog.rateUsCode);
			rateUs.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(rateUs);
		}
	}

	/**
	 * Leaves the symbol layout for the family recorded in englishMode: chooseKeyboard's English
	 * layout or banglaKeyboard.
	 */
	private void switchKeyboard() {
		currentKeyboard = englishMode ? chooseKeyboard() : banglaKeyboard;
		setKeyboard(currentKeyboard);
	}

	/**
	 * Copies a non-empty selection to the clipboard and toasts in Bangla or English by layout;
	 * nothing happens without a connection or a clipboard service.
	 */
	public void copySelection() {
		InputConnection connection = getCurrentInputConnection();
		if (connection == null) {
			return;
		}
		CharSequence selected = connection.getSelectedText(0);
		String message;
		if (!TextUtils.isEmpty(selected)) {
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Label", selected.toString());
			if (clipboard == null) {
				return;
			}
			clipboard.setPrimaryClip(clip);
			if (!isBanglaKeyboard()) {
				message = "Copied to Clipboard";
			} else {
				message = context.getResources().getString(R.string.msg_copy_done);
			}
		} else {
			if (!isBanglaKeyboard()) {
				message = "Select text to copy";
			} else {
				message = context.getResources().getString(R.string.msg_selected_nothing);
			}
		}
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Removes a non-empty selection by committing "" first, then puts it on the clipboard; with no
	 * selection nothing changes and no toast appears.
	 */
	public void cutSelection() {
		InputConnection connection = getCurrentInputConnection();
		if (connection == null) {
			return;
		}
		CharSequence selected = connection.getSelectedText(0);
		if (!TextUtils.isEmpty(selected)) {
			connection.commitText("", 1);
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Label", selected.toString());
			if (clipboard != null) {
				clipboard.setPrimaryClip(clip);
				String message = isBanglaKeyboard() ? context.getResources().getString(R.string.msg_save_done) : "Saved to Clipboard";
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Commits the first clip item's text at the cursor; an empty clip or a first item with no text
	 * shows a toast instead.
	 */
	public void pasteFromClipboard() {
		InputConnection connection = getCurrentInputConnection();
		if (connection == null) {
			return;
		}
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard != null) {
			ClipData clip = clipboard.getPrimaryClip();
			String message = "";
			if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null) {
				connection.commitText(clip.getItemAt(0).getText().toString(), 1);
			} else {
				if (!isBanglaKeyboard()) {
					message = "Clipboard Empty!";
				} else {
					message = context.getResources().getString(R.string.msg_clipboard_empty);
				}
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The chosen tab gets alpha 255 and the rest 150, over KeyboardFlags.tabCount entries of the
	 * six icons; it plays a key sound on swipes too, since the pager listener calls it.
	 */
	public void highlightTab(int index) {
		ImageView[] tabImages = {tabIcon1, tabIcon2, tabIcon3, tabIcon4, tabIcon5, tabIcon6};
		playKeySound(0);
		for (int i = 0; i < KeyboardFlags.tabCount; i++) {
			int alpha = i == index ? 255 : 150;
			tabImages[i].setImageAlpha(alpha);
		}
	}

	/**
	 * matchesCode compares an item's code and matchesLabelCode its label code with the key's first
	 * code; updateKeyLabels uses one or the other depending on direction.
	 */
	private static boolean matchesCode(Keyboard.Key key, MenuItem item) {
		return item.getCode() == key.codes[0];
	}

	private static boolean matchesLabelCode(Keyboard.Key key, MenuItem item) {
		return item.getLabelCode() == key.codes[0];
	}

	/**
	 * Starts recognition in voiceLang; the callback commits the top result plus a space. Any error
	 * arriving within 2000 ms of the last handled error is dropped.
	 */
	private void startVoiceInput(String voiceLang) {
		voiceRecognizer = new VoiceRecognizer(this, voiceLang, new VoiceRecognizer.ResultCallback() {
			@Override
			public void onResult(ArrayList<String> results, int errorCode) {
				Log.e("SellaTro54-----", "ErrorCode : " + errorCode);
				// Positive codes are errors. A permission error opens the permission activity and
				// stops voice input; other handled errors raise the count, and once it passes 3 a
				// beep plays, the count resets and voice input stops.
				if (errorCode > 0) {
					if (lastVoiceErrorTime + 2000 > System.currentTimeMillis()) {
						return;
					}
					lastVoiceErrorTime = System.currentTimeMillis();
					if (errorCode == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
						Intent intent = new Intent(context, ActivityLessPermission.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						stopVoiceInput();
						return;
					}
					if (errorCode == SpeechRecognizer.ERROR_SERVER) {
						Toast.makeText(context, "No Internet!", Toast.LENGTH_SHORT).show();
					}
					voiceErrorCount++;
					if (voiceErrorCount > 3) {
						voiceErrorCount = 0;
						if (errorTone == null) {
							errorTone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
						}
						errorTone.startTone(ToneGenerator.TONE_PROP_BEEP2);
						stopVoiceInput();
					}
					return;
				}
				Log.e("SellaTro55-----", "After Error Check");
				InputConnection connection = getCurrentInputConnection();
				if (connection == null) {
					return;
				}
				// A result resets the error count; an empty result only raises it, so the stop
				// check runs at the next error code.
				if (results != null && results.size() > 0) {
					connection.commitText(results.get(0) + " ", 1);
					voiceErrorCount = 0;
					Log.e("SellaTro56-----", "Yes");
				} else {
					Log.e("SellaTro57-----", "No");
					voiceErrorCount++;
				}
			}
		});
	}

	/**
	 * Stores the layout, lets it update its action key from the current editor info and then shows
	 * it; every layout change in this class goes through here.
	 */
	private void setKeyboard(ActionKeyboard keyboard) {
		currentKeyboard = keyboard;
		currentKeyboard.updateActionKey(getResources(), getCurrentInputEditorInfo());
		keyboardView.setKeyboard(currentKeyboard);
	}

	/**
	 * Background colour follows the static nightMode flag; called at field start and when the
	 * night switch changes.
	 */
	private void updateBackground() {
		if (nightMode) {
			backgroundView.setBackgroundColor(getResources().getColor(R.color.NightModeColorBG));
		} else {
			backgroundView.setBackgroundColor(getResources().getColor(R.color.NormalColorBG));
		}
	}

	/**
	 * Two settings pick one of four English layouts; for example number row on and extra keys off
	 * gives englishKeyboard.
	 */
	private ActionKeyboard chooseKeyboard() {
		if (ActivitySettings.numberRow && ActivitySettings.extraKeysEnabled) {
			return englishSymbolKeyboard;
		} else if (ActivitySettings.numberRow && !ActivitySettings.extraKeysEnabled) {
			return englishKeyboard;
		} else if (!ActivitySettings.numberRow && ActivitySettings.extraKeysEnabled) {
			return englishNumlessSymbolKeyboard;
		} else {
			return englishNumlessKeyboard;
		}
	}

	/**
	 * Case-insensitive prefix test, so the key "Ban" matches "bangla".
	 */
	private static boolean startsWithKey(String prefix, Word suggestion) {
		String suggestionString = suggestion.getText();
		return suggestionString.toLowerCase().startsWith(prefix.toLowerCase());
	}

	/**
	 * Toggles the stored voice language between "bn" and "en", updates the icon and restarts
	 * recognition in the new language after releasing any running recognizer.
	 */
	private void onVoiceLanguageClick(View v) {
		if (BanglaKeyboard.getVoiceLang(context).equals("bn")) {
			BanglaKeyboard.saveVoiceLang(context, "en");
			voiceButton.setImageResource(R.mipmap.img_kb_english_noc);
		} else {
			BanglaKeyboard.saveVoiceLang(context, "bn");
			voiceButton.setImageResource(R.mipmap.img_kb_bangla_noc);
		}
		if (voiceRecognizer != null) {
			voiceRecognizer.release();
			voiceRecognizer = null;
		}
		startVoiceInput(BanglaKeyboard.getVoiceLang(context));
	}

	/**
	 * Code 10 becomes an Enter key event. Other codes are committed as one char, and a space just
	 * before the cursor is removed first for the listed punctuation codes, so "hi " followed by
	 * code 46 leaves "hi" plus that char.
	 */
	private void handleKeyCode(int keyCode) {
		int keyEventCode;
		if (keyCode == 10) {
			keyEventCode = KeyEvent.KEYCODE_ENTER;
		} else if (keyCode >= 0 && keyCode <= 9) {
			keyEventCode = (keyCode - 48) + KeyEvent.KEYCODE_0;
		} else {
			InputConnection connection = getCurrentInputConnection();
			if (connection != null) {
				CharSequence lastText = connection.getTextBeforeCursor(1, 0);
				// no space before these punctuation marks
				if (lastText != null && lastText.equals(" ") && (keyCode == 44 || keyCode == 46 || keyCode == 59 || keyCode == 63 || keyCode == 2404)) {
					connection.deleteSurroundingText(1, 0);
				}
				connection.commitText(String.valueOf((char) keyCode), 1);
			}
			return;
		}
		sendKeyEvent(keyEventCode);
	}

	private void onSettingsClick(View v) {
		playKeySound(0);
		Intent settings = new Intent(context, ActivitySplash.class);
		settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(settings);
	}

	/**
	 * Each suggestion button commits its own label through commitSuggestion and closes the
	 * expanded panel with a key sound.
	 */
	private void onSuggestion1Click(View v) {
		commitSuggestion(suggestionButton1.getText().toString());
		setMoreSuggestionsVisible(false, true);
	}

	private void onSuggestion2Click(View v) {
		commitSuggestion(suggestionButton2.getText().toString());
		setMoreSuggestionsVisible(false, true);
	}

	private void onSuggestion3Click(View v) {
		commitSuggestion(suggestionButton3.getText().toString());
		setMoreSuggestionsVisible(false, true);
	}

	private void onSuggestion4Click(View v) {
		commitSuggestion(suggestionButton4.getText().toString());
		setMoreSuggestionsVisible(false, true);
	}

	private void onSuggestion5Click(View v) {
		setMoreSuggestionsVisible(false, true);
		commitSuggestion(suggestionButton5.getText().toString());
	}

	private void onSuggestion6Click(View v) {
		commitSuggestion(suggestionButton6.getText().toString());
		setMoreSuggestionsVisible(false, true);
	}

	private void onSuggestion7Click(View v) {
		commitSuggestion(suggestionButton7.getText().toString());
		setMoreSuggestionsVisible(false, true);
	}

	private void onSuggestion8Click(View v) {
		commitSuggestion(suggestionButton8.getText().toString());
		setMoreSuggestionsVisible(false, true);
	}

	private void onSuggestion9Click(View v) {
		commitSuggestion(suggestionButton9.getText().toString());
		setMoreSuggestionsVisible(false, true);
	}

	private void onSuggestion10Click(View v) {
		commitSuggestion(suggestionButton10.getText().toString());
		setMoreSuggestionsVisible(false, true);
	}

	private void onSuggestion11Click(View v) {
		commitSuggestion(suggestionButton11.getText().toString());
		setMoreSuggestionsVisible(false, true);
	}

	/**
	 * Three outcomes: with no recognizer and no recognition service the voice dialog opens; with
	 * no recognizer one starts and the language button appears; a running recognizer is stopped.
	 */
	private void onVoiceToggleClick(View v) {
		playKeySound(0);
		if (BanglaKeyboard.getVoiceLang(context).equals("bn")) {
			voiceButton.setImageResource(R.mipmap.img_kb_bangla_noc);
		} else {
			voiceButton.setImageResource(R.mipmap.img_kb_english_noc);
		}
		if (voiceRecognizer == null && !SpeechRecognizer.isRecognitionAvailable(context)) {
			Intent voice = new Intent(context, ActivityLessDialog.class);
			voice.putExtra("dialog_code", ActivityLessDialog.voiceCode);
			voice.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(voice);
		} else if (voiceRecognizer == null) {
			startVoiceInput(BanglaKeyboard.getVoiceLang(context));
			voiceButton.setVisibility(View.VISIBLE);
			closeButton.setBackground(ContextCompat.getDrawable(context, R.mipmap.img_btn_mic_bg));
		} else {
			stopVoiceInput();
		}
	}

	/**
	 * The language button is hidden every time, but the close button background is reset only when
	 * a recognizer was running.
	 */
	private void stopVoiceInput() {
		voiceButton.setVisibility(View.GONE);
		if (voiceRecognizer != null) {
			voiceRecognizer.release();
			voiceRecognizer = null;
			closeButton.setBackground(null);
		}
	}

	/**
	 * Returns text from the last separator found before the final char to the end, separator
	 * included: "hi there" gives " there", and "hi " gives "hi " because the trailing char is not
	 * scanned. With no separator the whole 50-char window comes back.
	 */
	private String getCurrentWord() {
		String textBeforeCursor = getTextBeforeCursor();
		int lastSeparatorIndex = 0;
		for (int i = 0; i < textBeforeCursor.length() - 1; i++) {
			char currentChar = textBeforeCursor.charAt(i);
			if (isWordSeparator(currentChar)) {
				lastSeparatorIndex = i;
			}
		}
		return textBeforeCursor.substring(lastSeparatorIndex, textBeforeCursor.length());
	}

	/**
	 * Toggles the expanded suggestion panel and swaps the button icon between close and more.
	 */
	private void onMoreSuggestionsClick(View view) {
		if (moreSuggestions.getVisibility() != View.VISIBLE) {
			setMoreSuggestionsVisible(true, true);
			moreSuggestionsButton.setImageResource(R.mipmap.img_btn_sugg_close);
		} else {
			setMoreSuggestionsVisible(false, true);
			moreSuggestionsButton.setImageResource(R.mipmap.img_btn_sugg_more);
		}
	}

	/**
	 * Shows or hides moreSuggestions through ViewAnimator; keySound lets callers other than button
	 * taps stay silent.
	 */
	private void setMoreSuggestionsVisible(boolean visible, boolean keySound) {
		if (keySound) {
			playKeySound(0);
		}
		if (visible) {
			ViewAnimator.show(moreSuggestions);
		} else {
			ViewAnimator.hide(moreSuggestions);
		}
	}

	/**
	 * Clears composingWord and composedHistory but not composing, whose '*' markers carry word
	 * breaks across calls.
	 */
	private void resetComposition() {
		composingWord = "";
		composedHistory.clear();
		Log.e("Resetting---", "RESET --- Composing variables");
	}

	/**
	 * Sets the static nightMode, raises LatinKeyboardView's two dirty flags, invalidates every
	 * key, then recolours the background.
	 */
	private void onNightModeChanged(CompoundButton compoundButton, boolean b) {
		playKeySound(0);
		if (b) {
			nightMode = true;
		} else {
			nightMode = false;
		}
		LatinKeyboardView.paintsDirty = true;
		LatinKeyboardView.drawablesDirty = true;
		keyboardView.invalidateAllKeys();
		updateBackground();
	}

	/**
	 * Keeps entries whose text starts with keyString ignoring case, sorted by rank high to low and
	 * capped at 11, one per suggestion button; matches ranked 5, 9, 7 come out 9, 7, 5. Null
	 * entries give null, which showSuggestions treats as no suggestions.
	 */
	public ArrayList<String> getSuggestions(String keyString, List<Word> entries) {
		if (entries == null) {
			return null;
		}
		ArrayList<String> suggestions = new ArrayList<>();
		// API levels above M use java.util.stream; older devices use the annimon Stream library
		// with negativeRank for the same order.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			entries.stream()
					.filter(candidate -> startsWithKey(keyString, candidate))
					.sorted(Comparator.comparing(Word::getRank).reversed())
					.limit(11)
					.collect(Collectors.toList())
					.forEach(suggestion -> addSuggestion(suggestions, suggestion));
		} else {
			// highest rank first
			List<Word> matches = Stream.of(entries)
					.filter(word -> startsWithKey(keyString, word))
					.sortBy(SoftKeyboard::negativeRank)
					.limit(11L)
					.toList();
			for (int i = 0; i < matches.size(); i++) {
				suggestions.add(matches.get(i).getText());
			}
		}
		return suggestions;
	}

	/**
	 * Last char of the 50-char window, or "" when there is no connection or no text.
	 */
	private String getLastChar() {
		InputConnection ic = getCurrentInputConnection();
		if (ic == null) {
			return "";
		}
		String word = getTextBeforeCursor();
		if (word.length() > 0) {
			return word.substring(word.length() - 1);
		}
		return "";
	}

	/**
	 * Reads at most 50 chars before the cursor, so getCurrentWord and getLastChar see only that
	 * much; null or empty text gives "".
	 */
	private String getTextBeforeCursor() {
		InputConnection ic = getCurrentInputConnection();
		if (ic == null) {
			return "";
		}
		CharSequence beforeText = ic.getTextBeforeCursor(50, 0);
		if (beforeText != null && beforeText.length() != 0) {
			return beforeText.toString();
		}
		return "";
	}

	/**
	 * Hides the suggestion bar and panel in favour of the settings row and resets the more icon.
	 */
	private void onStopSuggestionsClick(View v) {
		playKeySound(0);
		settingsGroup.setVisibility(View.VISIBLE);
		fixedSuggestions.setVisibility(View.GONE);
		setMoreSuggestionsVisible(false, false);
		moreSuggestionsButton.setImageResource(R.mipmap.img_btn_sugg_more);
	}

	/**
	 * Character.toChars yields two UTF-16 units for code points above 0xFFFF, so this commits the
	 * full code point.
	 */
	public void commitCodePoint(int code) {
		String output = new String(Character.toChars(code));
		InputConnection ic = getCurrentInputConnection();
		if (ic != null) {
			ic.commitText(output, 1);
		}
	}

	/**
	 * Maps key codes to system click effects at half volume: 10 and KEYCODE_DONE to return, 32 to
	 * space, delete only when a char precedes the cursor, and anything else, including the 0 that
	 * buttons pass, to the standard click.
	 */
	public void playKeySound(int keyCode) {
		if (!ActivitySettings.keySound) {
			return;
		}
		if (audioManager == null) {
			return;
		}
		switch (keyCode) {
			case 10:
				audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_RETURN, 0.5f);
				return;
			case 32:
				audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_SPACEBAR, 0.5f);
				return;
			case Keyboard.KEYCODE_DELETE:
				InputConnection ic = getCurrentInputConnection();
				CharSequence before1 = ic != null ? ic.getTextBeforeCursor(1, 0) : "";
				if (before1 != null && before1.length() > 0) {
					audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_DELETE, 0.5f);
					return;
				}
				return;
			case Keyboard.KEYCODE_DONE:
				audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_RETURN, 0.5f);
				return;
			default:
				audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, 0.5f);
				return;
		}
	}

	/**
	 * Changes the passed list: URL fields get ".com" in slot 2 with the old third word moved to
	 * the end, or the whole domain list appended when there are two words or fewer; email mode
	 * appends the email domains. [a, b, c] becomes [a, b, .com, c]. Only the first 11 entries
	 * reach buttons.
	 */
	private void showSuggestions(ArrayList<String> suggestedWords) {
		String word1;
		if (urlMode && suggestedWords != null) {
			if (suggestedWords.size() > 2) {
				suggestedWords.add(suggestedWords.get(2));
				suggestedWords.set(2, ".com");
			} else {
				suggestedWords.addAll(domainSuffixes);
			}
		} else if (emailMode && suggestedWords != null) {
			suggestedWords.addAll(emailDomains);
		}
		// With no suggestions the last char stands in for the first word; a blank or space first
		// word shows the settings row instead of the bar.
		int count = suggestedWords != null ? suggestedWords.size() : 0;
		if (count > 0) {
			word1 = suggestedWords.get(0);
		} else {
			word1 = getLastChar();
		}
		if (word1.equals(" ") || !(word1.length() > 0)) {
			suggestionButton1.setText(word1);
			// Words longer than 11 chars use text size 13, others 16.
			suggestionButton1.setTextSize(word1.length() > 11 ? 13 : 16);
			settingsGroup.setVisibility(View.VISIBLE);
			fixedSuggestions.setVisibility(View.GONE);
			setMoreSuggestionsVisible(false, false);
		} else {
			suggestionButton1.setText(word1);
			suggestionButton1.setTextSize(word1.length() > 11 ? 13 : 16);
			suggestionButton1.setEnabled(true);
			settingsGroup.setVisibility(View.GONE);
			fixedSuggestions.setVisibility(View.VISIBLE);
		}
		// Buttons 2 to 11 appear only when the list is long enough, several with a divider; the
		// more button appears from the fourth word on.
		if (count > 1) {
			suggestionButton2.setText(suggestedWords.get(1));
			suggestionButton2.setTextSize(suggestedWords.get(1).length() > 11 ? 13 : 16);
			suggestionButton2.setVisibility(View.VISIBLE);
			suggestionDivider1.setVisibility(View.VISIBLE);
		} else {
			suggestionButton2.setVisibility(View.GONE);
			suggestionDivider1.setVisibility(View.GONE);
		}
		if (count > 2) {
			suggestionButton3.setText(suggestedWords.get(2));
			suggestionButton3.setTextSize(suggestedWords.get(2).length() > 11 ? 13 : 16);
			suggestionButton3.setVisibility(View.VISIBLE);
			suggestionDivider2.setVisibility(View.VISIBLE);
		} else {
			suggestionButton3.setVisibility(View.GONE);
			suggestionDivider2.setVisibility(View.GONE);
		}
		if (count > 3) {
			suggestionButton4.setText(suggestedWords.get(3));
			suggestionButton4.setTextSize(suggestedWords.get(3).length() > 11 ? 13 : 16);
			suggestionButton4.setVisibility(View.VISIBLE);
			moreSuggestionsButton.setImageResource(R.mipmap.img_btn_sugg_more);
			moreSuggestionsButton.setVisibility(View.VISIBLE);
		} else {
			suggestionButton4.setVisibility(View.GONE);
			moreSuggestionsButton.setVisibility(View.GONE);
		}
		if (count > 4) {
			suggestionButton5.setText(suggestedWords.get(4));
			suggestionButton5.setTextSize(suggestedWords.get(4).length() > 11 ? 13 : 16);
			suggestionButton5.setVisibility(View.VISIBLE);
			suggestionDivider3.setVisibility(View.VISIBLE);
		} else {
			suggestionButton5.setVisibility(View.GONE);
			suggestionDivider3.setVisibility(View.GONE);
		}
		if (count > 5) {
			suggestionButton6.setText(suggestedWords.get(5));
			suggestionButton6.setTextSize(suggestedWords.get(5).length() > 11 ? 13 : 16);
			suggestionButton6.setVisibility(View.VISIBLE);
			suggestionDivider4.setVisibility(View.VISIBLE);
		} else {
			suggestionButton6.setVisibility(View.GONE);
			suggestionDivider4.setVisibility(View.GONE);
		}
		if (count > 6) {
			suggestionButton7.setText(suggestedWords.get(6));
			suggestionButton7.setTextSize(suggestedWords.get(6).length() > 11 ? 13 : 16);
			suggestionButton7.setVisibility(View.VISIBLE);
		} else {
			suggestionButton7.setVisibility(View.GONE);
		}
		if (count > 7) {
			suggestionButton8.setText(suggestedWords.get(7));
			suggestionButton8.setTextSize(suggestedWords.get(7).length() > 11 ? 13 : 16);
			suggestionButton8.setVisibility(View.VISIBLE);
			suggestionDivider5.setVisibility(View.VISIBLE);
		} else {
			suggestionButton8.setVisibility(View.GONE);
			suggestionDivider5.setVisibility(View.GONE);
		}
		if (count > 8) {
			suggestionButton9.setText(suggestedWords.get(8));
			suggestionButton9.setTextSize(suggestedWords.get(8).length() > 11 ? 13 : 16);
			suggestionButton9.setVisibility(View.VISIBLE);
			suggestionDivider6.setVisibility(View.VISIBLE);
		} else {
			suggestionButton9.setVisibility(View.GONE);
			suggestionDivider6.setVisibility(View.GONE);
		}
		if (count > 9) {
			suggestionButton10.setText(suggestedWords.get(9));
			suggestionButton10.setTextSize(suggestedWords.get(9).length() > 11 ? 13 : 16);
			suggestionButton10.setVisibility(View.VISIBLE);
		} else {
			suggestionButton10.setVisibility(View.GONE);
		}
		if (count > 10) {
			suggestionButton11.setText(suggestedWords.get(10));
			suggestionButton11.setTextSize(suggestedWords.get(10).length() > 11 ? 13 : 16);
			suggestionButton11.setVisibility(View.VISIBLE);
			suggestionDivider7.setVisibility(View.VISIBLE);
		} else {
			suggestionButton11.setVisibility(View.GONE);
			suggestionDivider7.setVisibility(View.GONE);
		}
	}

	private static void addSuggestion(ArrayList<String> suggestions, Word word) {
		suggestions.add(word.getText());
	}

	private void onTab4ClickHelper(View v) {
		viewPager.setCurrentItem(3);
		highlightTab(3);
	}

	/**
	 * Sends a full press as a down event followed by an up event.
	 */
	private void sendKeyEvent(int keyEventCode) {
		InputConnection ic = getCurrentInputConnection();
		if (ic != null) {
			ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
			ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
		}
	}

	/**
	 * True for 2404 and for every char in the word_separators resource; int codes are cast to char
	 * for the lookup.
	 */
	public boolean isWordSeparator(int code) {
		// 2404: Bangla full stop (dari)
		return code == 2404 || wordSeparators.contains(String.valueOf((char) code));
	}

	/**
	 * Holds the service weakly, and the result is dropped if the service is gone. Phonetic mode or
	 * a Bangla layout searches banglaEntries; everything else searches englishEntries.
	 */
	private static class SuggestionTask extends AsyncTask<String, Void, ArrayList<String>> {
		/**
		 * A WeakReference so a queued or running task does not keep a destroyed service reachable.
		 */
		WeakReference<SoftKeyboard> ref;

		SuggestionTask(SoftKeyboard keyboard) {
			ref = new WeakReference<>(keyboard);
		}

		/**
		 * Runs off the UI thread; reads the static word lists and phoneticMode, and returns null
		 * when the service is gone or the key is null.
		 */
		protected ArrayList<String> computeSuggestions(String... words) {
			SoftKeyboard keyboard = ref.get();
			String keystring = words[0];
			if (keystring != null && keyboard != null) {
				return phoneticMode || keyboard.isBanglaKeyboard()
						? keyboard.getSuggestions(keystring.trim(), BanglaKeyboard.banglaEntries)
						: keyboard.getSuggestions(keystring.trim(), BanglaKeyboard.englishEntries);
			}
			return null;
		}

		/**
		 * Runs on the UI thread after doInBackground and drops the result if the service was
		 * collected; a cancelled AsyncTask does not reach onPostExecute, so a superseded lookup
		 * does not overwrite the bar.
		 */
		protected void deliverSuggestions(ArrayList<String> suggestions) {
			super.onPostExecute(suggestions);
			SoftKeyboard k = ref.get();
			if (k == null) {
				return;
			}
			k.showSuggestions(suggestions);
		}

		@Override
		protected ArrayList<String> doInBackground(String[] params) {
			return computeSuggestions(params);
		}

		@Override
		protected void onPostExecute(ArrayList<String> arrayList) {
			deliverSuggestions(arrayList);
		}
	}

	/**
	 * Caches system services, loads settings into ActivitySettings statics and reads the separator
	 * string before any input arrives. On first run the banner is deferred by 9 hours,
	 * 9*60*60*1000 = 32,400,000 ms past now.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		self = this;
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		ActivitySettings.loadPreferences(context);
		wordSeparators = getResources().getString(R.string.word_separators);

		if (BanglaKeyboard.isFirstRun(context)) {
			BanglaKeyboard.markFirstRunDone(context);
			BanglaKeyboard.saveBannerNextTime(context, System.currentTimeMillis() + (9 * 60 * 60 * 1000));
		}
	}

	/**
	 * Cancels any pending suggestion lookup and frees the tone generator before the service goes
	 * away.
	 */
	@Override
	public void onDestroy() {
		if (suggestionTask != null) {
			suggestionTask.cancel(true);
		}
		if (errorTone != null) {
			errorTone.release();
		}
		super.onDestroy();
	}

	@Override
	public void onFinishInput() {
		super.onFinishInput();
	}

	/**
	 * Clears composition state and closes the view's popups. When input continues and only the
	 * view hides, it also allows a new ad request, destroys the banner unless it loaded within
	 * 1200 ms, and empties the composing trail.
	 */
	@Override
	public void onFinishInputView(boolean finishingInput) {
		super.onFinishInputView(finishingInput);
		resetComposition();
		if (keyboardView != null) {
			keyboardView.closing();
		}
		if (!finishingInput) {
			adRequested = false;
			if (adShownTime + 1200 < System.currentTimeMillis()) {
				releaseAd();
			}
			if (composing.length() > 0) {
				composing.setLength(0);
			}
		}
	}

	/**
	 * Clears the listener, children and the AdView itself, nulls the shared static and hides the
	 * container; adContainer comes from onCreateInputView, which must have run first.
	 */
	private void releaseAd() {
		if (adView != null) {
			adView.setAdListener(null);
			adView.removeAllViews();
			adView.destroy();
			adView = null;
		}
		adContainer.setVisibility(View.GONE);
	}

	/**
	 * Inflates the keyboard layout, binds every button, tab and switch to its handler, and sets up
	 * the tab pager with its sliding indicator; onStartInputView relies on these fields being set.
	 */
	@Override
	public View onCreateInputView() {
		BanglaKeyboard.recentIcons = BanglaKeyboard.getRecentIcons(context);
		ViewGroup root = (ViewGroup) getLayoutInflater().inflate(R.layout.keyboard_layout, null);
		backgroundView = root.findViewById(R.id.iv_kb_background);
		keyboardView = root.findViewById(R.id.keyboard);

		keyboardView.setOnKeyboardActionListener(this);
		keyboardView.setPreviewEnabled(false);
		adContainer = root.findViewById(R.id.ad_view_container);

		suggestionButton1 = root.findViewById(R.id.btn_suggestion1);
		suggestionButton2 = root.findViewById(R.id.btn_suggestion2);
		suggestionButton3 = root.findViewById(R.id.btn_suggestion3);
		suggestionButton4 = root.findViewById(R.id.btn_suggestion4);
		suggestionButton5 = root.findViewById(R.id.btn_suggestion5);
		suggestionButton6 = root.findViewById(R.id.btn_suggestion6);
		suggestionButton7 = root.findViewById(R.id.btn_suggestion7);
		suggestionButton8 = root.findViewById(R.id.btn_suggestion8);
		suggestionButton9 = root.findViewById(R.id.btn_suggestion9);
		suggestionButton10 = root.findViewById(R.id.btn_suggestion10);
		suggestionButton11 = root.findViewById(R.id.btn_suggestion11);
		fixedSuggestions = root.findViewById(R.id.view_suggestions_fixed);

		moreSuggestions = root.findViewById(R.id.view_suggestions_more);
		moreSuggestionsButton = root.findViewById(R.id.btn_kb_suggestions_more);
		stopSuggestionsButton = root.findViewById(R.id.btn_kb_suggestions_stop);
		closeButton = root.findViewById(R.id.btn_kb_close);
		voiceButton = root.findViewById(R.id.btn_kb_voice_switch);
		nightModeSwitch = root.findViewById(R.id.swt_night_mode);

		suggestionDivider1 = root.findViewById(R.id.tv_divider_1);
		suggestionDivider2 = root.findViewById(R.id.tv_divider_2);
		suggestionDivider3 = root.findViewById(R.id.tv_divider_3);
		suggestionDivider4 = root.findViewById(R.id.tv_divider_4);
		suggestionDivider5 = root.findViewById(R.id.tv_divider_5);
		suggestionDivider6 = root.findViewById(R.id.tv_divider_6);
		suggestionDivider7 = root.findViewById(R.id.tv_divider_7);

		emojiGrid = root.findViewById(R.id.group_emoji_grid);
		emojiGrid.setVisibility(View.GONE);
		keyboardLayout = root.findViewById(R.id.group_keyboard_layout);
		settingsGroup = root.findViewById(R.id.group_of_settings);
		root.findViewById(R.id.btn_emoji_close).setOnClickListener(this::onEmojiCloseClick);
		root.findViewById(R.id.btn_emoji_space_bar).setOnClickListener(this::onSpaceClick);
		root.findViewById(R.id.btn_emoji_earse).setOnClickListener(this::onEraseClick);
		root.findViewById(R.id.btn_settings).setOnClickListener(this::onSettingsClick);
		voiceButton.setOnClickListener(this::onVoiceLanguageClick);
		closeButton.setOnClickListener(this::onVoiceToggleClick);
		suggestionButton1.setOnClickListener(this::onSuggestion1Click);
		suggestionButton2.setOnClickListener(this::onSuggestion2Click);
		suggestionButton3.setOnClickListener(this::onSuggestion3Click);
		suggestionButton4.setOnClickListener(this::onSuggestion4Click);
		suggestionButton5.setOnClickListener(this::onSuggestion5Click);
		suggestionButton6.setOnClickListener(this::onSuggestion6Click);
		suggestionButton7.setOnClickListener(this::onSuggestion7Click);
		suggestionButton8.setOnClickListener(this::onSuggestion8Click);
		suggestionButton9.setOnClickListener(this::onSuggestion9Click);
		suggestionButton10.setOnClickListener(this::onSuggestion10Click);
		suggestionButton11.setOnClickListener(this::onSuggestion11Click);
		moreSuggestionsButton.setOnClickListener(this::onMoreSuggestionsClick);
		stopSuggestionsButton.setOnClickListener(this::onStopSuggestionsClick);
		nightModeSwitch.setOnCheckedChangeListener(this::onNightModeChanged);

		tabIcon1 = root.findViewById(R.id.iv_tab1);
		tabIcon2 = root.findViewById(R.id.iv_tab2);
		tabIcon3 = root.findViewById(R.id.iv_tab3);
		tabIcon4 = root.findViewById(R.id.iv_tab4);
		tabIcon5 = root.findViewById(R.id.iv_tab5);
		tabIcon6 = root.findViewById(R.id.iv_tab6);
		tabIcon1.setOnClickListener(this::onTab1ClickHelper);
		tabIcon2.setOnClickListener(this::onTab2ClickHelper);
		tabIcon3.setOnClickListener(this::onTab3ClickHelper);
		tabIcon4.setOnClickListener(this::onTab4ClickHelper);
		tabIcon5.setOnClickListener(this::onTab5ClickHelper);
		tabIcon6.setOnClickListener(this::onTab6ClickHelper);
		tabIndicator = root.findViewById(R.id.iv_indicator);
		// The indicator is one tab wide: screen width divided by the tab count.
		tabIndicator.getLayoutParams().width = ApplicationData.currentWidth / KeyboardFlags.tabCount;

		viewPager = root.findViewById(R.id.layout_viewpager);
		tabAdapter = new KeyboardFlags(this);
		viewPager.setAdapter(tabAdapter);
		viewPager.setCurrentItem(0);
		// On selection the tab icons and KeyboardFlags.currentPage follow the page; visiting a
		// page past index 1 clears refreshPending, and landing on page 0 with it still set
		// refreshes the adapter.
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				highlightTab(position);
				KeyboardFlags.currentPage = position;
				if (position > 1) {
					KeyboardFlags.refreshPending = false;
				}
				if (position == 0 && KeyboardFlags.refreshPending) {
					tabAdapter.refresh();
				}
			}

			// The indicator follows the swipe at (position + offset) times one tab width; width
			// 1080 with 6 tabs gives 180, so page 2 halfway to page 3 puts it at 450.
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				float factor = ApplicationData.currentWidth / KeyboardFlags.tabCount;
				tabIndicator.setX((position * factor) + (positionOffset * factor));
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		return root;
	}

	/**
	 * Pager adapter, created in onCreateInputView and refreshed by the page listener.
	 */
	private KeyboardFlags tabAdapter;

	/**
	 * Builds all seven layouts in three groups, each right after its own static rowScales
	 * assignment: six entries before the Bangla and symbol layouts, five before the English ones
	 * with a number row, four before the numberless ones.
	 */
	@Override
	public void onInitializeInterface() {
		ActionKeyboard.rowScales = new float[]{1.13f, 1.13f, 1.13f, 1.13f, 1.13f, 1.25f};
		banglaKeyboard = new ActionKeyboard(this, R.xml.qwerty_bang_7);
		banglaKeyboardShift = new ActionKeyboard(this, R.xml.qwerty_bang_8);
		banglaKeyboardCaps = new ActionKeyboard(this, R.xml.qwerty_bang_9);
		symbolKeyboard = new ActionKeyboard(this, R.xml.qwerty_symbol_1);
		ActionKeyboard.rowScales = new float[]{1f, 1.3f, 1.3f, 1.3f, 1.25f};
		englishKeyboard = new ActionKeyboard(this, R.xml.qwerty_eng);
		englishSymbolKeyboard = new ActionKeyboard(this, R.xml.qwerty_eng_symb);
		ActionKeyboard.rowScales = new float[]{1.3f, 1.3f, 1.3f, 1.25f};
		englishNumlessKeyboard = new ActionKeyboard(this, R.xml.qwerty_eng_numless);
		englishNumlessSymbolKeyboard = new ActionKeyboard(this, R.xml.qwerty_eng_numless_symb);
	}

	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting) {
		super.onStartInput(attribute, restarting);
	}

	/**
	 * Acts only on banglaKeyboard. true restores base labels by matching each key code to an item's
	 * label code and setting the code to its code. false does the inverse, matching the code and
	 * setting the label code. Because codes swap between the two, the directions must alternate;
	 * most callers check banglaActive first.
	 */
	private void updateKeyLabels(boolean isActive) {
		// Only the base Bangla layout is relabelled, and only once the shared char table is
		// loaded.
		if (BanglaKeyboard.banglaCharTable == null || currentKeyboard == null || currentKeyboard != banglaKeyboard) {
			return;
		}
		List<Keyboard.Key> keys = currentKeyboard.getKeys();
		// The loop stops before the last key, so that key keeps its label and code; banglaActive
		// is set inside the loop, so it changes only when there are at least two keys.
		for (int i = 0; i < keys.size() - 1; i++) {
			Keyboard.Key currentKey = keys.get(i);
			if (isActive) {
				banglaActive = true;
				List<MenuItem> result = Stream.of(BanglaKeyboard.banglaCharTable)
						.filter(item -> matchesLabelCode(currentKey, item))
						.toList();
				if (result != null && result.size() > 0) {
					currentKey.label = result.get(0).getTitle();
					currentKey.codes[0] = result.get(0).getCode();
				}
			} else {
				banglaActive = false;
				List<MenuItem> result = Stream.of(BanglaKeyboard.banglaCharTable)
						.filter(item -> matchesCode(currentKey, item))
						.toList();
				if (result != null && result.size() > 0) {
					// 56001: reph key, shown as an icon
					if (result.get(0).getLabelCode() == 56001) {
						// The reph entry gets an icon and no label.
						currentKey.label = null;
						currentKey.icon = getResources().getDrawable(R.mipmap.img_kb_refh);
						currentKey.codes[0] = result.get(0).getLabelCode();
					} else {
						currentKey.label = result.get(0).getLabel();
						currentKey.codes[0] = result.get(0).getLabelCode();
					}
				}
			}
		}
	}

	/**
	 * Per-field setup: rebuilds layouts if asked, reads phonetic mode, picks a layout from the
	 * input type, resets the suggestion UI and may start a banner request.
	 */
	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		super.onStartInputView(attribute, restarting);
		if (keyboardInitPending) {
			keyboardInitPending = false;
			onInitializeInterface();
		}

		phoneticMode = BanglaKeyboard.isAvroEnabled(context);
		suggestionsEnabled = true;
		urlMode = false;
		emailMode = false;
		// The '*' marks a word break in the composing trail, so abbreviation matching in
		// handleComposition starts from here.
		composing.append("*");

		// Number and date fields get the symbol layout; phone fields and text fields in English
		// mode get chooseKeyboard's layout; other text fields get banglaKeyboard with base labels.
		switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
			case InputType.TYPE_CLASS_NUMBER:
			case InputType.TYPE_CLASS_DATETIME:
				currentKeyboard = symbolKeyboard;
				break;
			default: {
				int variation = attribute.inputType & InputType.TYPE_MASK_VARIATION;
				// URI is in both tests, so a URL field ends with suggestions on and urlMode set;
				// email and filter fields set urlMode too, while emailMode waits for a typed '@'.
				if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
						|| variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
						|| variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
						|| variation == InputType.TYPE_TEXT_VARIATION_URI) {
					suggestionsEnabled = false;
				}
				if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
						|| variation == InputType.TYPE_TEXT_VARIATION_URI
						|| variation == InputType.TYPE_TEXT_VARIATION_FILTER) {
					suggestionsEnabled = true;
					urlMode = true;
				}
				if (!BanglaKeyboard.isEnglishMode(context)) {
					currentKeyboard = banglaKeyboard;
					if (!banglaActive) {
						updateKeyLabels(true);
					}
					break;
				}
			}
			// English mode falls through to the English layout
			case InputType.TYPE_CLASS_PHONE:
				// Phone fields land here directly; text fields arrive only in English mode.
				currentKeyboard = chooseKeyboard();
				break;
		}

		// Each field start shows the layout, closes popups, resyncs shift and swaps the suggestion
		// bar for the settings row.
		setKeyboard(currentKeyboard);
		keyboardView.closing();
		updateShiftState(attribute);
		nightModeSwitch.setChecked(nightMode);
		settingsGroup.setVisibility(View.VISIBLE);
		fixedSuggestions.setVisibility(View.GONE);
		moreSuggestions.setVisibility(View.GONE);
		updateBackground();
		// A banner is requested only with no existing AdView, no request in flight and the stored
		// next-banner time passed; screen widths above 750 get BANNER, others SMART_BANNER.
		if (adView == null && !adRequested && BanglaKeyboard.getBannerNextTime(context) < System.currentTimeMillis()) {
			adRequested = true;
			adView = new AdView(context);
			adView.setAdSize(ApplicationData.screenWidth > 750 ? AdSize.BANNER : AdSize.SMART_BANNER);
			adView.setAdUnitId(getResources().getString(R.string.ads_id_banner_on_kb));
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					// On load the container slides in and the next banner is pushed 5 hours out,
					// 5*60*60*1000 = 18,000,000 ms.
					adShownTime = System.currentTimeMillis();
					adContainer.setVisibility(View.VISIBLE);
					adContainer.startAnimation(AnimationUtils.makeInChildBottomAnimation(adView.getContext()));
					BanglaKeyboard.saveBannerNextTime(context, System.currentTimeMillis() + (5 * 60 * 60 * 1000));
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					// A failure clears adRequested so the next field start may request again.
					adRequested = false;
					String.format("onAdFailedToLoad 1st (%s)", BanglaKeyboard.errorCodeToName(errorCode));
				}
			});
			adView.loadAd(new AdRequest.Builder().build());
			adContainer.removeAllViews();
			adContainer.addView(adView);
			// The container stays hidden until onAdLoaded shows it.
			adContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		// Ignores keys with no connection, gives feedback, then handles layout and control codes
		// here and sends everything else to handleCharacter.
		InputConnection ic = getCurrentInputConnection();
		if (ic == null) {
			return;
		}
		vibrateOnKey();
		playKeySound(primaryCode);
		switch (primaryCode) {
			case Keyboard.KEYCODE_DELETE:
				handleBackspace(ic);
				// The '*' breaks the composing trail and pendingVowel is cleared, so the next
				// vowel is chosen afresh.
				composing.append("*");
				pendingVowel = false;
				break;
			case Keyboard.KEYCODE_SHIFT:
				handleShift();
				break;
			case 10:
				if (!banglaActive) {
					updateKeyLabels(true);
				}
				EditorInfo editorInfo = getCurrentInputEditorInfo();
				int imeOptions = (editorInfo != null) ? editorInfo.imeOptions : -77;
				// The mask keeps IME_FLAG_NO_ENTER_ACTION, so a field setting that flag matches no
				// action case and gets a newline; IME_ACTION_SEARCH with the flag commits "\n".
				int actionId = imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
				switch (actionId) {
					case EditorInfo.IME_ACTION_GO:
						ic.performEditorAction(EditorInfo.IME_ACTION_GO);
						break;
					case EditorInfo.IME_ACTION_SEARCH:
						ic.performEditorAction(EditorInfo.IME_ACTION_SEARCH);
						break;
					case EditorInfo.IME_ACTION_SEND:
						ic.performEditorAction(EditorInfo.IME_ACTION_SEND);
						break;
					case EditorInfo.IME_ACTION_NEXT:
						ic.performEditorAction(EditorInfo.IME_ACTION_NEXT);
						break;
					case EditorInfo.IME_ACTION_DONE:
						ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
						break;
					default:
						ic.commitText("\n", 1);
						break;
				}
				break;
			// shifted Bangla layout
			case 55001:
				// While alternate labels show, the first press only restores base labels; a second
				// press opens the shifted layout.
				if (!banglaActive) {
					updateKeyLabels(true);
					break;
				}
				currentKeyboard = banglaKeyboardShift;
				this.setKeyboard(currentKeyboard);
				break;
			// second shifted Bangla layout
			case 55002:
				currentKeyboard = banglaKeyboardCaps;
				this.setKeyboard(currentKeyboard);
				break;
			// back to the main Bangla layout
			case 55003:
				setKeyboard(banglaKeyboard);
				if (!banglaActive) {
					updateKeyLabels(true);
				}
				break;
			// switch to Bangla
			case 55011: {
				setKeyboard(banglaKeyboard);
				// After switching, labels follow the last char: alternate labels after a
				// banglaConsonantCodes code, base labels otherwise.
				int lastCode = getLastChar().length() > 0 ? Character.codePointAt(getLastChar(), 0) : 0;
				if (banglaConsonantCodes.contains(lastCode)) {
					updateKeyLabels(false);
				} else {
					updateKeyLabels(true);
				}
				settingsGroup.setVisibility(View.VISIBLE);
				fixedSuggestions.setVisibility(View.GONE);
				BanglaKeyboard.saveEnglishFlag(context, false);
				break;
			}
			// switch to English
			case 55012:
				setKeyboard(chooseKeyboard());
				settingsGroup.setVisibility(View.VISIBLE);
				fixedSuggestions.setVisibility(View.GONE);
				BanglaKeyboard.saveEnglishFlag(context, true);
				break;
			// toggle phonetic typing
			case 55013:
				// Turning phonetic mode on also moves to the English layout, where handleCharacter
				// composes Latin keys; the starter list is copied because showSuggestions may
				// append to the list it gets.
				phoneticMode = !phoneticMode;
				BanglaKeyboard.saveAvroEnabled(context, phoneticMode);
				if (phoneticMode) {
					setKeyboard(chooseKeyboard());
					BanglaKeyboard.saveEnglishFlag(context, true);
				}
				showSuggestions(new ArrayList<>(!phoneticMode && isEnglishKeyboard() ? BanglaKeyboard.englishWords : BanglaKeyboard.banglaPronouns));
				break;
			// symbols and numbers
			case 55015:
				// Remembers the layout family for switchKeyboard; entering from Bangla may open
				// the Bangla numbers dialog until ActivityLessDialog reports it shown.
				englishMode = isEnglishKeyboard();
				setKeyboard(symbolKeyboard);
				if (!englishMode && !ActivityLessDialog.isBanglaNumberShown(context)) {
					Intent intent = new Intent(context, ActivityLessDialog.class);
					intent.putExtra("dialog_code", ActivityLessDialog.banglaNumberCode);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				break;
			// leave the symbol layout
			case 55016:
				switchKeyboard();
				break;
			// emoji panel
			case 55021:
				// Hides the keys behind the emoji grid and counts the visit toward the rate
				// dialog.
				keyboardLayout.setVisibility(View.GONE);
				emojiGrid.setVisibility(View.VISIBLE);
				ActivityLessDialog.incrementRateCounter(context, false);
				break;
			case 61001:
				cutSelection();
				break;
			case 61002:
				copySelection();
				break;
			case 61003:
				pasteFromClipboard();
				break;
			default:
				// banglaConsonantCodes switch to alternate labels. A sign code, or any key
				// on the caps layout, returns to the base Bangla layout.
				if (banglaConsonantCodes.contains(primaryCode)) {
					if (banglaActive) {
						updateKeyLabels(false);
					}
				} else if (banglaSignCodes.contains(primaryCode) || currentKeyboard == banglaKeyboardCaps) {
					setKeyboard(banglaKeyboard);
					if (!banglaActive) {
						updateKeyLabels(true);
					}
				}
				handleCharacter(primaryCode, ic);
				break;
		}
	}

	/**
	 * Separators end the phonetic unit, clear the history and restore base labels; other keys go
	 * through phonetic composition or are committed directly with a history entry. Afterwards
	 * shift and suggestions refresh, and a non-digit key leaves the symbol layout.
	 */
	public void handleCharacter(int primaryCode, InputConnection ic) {

		if (isWordSeparator(primaryCode)) {
			//SEPARATORS
			resetComposition();
			// A typed '@' turns on email domain suggestions for the rest of the field.
			if (primaryCode == '@') {
				emailMode = true;
			}
			handleKeyCode(primaryCode);
			composedHistory.clear();
			if (!banglaActive) {
				updateKeyLabels(true);
			}
			composing.append("*");
		} else {
			//NORMAL MODE
			if (keyboardView.isShifted()) {
				primaryCode = Character.toUpperCase(primaryCode);
			}
			// Composition applies only to Latin letters on an English layout in phonetic mode;
			// digits and other chars are committed as typed.
			if (phoneticMode && isEnglishKeyboard() && !digitCodes.contains(primaryCode) && Character.isLetter(primaryCode)) {
				//GOING AVRO
				handleComposition(primaryCode, ic);
			} else {
				// The '*' breaks the composing trail so a later phonetic key does not match an
				// abbreviation across this char.
				composing.append("*");
				if (primaryCode == 56001) {
					// reph: put ra + hasanta before the previous letter
					String previous = "";
					CharSequence previousSequence = ic.getTextBeforeCursor(2, 0);
					// If the char before the cursor is a sign code, two chars are
					// moved behind the prefix and deleted; otherwise one. With fewer than two
					// chars before the cursor, an empty string is committed.
					if (previousSequence != null && previousSequence.length() == 2) {
						if (banglaSignCodes.contains(Integer.valueOf(previousSequence.charAt(1)))) {
							previous = "\u09b0\u09cd" + previousSequence.charAt(0) + previousSequence.charAt(1);
							ic.deleteSurroundingText(2, 0);
						} else {
							previous = "\u09b0\u09cd" + previousSequence.charAt(1);
							ic.deleteSurroundingText(1, 0);
						}
					}
					ic.commitText(previous, 1);
					// The entry's output includes the letters moved behind the prefix, so its
					// length matches what a later undo must delete.
					composedHistory.add((char) primaryCode + "-" + previous + "-" + previous.length());
				} else if (primaryCode == 56002) {
					// ya-phala
					String previous = "\u09cd\u09af";
					// When the last char is the one tested here, it is deleted and re-committed at
					// the front of a four-char sequence.
					if (getLastChar().equals("\u09b0")) {
						ic.deleteSurroundingText(1, 0);
						previous = "\u09b0\u200d\u09cd\u09af";
					}
					ic.commitText(previous, 1);
					composedHistory.add((char) primaryCode + "-" + previous + "-" + previous.length());
				} else if (primaryCode == 56003) {
					// ra-phala
					ic.commitText("\u09cd\u09b0", 1);
					// The committed sequence is two chars, so the entry records length 2.
					composedHistory.add((char) primaryCode + "-" + "\u09cd\u09b0" + "-" + 2);
				} else {
					ic.commitText(String.valueOf((char) primaryCode), 1);
					composedHistory.add((char) primaryCode + "-" + (char) primaryCode + "-1");
				}
			}
		}
		updateShiftState(getCurrentInputEditorInfo());
		fetchSuggestions(getCurrentWord());
		// Any non-digit typed on the symbol layout returns through switchKeyboard; digits keep it
		// open.
		if (isSymbolKeyboard() && !digitCodes.contains(primaryCode)) {
			switchKeyboard();
		}
	}

	/**
	 * Skipped during voice input. The older lookup is cancelled first; a word that is empty or
	 * ends in a space clears the bar through showSuggestions(null), and any other word starts a
	 * new SuggestionTask off the UI thread.
	 */
	public void fetchSuggestions(String currentWord) {
		if (voiceRecognizer != null) {
			return;
		}
		if (this.suggestionTask != null) {
			this.suggestionTask.cancel(true);
		}
		boolean endsWithSpace = currentWord.length() > 0 && currentWord.charAt(currentWord.length() - 1) == ' ';
		if (!endsWithSpace && !currentWord.equals(" ") && currentWord.length() > 0) {
			// With suggestions off, composition state is reset on each keystroke and the bar is
			// left as it is.
			if (!suggestionsEnabled) {
				resetComposition();
				return;
			}
			this.suggestionTask = new SuggestionTask(self).execute(currentWord);
		} else {
			showSuggestions(null);
		}
	}

	/**
	 * Puts a tapped suggestion in place of the text it completes.
	 */
	private void commitSuggestion(String picked) {
		InputConnection connection = getCurrentInputConnection();
		if (connection == null) {
			return;
		}
		// Domain picks replace only the tail within the last 4 chars: "ab.co" ends "b.co", so
		// ".co" (3 chars) goes before ".com" is committed; "e@gm" deletes "gm" (3 - 1), keeping
		// the '@'. With neither char, nothing is deleted.
		if ((urlMode && domainSuffixes.contains(picked)) || (emailMode && emailDomains.contains(picked))) {
			CharSequence text = connection.getTextBeforeCursor(4, 0);
			String previous = text != null ? text.toString() : "";
			int deleteCount;
			if (previous.contains(".")) {
				deleteCount = previous.substring(previous.lastIndexOf(".")).length();
				connection.deleteSurroundingText(deleteCount, 0);
			} else if (previous.contains("@")) {
				deleteCount = previous.substring(previous.lastIndexOf("@")).length() - 1;
				connection.deleteSurroundingText(deleteCount, 0);
			}
			connection.commitText(picked, 1);
		} else {
			// Deletes the trimmed current word and commits the pick with a trailing space. The
			// pick's first letter is upper-cased when the trimmed word's first char is upper case.
			String currentWord = getCurrentWord();
			// The trimmed length drops the leading separator that getCurrentWord includes, so "
			// hel" deletes 3 chars and "hello " is committed; "Hel" gives "Hello ".
			connection.deleteSurroundingText(currentWord.trim().length(), 0);
			if (picked.length() > 0 && currentWord.trim().length() > 0 && Character.isUpperCase(currentWord.trim().charAt(0))) {
				picked = Character.toUpperCase(picked.charAt(0)) + picked.substring(1);
			}
			if (picked.length() > 0) {
				connection.commitText(picked + " ", 1);
				settingsGroup.setVisibility(View.VISIBLE);
				fixedSuggestions.setVisibility(View.GONE);
			}
			// A pick returns shifted Bangla layouts to base, and base labels are restored and
			// redrawn.
			if (currentKeyboard == banglaKeyboardShift || currentKeyboard == banglaKeyboardCaps) {
				setKeyboard(banglaKeyboard);
			}
			if (!banglaActive) {
				updateKeyLabels(true);
				keyboardView.invalidateAllKeys();
			}
			resetComposition();
		}
	}

	/**
	 * Commits multi-char key output, refreshes suggestions, and returns from a shifted Bangla
	 * layout to base with alternate labels showing.
	 */
	@Override
	public void onText(CharSequence text) {
		InputConnection connection = getCurrentInputConnection();
		if (connection == null) {
			return;
		}
		vibrateOnKey();
		playKeySound(0);
		connection.commitText(text, 1);
		fetchSuggestions(getCurrentWord());
		if (currentKeyboard == banglaKeyboardShift || currentKeyboard == banglaKeyboardCaps) {
			setKeyboard(banglaKeyboard);
			if (banglaActive) {
				updateKeyLabels(false);
			}
		}
	}

	/**
	 * Phonetic composition for one Latin key. Each call deletes codeToBeReplaced chars, plus the
	 * previous output when replacesPrevious is set, and then commits output. It appends
	 * "<keys>-<output>-<output length>" to composedHistory, which handleBackspace reads back.
	 */
	private void handleComposition(int primaryCode, InputConnection ic) {
		String lastKeys = composedHistory.size() > 0 ? composedHistory.get(composedHistory.size() - 1).split("-")[0] : "";
		String lastOutput = composedHistory.size() > 0 ? composedHistory.get(composedHistory.size() - 1).split("-")[1] : "";
		char char_value = (char) primaryCode;
		// normalizeKey may map the key; its result is appended to both the trail and
		// composingWord.
		String value = BanglaKeyboard.normalizeKey(String.valueOf(char_value));
		composing.append(value);
		composingWord += value;
		// If the grown string is in neither map, composition restarts from this key alone: if "kh"
		// is a key it stays "kh", otherwise it becomes "h".
		if (!BanglaKeyboard.vowelMap.containsKey(composingWord) && !BanglaKeyboard.consonantMap.containsKey(composingWord)) {
			//NEW WORD
			composingWord = value;
		}
		// Number of chars before the cursor to delete ahead of output; 0 means the output is only
		// appended.
		int codeToBeReplaced = 0;
		String output = "";
		// whether the previous output is replaced as well
		boolean replacesPrevious = false;
		String composingLast3 = composing.length() > 2 ? composing.substring(composing.length() - 3) : "";
		// A trail ending in "rre" rebuilds from the output three entries back: four chars are
		// deleted, or two when that output is blank, and the two newest entries are dropped before
		// the new one is added. Whether the previous keys were "r" picks which of two signs is
		// appended.
		if ("rre".equals(composingLast3)) {
			String thirdToLastOutput = composedHistory.size() > 2 ? composedHistory.get(composedHistory.size() - 3).split("-")[1] : "";
			codeToBeReplaced = 4;
			if (lastKeys.equals("r")) {
				output = thirdToLastOutput + "\u09c3";
			} else {
				output = thirdToLastOutput + "\u098b";
				if (thirdToLastOutput.trim().equals("")) {
					codeToBeReplaced = 2;
				}
			}
			if (composedHistory.size() > 1) {
				composedHistory.subList(composedHistory.size() - 2, composedHistory.size()).clear();
			}
		} else if (BanglaKeyboard.vowelMap.containsKey(composingWord)) {
			//VOWEL
			String remains = lastOutput;
			// By default the vowel attaches to the whole previous output, and the consonant test
			// looks at the char before the cursor.
			String toBeReplaced = getLastChar();
			List<String> phonetics = BanglaKeyboard.vowelMap.get(composingWord);
			int lastSymbolCode = 0;
			// For "OI" and "OU" the last char of the previous output is dropped. The consonant
			// test then looks at the char before it.
			if (composingWord.equals("OI") || composingWord.equals("OU")) {
				// With lastOutput "XY", toBeReplaced is "X" and remains is "X"; a one-char
				// lastOutput leaves toBeReplaced empty and no consonant match.
				toBeReplaced = lastOutput.length() > 1 ? String.valueOf(lastOutput.charAt(lastOutput.length() - 2)) : "";
				remains = lastOutput.substring(0, lastOutput.length() - 1);
			}
			if (toBeReplaced.length() > 0) {
				lastSymbolCode = Character.codePointAt(toBeReplaced, 0);
			}
			String replacement = "";
			// The second phonetic form is used only right after a consonant code and only while
			// pendingVowel is clear. Otherwise the first form is used.
			if (phonetics != null && phonetics.size() > 1 && banglaConsonantCodes.contains(lastSymbolCode) && !pendingVowel) {
				replacement = phonetics.get(1);
			} else if (phonetics != null && phonetics.size() > 0) {
				replacement = phonetics.get(0);
			}
			output = remains + replacement;
			// The previous output is deleted and recommitted inside output, so with lastOutput "X"
			// one char is deleted and "X" plus the replacement goes in.
			replacesPrevious = true;

			// Cases for code 111 override the generic vowel result: "oo" after a consonant, "ooo"
			// after a sign code, "oooo", and otherwise a blank start, a consonant or any other
			// char.
			if (primaryCode == 111) {
				//case: 111
				if (composingWord.equals("oo") && banglaConsonantCodes.contains(lastSymbolCode)) {
					output = lastOutput + "\u09c1";
				} else if (composingWord.equals("ooo") && banglaSignCodes.contains(lastSymbolCode)) {
					output = lastOutput.substring(0, lastOutput.length() - 1) + "\u09cb";
				} else if (composingWord.equals("oooo")) {
					output = lastOutput.substring(0, lastOutput.length() - 1) + "\u0993";
				} else {
					if (getLastChar().trim().equals("")) {
						output = "\u0985";
					} else if (banglaConsonantCodes.contains(lastSymbolCode)) {
						// An 'o' after a consonant commits nothing. pendingVowel makes the next
						// vowel take its first form, and it is cleared after any committed output
						// or a delete.
						pendingVowel = true;
						return;
					} else {
						// After any other char this vowel is appended without replacing the
						// previous output.
						output = "\u0993";
						replacesPrevious = false;
					}
				}
			} else if (primaryCode == 97) {
				//case: 97
				if (getLastChar().trim().equals("")) {
					// At a blank start the vowel stands alone instead of joining the previous
					// output.
					output = "\u0986";
				} else if (banglaConsonantCodes.contains(lastSymbolCode)) {
					output = lastOutput + "\u09be";
				} else {
					output = lastOutput + "\u09df\u09be";
				}
			}
		} else if (BanglaKeyboard.consonantMap.containsKey(composingWord)) {
			//CONSONANT
			output = BanglaKeyboard.consonantMap.get(composingWord);
			// At a word start "x" gets a four-char sequence in place of its map value.
			if (composingWord.equals("x") && getLastChar().trim().equals("")) {
				output = "\u098f\u0995\u09cd\u09b8";
			}
			if (composingWord.length() > 1) {
				// Deletes the output of the unit one key shorter: if "k" committed one char, then
				// "kh" deletes that char before committing its own output.
				codeToBeReplaced = BanglaKeyboard.consonantMap.get(composingWord.substring(0, composingWord.length() - 1)).length();
			}
		}

		// The segment after the last '*' holds the keys typed since the last break; a match in
		// abbreviationMap overrides output, and "ap" and "app" delete one more char.
		int lastIndex = composing.indexOf("*");
		if (lastIndex != -1) {
			String lastSegment = composing.substring(composing.lastIndexOf("*") + 1);
			if (BanglaKeyboard.abbreviationMap.containsKey(lastSegment)) {
				output = BanglaKeyboard.abbreviationMap.get(lastSegment);
				switch (lastSegment) {
					case "ap":
					case "app":
						codeToBeReplaced += 1;
						break;
				}
			}
		}

		// With replacesPrevious set, the previous output (lastOutput) is deleted too. The new entry's
		// keys are prefixed with lastKeys so a backspace can bring that output back.
		ic.deleteSurroundingText(codeToBeReplaced + (replacesPrevious ? lastOutput.length() : 0), 0);
		// The deletion just before covers codeToBeReplaced plus the previous output when
		// replacesPrevious is set, so output fully takes their place.
		ic.commitText(output, 1);
		int length = output == null ? 0 : output.length();
		// Keys are prefixed with lastKeys when the previous output was replaced: "k" then vowel
		// "a" records "ka-<output>-n", and handleBackspace sees "ka" extend "k" and brings back
		// the earlier output.
		composedHistory.add((replacesPrevious ? lastKeys : "") + composingWord + "-" + output + "-" + length);
		pendingVowel = false;

	}

	@Override
	public void onPress(int primaryCode) {
	}

	@Override
	public void onRelease(int primaryCode) {
	}

	/**
	 * Reads the cursor caps mode for the field's input type. In phonetic mode a non-zero caps mode
	 * leaves shift unchanged; with auto-capitalise off only caps lock shifts; otherwise caps lock
	 * or caps mode does. attr must be non-null whenever a connection exists.
	 */
	public void updateShiftState(EditorInfo attr) {
		InputConnection connection = getCurrentInputConnection();
		int caps = 0;
		if (connection != null) {
			caps = connection.getCursorCapsMode(attr.inputType);
		}
		if (phoneticMode && caps != 0) {
			return;
		}
		if (!ActivitySettings.autoCapitalise) {
			keyboardView.setShifted(shiftLocked);
			return;
		}
		keyboardView.setShifted(shiftLocked || caps != 0);
	}

	/**
	 * Presses at 1000 and 1500 ms toggle the lock and store 0; a press at 1900 then compares 800
	 * with 1900, does not toggle and stores 1900.
	 */
	private void toggleCapsLock() {
		long nowTime = System.currentTimeMillis();
		// a second shift press within 800 ms toggles the lock
		if (lastShiftTime + 800 > nowTime) {
			shiftLocked = !shiftLocked;
			nowTime = 0;
		}
		lastShiftTime = nowTime;
	}

	/**
	 * Voice input stops whenever the keyboard hides itself.
	 */
	@Override
	public void requestHideSelf(int flags) {
		super.requestHideSelf(flags);
		stopVoiceInput();
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeLeft() {
	}

	/**
	 * Runs the same cleanup as a hidden input view, including the ad and composing resets, then
	 * hides the keyboard.
	 */
	@Override
	public void swipeDown() {
		onFinishInputView(false);
		requestHideSelf(0);
	}

	@Override
	public void swipeUp() {

	}
}
