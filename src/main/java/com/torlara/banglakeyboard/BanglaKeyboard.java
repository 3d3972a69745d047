/*
 * Holds static lookup tables for a phonetic Bangla keyboard, plus the settings it stores between
 * runs. consonantMap and vowelMap map Latin keystroke sequences to Bangla consonants, conjuncts
 * and vowel forms, and normalizeKey folds some key variants together first. The rest are paired
 * save and read helpers over two SharedPreferences files. "my_prefs" holds the mode flags, the
 * voice language, timing values and the first-run marker, and "my_latest_icons" holds the
 * recent-icon list. The static recentIcons array is shared state: getRecentIcons produces the
 * list, and addRecentIcon reorders it, trims it and writes it back through saveRecentIcons.
 */
package com.torlara.banglakeyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BanglaKeyboard {
    /**
     * Declared final, which fixes only the reference; the ArrayList itself can still be changed at
     * runtime, and so can banglaPronouns.
     */
    public static final ArrayList<String> englishWords = new ArrayList<>(Arrays.asList("the", "yes", "no"));
    public static final ArrayList<String> banglaPronouns = new ArrayList<>(Arrays.asList("তুমি", "আমি", "যাবো"));
    /**
     * Cache read and rewritten by addRecentIcon. Fill it from getRecentIcons before that call,
     * or the save replaces the stored list with only the new icon.
     */
    public static String[] recentIcons = new String[]{};
    /**
     * Not final, so the whole list can be replaced as well as edited. Each entry pairs two
     * strings, each with a number.
     */
    public static List<MenuItem> banglaCharTable = new ArrayList<>(Arrays.asList(
            new MenuItem("\u09dc", 2524, "ং", 2434),
            new MenuItem("অ", 2437, "র্", 56001),
            new MenuItem("আ", 2438, "া", 2494),
            new MenuItem("ই", 2439, "ি", 2495),
            new MenuItem("ঈ", 2440, "ী", 2496),
            new MenuItem("\u09dd", 2525, "ু", 2497),
            new MenuItem("উ", 2441, "ূ", 2498),
            new MenuItem("ঊ", 2442, "ৃ", 2499),
            new MenuItem("এ", 2447, "ে", 2503),
            new MenuItem("ঐ", 2448, "ৈ", 2504),
            new MenuItem("\u09df", 2527, "ো", 2507),
            new MenuItem("ঋ", 2443, "ৌ", 2508),
            new MenuItem("ৎ", 2510, "্য", 56002),
            new MenuItem("ও", 2451, "্র", 56003),
            new MenuItem("ঔ", 2452, "্", 2509)
    ));
    /**
     * Lookup is exact and case-sensitive, so "a" and "A" are separate keys even where they map to
     * the same pair.
     */
    public static final Map<String, List<String>> vowelMap = new HashMap<String, List<String>>() {{
//      key -> independent vowel, vowel sign
        put("o", Arrays.asList("অ", "ও"));
        // Repeating o picks a different pair: "o", "oo", "ooo" and "oooo" each have their own
        // entry, so the full run of typed o's has to be kept as one key.
        put("oo", Arrays.asList("অ", "ু"));
        put("ooo", Arrays.asList("অ", "ো"));
        put("oooo", Arrays.asList("ও", "ও"));
        put("a", Arrays.asList("আ", "া"));
        put("A", Arrays.asList("আ", "া"));
        put("i", Arrays.asList("ই", "ি"));
        put("I", Arrays.asList("ঈ", "ী"));
        put("u", Arrays.asList("উ", "ু"));
        put("U", Arrays.asList("ঊ", "ূ"));
        put("e", Arrays.asList("এ", "ে"));
        put("E", Arrays.asList("এ", "ে"));
        put("OI", Arrays.asList("ঐ", "ৈ"));
        put("O", Arrays.asList("ও", "ো"));
        put("OU", Arrays.asList("ঔ", "ৌ"));
        // The y, Y, z and Z entries put a vowel-sign-like suffix in one or both slots, so not
        // every pair here is an independent vowel followed by a sign.
        put("y", Arrays.asList("\u09df", "্য"));
        put("Y", Arrays.asList("্য", "্য"));
        put("z", Arrays.asList("য", "্য"));
        put("Z", Arrays.asList("্য", "্য"));
    }};
    /**
     * Only these exact single-letter keys are lowercased by normalizeKey; capitals such as T, D,
     * N, S or R are left alone because their consonantMap entries differ from the lowercase ones.
     */
    private static List<String> uppercaseKeys = Arrays.asList("A", "B", "F", "H", "K", "L", "M", "P", "Q", "V", "W");
    /**
     * Keys are case-sensitive and range from one letter to several, with longer keys extending
     * shorter ones (k, kT, kTr). Several spellings map to the same output, for example "kSh" and
     * "kkh", or "G" and "gh".
     */
    public static final Map<String, String> consonantMap = new HashMap<String, String>() {{
        //consonants
        put("k", "ক");
        put("kk", "ক্ক");
        put("kT", "ক্ট");
        put("kTr", "ক্ট্র");
        put("kt", "ক্ত");
        put("ktr", "ক্ত্র");
        put("kb", "ক্ব");
        put("km", "ক্ম");
        put("kr", "ক্র");
        put("kl", "ক্ল");
        put("kSh", "ক্ষ");
        put("kkh", "ক্ষ");
        put("kkhm", "ক্ষ্ম");
        put("ks", "ক্স");
        put("kh", "খ");
        put("khr", "খ্র");
        put("g", "গ");
        put("gd", "গদ");
        put("gdh", "গ্ধ");
        put("gn", "গ্ন");
        put("gb", "গ্ব");
        put("gm", "গ্ম");
        put("gr", "গ্র");
        put("gl", "গ্ল");
        put("G", "ঘ");
        put("Gn", "ঘ্ন");
        put("Gr", "ঘ্র");
        put("gh", "ঘ");
        put("ghn", "ঘ্ন");
        put("ghr", "ঘ্র");
        put("Ng", "ঙ");
        put("Ngk", "ঙ্ক");
        put("nk", "ঙ্ক");
        put("Ngkh", "ঙ্খ");
        put("Ngg", "ঙ্গ");
        put("ng", "ঙ্গ");
        put("Nggh", "ঙ্ঘ");
        put("Ngm", "ঙ্ম");
        put("c", "চ");
        put("cc", "চ্চ");
        put("cch", "চ্ছ");
        put("cchb", "চ্ছ্ব");
        put("cN", "চণ");
        put("cNG", "চ্ঞ");
        put("C", "চ");
        put("CC", "চ্চ");
        put("CCh", "চ্ছ");
        put("CChb", "চ্ছ্ব");
        put("CN", "চণ");
        put("CNG", "চ্ঞ");
        put("ch", "ছ");
        put("Ch", "ছ");
        put("j", "জ");
        put("jj", "জ্জ");
        put("jjb", "জ্জ্ব");
        put("jjw", "জ্জ্ব");
        put("jjh", "জ্ঝ");
        put("jN", "জণ");
        put("jNG", "জ্ঞ");
        put("gg", "জ্ঞ");
        put("jb", "জ্ব");
        put("jw", "জ্ব");
        put("jr", "জ্র");
        put("jo", "জ");
        put("jod", "জদ");
        put("jodi", "জদি");
        put("J", "ঝ");
        put("Jh", "ঝ");
        put("jh", "ঝ");
        put("NG", "ঞ");
        put("NGc", "ঞ্চ");
        put("nc", "ঞ্চ");
        put("NGch", "ঞ্ছ");
        put("nch", "ঞ্ছ");
        put("NGj", "ঞ্জ");
        put("nj", "ঞ্জ");
        put("NGjh", "ঞ্ঝ");
        put("NGJ", "ঞ্ঝ");
        put("NGJh", "ঞ্ঝ");
        put("T", "ট");
        put("TT", "ট্ট");
        put("Tb", "ট্ব");
        put("Tr", "ট্র");
        put("Th", "ঠ");
        put("D", "ড");
        put("DD", "ড্ড");
        put("Dr", "ড্র");
        put("Dh", "ঢ");
        put("N", "ণ");
        put("NT", "ণ্ট");
        put("NTh", "ণ্ঠ");
        put("ND", "ণ্ড");
        put("NDh", "ণ্ঢ");
        put("NN", "ণ্ণ");
        put("Nb", "ণ্ব");
        put("Nm", "ণ্ম");
        put("t", "ত");
        put("tt", "ত্ত");
        put("ttb", "ত্ত্ব");
        put("tth", "ত্থ");
        put("tn", "ত্ন");
        put("tb", "ত্ব");
        put("tr", "ত্র");
        put("tm", "ত্ম");
        put("te", "তে");
        put("tex", "তেক্স");
        put("text", "টেক্সট");
        put("th", "থ");
        put("thb", "থ্ব");
        put("thr", "থ্র");
        put("d", "দ");
        put("dg", "দ্গ");
        put("dgh", "দ্ঘ");
        put("dG", "দ্ঘ");
        put("dd", "দ্দ");
        put("ddb", "দ্দ্ব");
        put("ddh", "দ্ধ");
        put("db", "দ্ব");
        put("dr", "দ্র");
        put("drz", "দ্র্য");
        put("dm", "দ্ম");
        put("dbh", "দ্ভ");
        put("dh", "ধ");
        put("dhb", "ধ্ব");
        put("dhr", "ধ্র");
        put("n", "ন");
        put("nT", "ন্ট");
        put("nTr", "ন্ট্র");
        put("nTh", "ন্ঠ");
        put("nD", "ন্ড");
        put("nDr", "ন্ড্র");
        put("nt", "ন্ত");
        put("ntb", "ন্ত্ব");
        put("ntr", "ন্ত্র");
        put("ntrz", "ন্ত্র্য");
        put("nth", "ন্থ");
        put("nd", "ন্দ");
        put("ndb", "ন্দ্ব");
        put("ndr", "ন্দ্র");
        put("ndh", "ন্ধ");
        put("ndhr", "ন্ধ্র");
        put("nn", "ন্ন");
        put("nb", "ন্ব");
        put("nm", "ন্ম");
        put("ns", "ন্স");
        put("p", "প");
        put("pT", "প্ট");
        put("pt", "প্ত");
        put("pn", "প্ন");
        put("pp", "প্প");
        put("pr", "প্র");
        put("pl", "প্ল");
        put("ps", "প্স");
        put("ph", "ফ");
        put("phr", "ফ্র");
        put("phl", "ফ্ল");
        put("f", "ফ");
        put("fr", "ফ্র");
        put("fl", "ফ্ল");
        put("b", "ব");
        put("bj", "ব্জ");
        put("bd", "ব্দ");
        put("bdh", "ব্ধ");
        put("bb", "ব্ব");
        put("br", "ব্র");
        put("bl", "ব্ল");
        put("v", "ভ");
        put("vr", "ভ্র");
        put("bh", "ভ");
        put("bhr", "ভ্র");
        put("m", "ম");
        put("mn", "ম্ন");
        put("mp", "ম্প");
        put("mpr", "ম্প্র");
        put("mph", "ম্ফ");
        put("mb", "ম্ব");
        put("mbh", "ম্ভ");
        put("mv", "ম্ভ");
        put("mvr", "ম্ভ্র");
        put("mbhr", "ম্ভ্র");
        put("mm", "ম্ম");
        put("mr", "ম্র");
        put("ml", "ম্ল");
        put("r", "র");
        put("rr", "রর");
        put("rz", "\u09b0\u200d\u09cd\u09af");
        put("rrk", "র্ক");
        put("rrkh", "র্খ");
        put("rrg", "র্গ");
        put("rrgr", "র্গ্র");
        put("rrG", "র্ঘ");
        put("rrgh", "র্ঘ");
        put("rrc", "র্চ");
        put("rrC", "র্চ");
        put("rrch", "র্ছ");
        put("rrj", "র্জ");
        put("rrJ", "র্ঝ");
        put("rrT", "র্ট");
        put("rrTh", "র্ঠ");
        put("rrD", "র্ড");
        put("rrDh", "র্ঢ");
        put("rrN", "র্ণ");
        put("rrt", "র্ত");
        put("rrtr", "র্ত্র");
        put("rrth", "র্থ");
        put("rrd", "র্দ");
        put("rrdb", "র্দ্ব");
        put("rrdr", "র্দ্র");
        put("rrdh", "র্ধ");
        put("rrdhb", "র্ধ্ব");
        put("rrdhw", "র্ধ্ব");
        put("rrn", "র্ন");
        put("rrp", "র্প");
        put("rrph", "র্ফ");
        put("rrf", "র্ফ");
        put("rrb", "র্ব");
        put("rrbh", "র্ভ");
        put("rrv", "র্ভ");
        put("rrm", "র্ম");
        put("rrz", "র্য");
        put("rrZ", "র্য");
        put("rrl", "র্ল");
        put("rrS", "র্শ");
        put("rrsh", "র্শ");
        put("rrSb", "র্শ্ব");
        put("rrshb", "র্শ্ব");
        put("rrSw", "র্শ্ব");
        put("rrshw", "র্শ্ব");
        put("rrSh", "র্ষ");
        put("rrs", "র্স");
        put("rrh", "র্হ");
        put("l", "ল");
        put("lk", "ল্ক");
        put("lkz", "ল্ক্য");
        put("lg", "ল্গ");
        put("lT", "ল্ট");
        put("lD", "ল্ড");
        put("lp", "ল্প");
        put("lb", "ল্ব");
        put("lm", "ল্ম");
        put("ll", "ল্ল");
        //শ, ষ, স
        put("S", "শ");
        put("Sc", "শ্চ");
        put("Sch", "শ্ছ");
        put("Sn", "শ্ন");
        put("Sb", "শ্ব");
        put("Sw", "শ্ব");
        put("Sm", "শ্ম");
        put("Sl", "শ্ল");
        put("sh", "শ");
        put("shc", "শ্চ");
        put("shch", "শ্ছ");
        put("shn", "শ্ন");
        put("shb", "শ্ব");
        put("shw", "শ্ব");
        put("shr", "শ্র");
        put("shm", "শ্ম");
        put("shl", "শ্ল");
        put("Sh", "ষ");
        put("Shk", "ষ্ক");
        put("Shkr", "ষ্ক্র");
        put("ShT", "ষ্ট");
        put("ShTz", "ষ্ট্য");
        put("ShTr", "ষ্ট্র");
        put("ShTh", "ষ্ঠ");
        put("ShThz", "ষ্ঠ্য");
        put("ShN", "ষ্ণ");
        put("Shp", "ষ্প");
        put("Shpr", "ষ্প্র");
        put("Shph", "ষ্ফ");
        put("Shm", "ষ্ম");
        put("s", "স");
        put("sk", "স্ক");
        put("skr", "স্ক্র");
        put("skh", "স্খ");
        put("sT", "স্ট");
        put("sTr", "স্ট্র");
        put("st", "স্ত");
        put("stb", "স্ত্ব");
        put("stw", "স্ত্ব");
        put("stz", "স্ত্য");
        put("stZ", "স্ত্য");
        put("str", "স্ত্র");
        put("sth", "স্থ");
        put("sthz", "স্থ্য");
        put("sthZ", "স্থ্য");
        put("sn", "স্ন");
        put("sp", "স্প");
        put("spr", "স্প্র");
        put("sph", "স্ফ");
        put("sb", "স্ব");
        put("sw", "স্ব");
        put("sm", "স্ম");
        put("sr", "স্র");
        put("sl", "স্ল");
        put("sj", "সজ");
        put("sjz", "সহ্য");
        put("h", "হ");
        put("hN", "হ্ণ");
        put("hn", "হ্ন");
        put("hb", "হ্ব");
        put("hm", "হ্ম");
        put("hr", "হ্র");
        put("hl", "হ্ল");
        //Special ones
        put("R", "\u09dc");
        put("RR", "\u09dd");
        put("Tt", "ৎ");
        put("ng", "ং");
        put("Cn", "ঁ");
        put("ww", "্");
        put("w", "ও");
        put("x", "ক্স");
        put("cr", "ক্র");
        put("CR", "ক্র");
    }};
    /**
     * Some keys here, such as "mb", "gb", "km" and "jodi", are also in consonantMap with different
     * values, so a key's meaning depends on which map is consulted.
     */
    public static final Map<String, String> abbreviationMap = new HashMap<String, String>() {{
        put("mb", "এমবি");
        put("gb", "জিবি");
        put("km", "কি.মি.");
        put("jodi", "যদি");
        put("ap", "আপ");
        put("app", "অ্যাপ");
    }};
    /**
     * Static object fields start as null, and nothing in this class assigns either list, so
     * reading them before they are set elsewhere gives null.
     */
    public static List<Word> englishEntries;
    public static List<Word> banglaEntries;

    /**
     * Turns codes 0 to 3 into fixed names, for example 2 gives "ERROR_CODE_NETWORK_ERROR". Any
     * other value, including negative numbers, gives "ERROR_UNKNOWN".
     */
    public static String errorCodeToName(int errorCode) {
        switch (errorCode) {
            case 0:
                return "ERROR_CODE_INTERNAL_ERROR";
            case 1:
                return "ERROR_CODE_INVALID_REQUEST";
            case 2:
                return "ERROR_CODE_NETWORK_ERROR";
            case 3:
                return "ERROR_CODE_NO_FILL";
            default:
                return "ERROR_UNKNOWN";
        }
    }

    /**
     * Works on the whole key string only: "Q" is lowercased to "q" and then becomes "k", while
     * "Kh" is not in uppercaseKeys and comes back unchanged.
     */
    public static String normalizeKey(String key) {
        if (uppercaseKeys.contains(key)) key = key.toLowerCase();
        // This check runs after lowercasing, so both "q" and "Q" end up as "k".
        if (key.equals("q")) return "k"; // 'q' instead of 'k'
        return key;
    }

    public static void saveInterstitialTime(Context context, Long time) {
        SharedPreferences.Editor editor = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).edit();
        editor.putLong("interstitial_last", time);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read straight after this call already sees the new value.
        editor.apply();
    }

    public static void saveVoiceLang(Context context, String lang) {
        SharedPreferences.Editor editor = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).edit();
        editor.putString("sPref_voice_lang", lang);
        editor.apply();
    }

    public static void saveEnglishFlag(Context context, boolean flag) {
        SharedPreferences.Editor editor = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).edit();
        // The key spelling must match isEnglishMode character for character, or the flag would be
        // written and read under different names.
        editor.putBoolean("sPref_isEnglaish", flag);
        editor.apply();
    }

    /**
     * Stores the array as a count under "sCount_" plus one string per slot under "sValue_0" to
     * "sValue_{count-1}". A null array throws a NullPointerException at recentIcons.length.
     */
    public static void saveRecentIcons(Context context, String[] recentIcons) {
        SharedPreferences.Editor editor = context.getSharedPreferences("my_latest_icons", Context.MODE_PRIVATE).edit();
        // Slots left over from a longer earlier list are not removed, so readers must rely on this
        // count and never scan for "sValue_" keys.
        editor.putInt("sCount_", recentIcons.length);
        int index = 0;
        for (String recentIcon : recentIcons) {
            editor.putString("sValue_" + index, recentIcon);
            index++;
        }
        editor.apply();
    }

    /**
     * Returns false when the system gives no ConnectivityManager or there is no active network, so
     * callers get a boolean and never a null.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr == null ? null : connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * After this call isFirstRun returns false, because it reads the same key with a default of
     * true.
     */
    public static void markFirstRunDone(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("is_first_run_v2", false);
        editor.apply();
    }

    /**
     * Stored as a long in milliseconds, the same unit that getBannerNextTime falls back to with
     * System.currentTimeMillis().
     */
    public static void saveBannerNextTime(Context context, Long time) {
        SharedPreferences.Editor editor = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).edit();
        editor.putLong("banner_next", time);
        editor.apply();
    }

    // Puts iconName first, drops its older copies and keeps at most 40 previous entries
    public static void addRecentIcon(Context context, String iconName) {

        // At most the first 40 old entries are considered, so with the new icon at the front the
        // result can hold up to 41. For example, 45 old entries and a new name give 1 + 40 = 41.
        int keptCount = recentIcons.length > 40 ? 40 : recentIcons.length;
        List<String> tempList = new ArrayList<String>();

        // An empty name adds nothing, but the loop below still drops any empty entries among the
        // old ones, because "" matches them.
        if (!iconName.equals("")) tempList.add(iconName);
        for (int i = 0; i < keptCount; i++) {
            // The match ignores case, so adding "B" to [a, b, c] gives [B, a, c]. A null iconName
            // throws at the equals call above, and a null array element throws here.
            if (!recentIcons[i].equalsIgnoreCase(iconName))
                tempList.add(recentIcons[i]);
        }
        // The cache array is replaced, not resized in place, so any reference held to the old
        // array keeps the old contents.
        recentIcons = new String[tempList.size()];
        for (int i = 0; i < tempList.size(); i++) {
            recentIcons[i] = tempList.get(i);
        }

        // Saves the whole rebuilt list, overwriting the stored count and the first slots.
        saveRecentIcons(context, recentIcons);
    }

    public static void saveAvroEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("sPref_isCurrKbAvro", enabled);
        editor.apply();
    }

    //_sp_ : shared preference
    public static boolean isFirstRun(Context context) {
        SharedPreferences _sp_ = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        // Returns true until markFirstRunDone has stored false under this key.
        return _sp_.getBoolean("is_first_run_v2", true);
    }

    public static boolean isEnglishMode(Context context) {
        SharedPreferences _sp_ = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        // Defaults to false, so the non-English mode applies until saveEnglishFlag stores true.
        return _sp_.getBoolean("sPref_isEnglaish", false);
    }

    public static boolean isAvroEnabled(Context context) {
        SharedPreferences _sp_ = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        return _sp_.getBoolean("sPref_isCurrKbAvro", false);
    }

    public static String getVoiceLang(Context context) {
        SharedPreferences _sp_ = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        // Falls back to "bn" when saveVoiceLang has never run.
        return _sp_.getString("sPref_voice_lang", "bn");
    }

    public static Long getBannerNextTime(Context context) {
        SharedPreferences _sp_ = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        // With no stored value this returns the current time, so a check comparing it against now
        // finds the time already reached.
        return _sp_.getLong("banner_next", System.currentTimeMillis());
    }

    /**
     * Rebuilds the array that saveRecentIcons stored, reading "sCount_" entries in index order.
     */
    public static String[] getRecentIcons(Context context) {
        SharedPreferences _sp_ = context.getSharedPreferences("my_latest_icons", Context.MODE_PRIVATE);
        int count = _sp_.getInt("sCount_", 0);
        String[] newArr = new String[count];
        for (int i = 0; i < newArr.length; i++) {
            // A slot missing under a nonzero count reads as "a" rather than null, so the array
            // never holds nulls.
            newArr[i] = _sp_.getString("sValue_" + i, "a");
        }
        // An empty or never-saved list is swapped for two fixed default entries, so callers never
        // get an empty array. If these are loaded into the cache, they are what the next
        // addRecentIcon saves.
        if (newArr.length == 0) newArr = new String[]{"0x1F604", "0x1F496"}; //Default icons
        return newArr;
    }
}
