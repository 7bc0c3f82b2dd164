/*
 * Holds precompiled regular expressions for text checks. Some test for characters from particular
 * script blocks, one finds a colon at the end of input, and one finds whitespace after a final CJK
 * ideograph or kana character.
 */
package app.common.util;

import java.util.regex.Pattern;

public class UnicodePatterns {
	
	/**
	 * Each pattern is a character class of Unicode blocks and matches exactly one character. With
	 * find() it reports whether any such character occurs anywhere, while matches() succeeds only
	 * on a one-character string.
	 */
	public static final Pattern 
		NUMBER =   					Pattern.compile("[\\d]"),
   	 	LATIN = 						Pattern.compile("[\\p{InBasicLatin}\\p{InLatin-1 Supplement}]"),
		ARABIC = 					Pattern.compile("[\\p{InArabic}\\p{InARABIC_EXTENDED_A}\\p{InARABIC_MATHEMATICAL_ALPHABETIC_SYMBOLS}\\p{InARABIC_PRESENTATION_FORMS_A}\\p{InARABIC_PRESENTATION_FORMS_B}\\p{InARABIC_SUPPLEMENT}]"),
		CHINESE_SIMPLIFIED = 		Pattern.compile("[\\p{InCjkSymbolsAndPunctuation}]"),
		CHINESE_COMMON = 			Pattern.compile("[\\p{InCjkCompatibility}\\p{InCjkCompatibilityForms}\\p{InCjkCompatibilityIdeographs}\\p{InCjkCompatibilityIdeographsSupplement}\\p{InCjkRadicalsSupplement}\\p{InCjkStrokes}\\p{InCjkUnifiedIdeographs}\\p{InCjkUnifiedIdeographsExtensionA}\\p{InCjkUnifiedIdeographsExtensionB}\\p{InCjkUnifiedIdeographsExtensionC}\\p{InCjkUnifiedIdeographsExtensionD}]"),
		KOREAN = 					Pattern.compile("[\\p{InHangulSyllables}\\p{InHangulJamo}\\p{InHangulCompatibilityJamo}\\p{InHangulJamoExtended-A}\\p{InHangulJamoExtended-B}]"),
		JAPANESE_HIRAGANA = 		Pattern.compile("[\\p{InHiragana}]"),
		JAPANESE_KATAKANA = 		Pattern.compile("[\\p{InKatakana}\\p{InKatakanaPhoneticExtensions}]");

	/**
	 * Matches an ASCII colon or its fullwidth form only at the very end of input. Unlike $, \z
	 * does not accept a trailing line terminator after the colon.
	 */
	public static final Pattern TRAILING_COLON_PATTERN = Pattern.compile("[：:]\\z");
	
	/**
	 * Matches one ideograph or kana character followed by one or more whitespace characters at the
	 * end of input. Group 1 captures that whitespace: in "日本  " it captures the two trailing
	 * spaces.
	 */
	public static final Pattern ASIAN_FULL_STOP = Pattern.compile(""
			+ "[\\p{InCjkCompatibility}\\p{InCjkCompatibilityForms}\\p{InCjkCompatibilityIdeographs}\\p{InCjkCompatibilityIdeographsSupplement}"
			+ "\\p{InCjkRadicalsSupplement}\\p{InCjkStrokes}\\p{InCjkUnifiedIdeographs}\\p{InCjkUnifiedIdeographsExtensionA}\\p{InCjkUnifiedIdeographsExtensionB}"
			+ "\\p{InCjkUnifiedIdeographsExtensionC}\\p{InCjkUnifiedIdeographsExtensionD}\\p{InHiragana}\\p{InKatakana}\\p{InKatakanaPhoneticExtensions}]"
			+ "(\\s+)$");
  
  

}
