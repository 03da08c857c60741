package co.zalravel.tool;

import java.util.regex.Pattern;

/**
 * Korean keypad layouts for the dial pad search: the key labels and the initial consonants each
 * key stands for. Keys are indexed in keypad order 1-9, star, 0, sharp. Layout types are 0
 * chunjiin, 1 naratgul and 2 vega.
 */
public class KoreanKeypadUtils {
    private static final String KEYS = "123456789*0#";

    /** Chunjiin key labels. */
    public static final String[] KEYPAD_JAMO_PRIMARY = {
            "ㅣ", "ㆍ", "ㅡ", "ㄱㅋ", "ㄴㄹ", "ㄷㅌ", "ㅂㅍ", "ㅅㅎ", "ㅈㅊ", "", "ㅇㅁ", ""
    };

    /** Naratgul key labels; star adds a stroke and sharp doubles the consonant. */
    public static final String[] KEYPAD_JAMO_TERTIARY = {
            "ㄱ", "ㄴ", "ㅏㅓ", "ㄹ", "ㅁ", "ㅗㅜ", "ㅅ", "ㅇ", "ㅣ", "획추가", "ㅡ", "쌍자음"
    };

    /** Vega key labels. */
    public static final String[] KEYPAD_JAMO_QUATERNARY = {
            "ㄱㅋ", "ㅣㅡ", "ㅏㅑ", "ㄷㅌ", "ㄴㄹ", "ㅓㅕ", "ㅁㅅ", "ㅂㅍ", "ㅗㅛ", "ㅈㅊ", "ㅇㅎ", "ㅜㅠ"
    };

    private static final String[] KEYPAD_LETTERS = {
            "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", "", "", ""
    };

    /** Initial consonants per key and layout type, double consonants included. */
    private static final String[][] KEYPAD_CONSONANTS = {
            {"", "", "", "ㄱㅋㄲ", "ㄴㄹ", "ㄷㅌㄸ", "ㅂㅍㅃ", "ㅅㅎㅆ", "ㅈㅊㅉ", "", "ㅇㅁ", ""},
            {"ㄱ", "ㄴ", "", "ㄹ", "ㅁ", "", "ㅅ", "ㅇ", "", "", "", ""},
            {"ㄱㅋㄲ", "", "", "ㄷㅌㄸ", "ㄴㄹ", "", "ㅁㅅㅆ", "ㅂㅍㅃ", "", "ㅈㅊㅉ", "ㅇㅎ", ""}
    };

    /** Naratgul consonant keys and the consonants that added strokes cycle through. */
    private static final String NARATGUL_CONSONANT_KEYS = "124578";
    private static final String[] NARATGUL_STROKES = {"ㄱㅋ", "ㄴㄷㅌ", "ㄹ", "ㅁㅂㅍ", "ㅅㅈㅊ", "ㅇㅎ"};
    private static final String PLAIN_CONSONANTS = "ㄱㄷㅂㅅㅈ";
    private static final String DOUBLE_CONSONANTS = "ㄲㄸㅃㅆㅉ";

    /**
     * Replaces each Hangul syllable by its initial consonant and keeps every other character, so
     * the result indexes the same characters as the name: "홍길동" gives "ㅎㄱㄷ".
     */
    public static String extractInitialConsonants(String name) {
        StringBuilder builder = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            builder.append(HangulUtil.isHangulSyllable(c) ? HangulUtil.getInitialJamo(c) : c);
        }
        return builder.toString();
    }

    /**
     * Naratgul: a consonant key followed by star and sharp presses becomes the consonant they
     * make, e.g. "2*" gives "ㄷ", "2**" gives "ㅌ" and "1#" gives "ㄲ". Other keys stay as typed.
     */
    public static String resolveJamoKeys(String keys) {
        StringBuilder builder = new StringBuilder();
        int i = 0;
        while (i < keys.length()) {
            char key = keys.charAt(i);
            int consonantKey = NARATGUL_CONSONANT_KEYS.indexOf(key);
            int next = i + 1;
            int strokes = 0;
            boolean doubled = false;
            while (consonantKey >= 0 && next < keys.length()
                    && (keys.charAt(next) == '*' || keys.charAt(next) == '#')) {
                if (keys.charAt(next) == '*') {
                    strokes++;
                } else {
                    doubled = !doubled;
                }
                next++;
            }
            if (next == i + 1) {
                builder.append(key);
            } else {
                String chain = NARATGUL_STROKES[consonantKey];
                char jamo = chain.charAt(strokes % chain.length());
                int plain = PLAIN_CONSONANTS.indexOf(jamo);
                if (doubled && plain >= 0) {
                    jamo = DOUBLE_CONSONANTS.charAt(plain);
                }
                builder.append(jamo);
            }
            i = next;
        }
        return builder.toString();
    }

    /**
     * Regular expression that finds the typed keys in an upper-cased name as built by
     * extractInitialConsonants. Each key matches itself, its letters and the initial consonants
     * it stands for in the layout; any other character matches only itself. For example "4" in
     * chunjiin gives "[4GHIㄱㅋㄲ]".
     */
    public static String toSearchPattern(String keys, int keypadType) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < keys.length(); i++) {
            char key = keys.charAt(i);
            int index = KEYS.indexOf(key);
            if (index >= 0) {
                builder.append('[').append(key).append(KEYPAD_LETTERS[index])
                        .append(KEYPAD_CONSONANTS[keypadType][index]).append(']');
            } else {
                builder.append(Pattern.quote(String.valueOf(key)));
            }
        }
        return builder.toString();
    }
}
