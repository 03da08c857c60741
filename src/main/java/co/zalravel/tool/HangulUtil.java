package co.zalravel.tool;

public class HangulUtil {
	// Initial consonants as Hangul Compatibility Jamo, in syllable order
	private static final char[] HANGUL_COMPAT_JAMO = {
		'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ', 'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'
	};
	
	public static boolean isCompatConsonant(char c) {
		boolean isCompatCons = false;
		for(char cons : HANGUL_COMPAT_JAMO) {
			if(cons == c) {
				isCompatCons = true;
				break;
			}
		}
		return isCompatCons;
	}
	
	public static char getInitialJamo(char c) {
		// Syllables are laid out as 21 vowels times 28 finals per initial, so dividing the offset
		// from U+AC00 by 588 gives the initial's index. For example, 0xAC00 + 588 gives index 1.
		// The character must be a Hangul syllable, or the index falls outside 0..18 and the array
		// access throws.
		int index = (c - 0xAC00) / (21 * 28);
		return HANGUL_COMPAT_JAMO[index];
	}
	
	public static char getSimplifiedInitialJamo(char c, boolean simplify) {
		int index = (c - 0xAC00) / (21 * 28);
		// Simplify some of the Jamo if instructed
		if(simplify && (index == 1 || index == 4 || index == 8 || index == 10 || index == 13)) {
			index--;
		}
		return HANGUL_COMPAT_JAMO[index];
	}
	
	public static boolean isHangulSyllable(char c) {
		boolean isHangulSyllable = false;
		if(0xAC00 <= c && c <= 0xD7A3) {
			isHangulSyllable = true;
		}
		return isHangulSyllable;
	}
	
	/**
	 * Does s contain chosung?
	 * 
	 * @param s string to search
	 * @param c chosung (may be a syllable or compatibility Jamo character)
	 * @return  true: match: false: no match
	 */
	public static boolean matchesChoseong(String s, String c) {
		boolean containsChoseong = false;
		int maxStart = s.length() - c.length();
		int cLen = c.length();
		
		// A pattern longer than s never matches. An empty pattern matches at start 0, because
		// offset already equals cLen.
		if(maxStart >= 0) {
			for(int start = 0; start <= maxStart; start++) {
				int offset = 0;
				for(; offset < cLen; offset++) {
					// A compatibility consonant in the pattern matches any syllable with that
					// initial, so "ㄱ" matches "가". Any other pair of characters must be equal.
					if(isCompatConsonant(c.charAt(offset)) && isHangulSyllable(s.charAt(start + offset))) {
						// compare c and the initial Jamo of the current string char
						if(getInitialJamo(s.charAt(start + offset)) != c.charAt(offset)) {
							break; // no match between current string char and char in c, so break
						}
					} else {
						// compare c and the current string char
						if(s.charAt(start + offset) != c.charAt(offset)) {
							break; // no match between string char and char in c, so break
						}
					} 
				}
				// Is there a match between all chars in pattern and string, starting at position start?
				if(offset == cLen) {
					containsChoseong = true;
					break;
				}
			}
		}
		
		return containsChoseong;
	}
}
