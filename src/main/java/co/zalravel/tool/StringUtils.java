/*
 * Static text helpers: empty checks, character-class validation of user input, safe number parsing
 * and a localized-string layer. Localized strings live in SpUtils tables, named STRINGS for
 * English and STRINGS_ followed by the language code for the others. updateStrings rewrites each
 * table from a JSON array. getLocalizedString reads the table for the device locale and falls back
 * to the bundled resource when the key is missing.
 */
package co.zalravel.tool;

import android.widget.EditText;

import co.zalravel.app.BridgeApplication;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringUtils {
	public static final String TAG = StringUtils.class.getSimpleName();
	public static final BridgeApplication application = BridgeApplication.getInstance();

	/**
	 * Language codes that have their own table; lookupLocalizedString maps any other locale to EN.
	 */
	private static final String[] LANGUAGES = {
		"KO",
		"EN",
		"JA",
		"ZH_TW",
		"ZH_CH",
		"HI_IN",
		"TH",
		"MS",
		"ES",
		"PT",
		"VI",
		"IN"
	};

	/**
	 * Returns null when every argument is null or empty. The literal text "null" counts as
	 * non-empty here, unlike in isEmptyOrNull.
	 */
	public static String firstNonEmpty(String... strings) {
		String s = null;
		for(String string : strings) {
			if(string != null && !"".equals(string)) {
				s = string;
				break;
			}
		}
		return s;
	}

	public static boolean isEmptyOrNull(String s) {
		// The four-letter text "null" is treated as empty.
		return s == null || "".equals(s) || "null".equals(s);
	}
	
	public static String nullToEmpty(String s) {
		return s == null || "null".equals(s) ? "" : s;
	}
	
	/**
	 * @return String 길이가 0일 경우는 true를 리턴함
	 */
	public static boolean isAlphanumeric(String literal)
	{
		boolean flag = true;
		
        for (int i = 0; i < literal.length(); i++)
        {
        	String ch = literal.substring(i, i+1);
        	char c = literal.charAt(i);
        	// 숫자,문자,특수문자만
            if (ch.matches("^[0-9]+$") || c == ' ' || (c >= 33 && c <= 47) || (c >= 58 && c <= 64) || (c >= 91 && c <= 96) || (c >= 123 && c <= 126) || Character.isLetter(c))
            {
            	flag = true;
            }
            else
            {
            	flag = false;
            	break;
            }
        }
        return flag;
    }
	
	public static boolean isLettersAndSpaces(String literal ) {
		boolean status = true;
		
        for (int c = 0; c < literal.length(); c++) {

            // A space is allowed anywhere except index 0, so "a b" and "ab " pass but " ab" fails.
            // Digits fail, and an empty string returns true.
            if (!Character.isLetter(literal.charAt(c)) && !(c != 0 && literal.charAt(c) == ' ')) {
            	status = false;
                break;
            }
        }
        
        return status;
    }
	
	/**
	 * @param id 입력id
	 * @param country 국가
	 * @param editText 입력 exittext
	 * @return 입력 허용 여부, 최대문자길이 13
	 */
	public static boolean validateInput(String id, String country, EditText editText) {
		boolean status = false;
		Pattern pattern = null;
		// Countries other than KR and EN return true before any counting.
		if (country.equals("KR")) {
			// Counts Hangul jamo, syllables and whitespace. Other characters are not counted, so
			// Latin letters alone pass the KR check.
			pattern = Pattern.compile("[ㄱ-ㅎㅏ-ㅣ가-힣\\s]");
		} else if (country.equals("EN")) {
			pattern = Pattern.compile("[a-zA-Z\\s]");
		} else {
			return true;
		}
		
	  	Matcher matcher = pattern.matcher(id);
	  	int matchCnt = 0;
	  	
	  	while (matcher.find()) { 
			matchCnt++;
		}
	  	
	  	if (country.equals("KR")) {
	  		// KR fails on more than 7 counted characters or more than 13 characters in total. Only
	  		// the over-length case truncates the field to 13, so eight Hangul syllables fail
	  		// without any truncation.
	  		if(matchCnt > 7 || id.length() > 13){ //조건 비교
		  		if (id.length() > 13) {
		  			editText.setText(id.substring(0, 13));
		  		}
		  		
			} else {
				status = true;
			}
	  	} else if (country.equals("EN")) {
	  		// EN requires every character to be an ASCII letter or whitespace, with at most 13
	  		// characters.
	  		if(matchCnt != id.length() || id.length() > 13){ //조건 비교
	  			if (id.length() > 13) {
		  			editText.setText(id.substring(0, 13));
		  		}
			} else {
				status = true;
			}
	  	} else {
	  		status = true;
	  	}
	  	
	  	return status;
	}
	
	public static String getLocalizedString(int resId) {
		// The resource's entry name is the table key, so synced strings must be keyed by resource
		// name.
		String key = application.getResources().getResourceEntryName(resId);
		
		String string = lookupLocalizedString(key);
		if(string == null) {
			string = application.getString(resId);
		}
		return string;
	}
	
	public static String lookupLocalizedString(String key) {
		String language = Locale.getDefault().getLanguage().toUpperCase();
		
		// Chinese and Hindi add the country, so zh-TW becomes ZH_TW. A combination that is not in
		// LANGUAGES, such as ZH_HK, falls back to EN.
		if(language.equals("ZH") || language.equals("HI")) {
			language += "_" + Locale.getDefault().getCountry().toUpperCase();
		}
		// Simplified Chinese for mainland China is keyed as "ZH_CH".
		if(language.equals("ZH_CN")) {
			language = "ZH_CH";
		}
		
		boolean isLanguageAvailable = false;
		for(String lang : LANGUAGES) {
			if(lang.equals(language)) {
				isLanguageAvailable = true;
				break;
			}
		}
		
		if(!isLanguageAvailable) {
			language = "EN";
		}
		
		String tableName = !language.equals("EN") ? "STRINGS_" + language : "STRINGS";
		
		String localizedString;
		// Null means the key is absent, which getLocalizedString takes as the signal to use the
		// bundled resource.
		if(SpUtils.containsIn(tableName, key)) {
			localizedString = SpUtils.getStringFrom(tableName, key);
		} else {
			localizedString = null;
		}
		
		return localizedString;
	}
	
	public static void updateStrings(JSONArray stringTables) {
		for(int i = 0; i < stringTables.length(); i++) {
			try {
				JSONObject stringTable = stringTables.getJSONObject(i);
				String lang = stringTable.getString("lang");
				
				String tableName = !lang.equals("EN") ? "STRINGS_" + lang : "STRINGS";
				
				// Every existing entry starts as a deletion candidate. Keys present in the JSON
				// are taken out of this map, and whatever remains is deleted afterwards. Without a
				// JSONException, the table ends up holding exactly the JSON's keys other than
				// lang.
				Map<String, ?> stringsToRemove = SpUtils.getAllFrom(tableName);

				Iterator<?> langIterator = stringTable.keys();
				while(langIterator.hasNext()) {
					String key = langIterator.next().toString();
					
					if(key.equals("lang")) {
						continue;
					}
					
					if(SpUtils.containsIn(tableName, key)) {
						stringsToRemove.remove(key);
					}
					
					SpUtils.putStringTo(tableName, key, stringTable.getString(key));
				}
				
				for(String key : stringsToRemove.keySet()) {
					SpUtils.removeFrom(tableName, key.toString());
				}
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static int parseIntOrDefault(String value, int def) {
		try {
			// Null, blank, padded or out-of-range text such as "3000000000" throws
			// NumberFormatException and yields def.
			return Integer.parseInt(value);
		} catch(NumberFormatException e) {
			return def;
		}
	}
	
	public static long parseLongOrDefault(String value, long def) {
		try {
			return Long.parseLong(value);
		} catch(NumberFormatException e) {
			return def;
		}
	}
}
