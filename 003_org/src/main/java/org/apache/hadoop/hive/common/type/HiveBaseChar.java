package org.apache.hadoop.hive.common.type;

import org.apache.hadoop.hive.common.Dialect;
import org.apache.hadoop.hive.common.globalization.LinguisticSortConstants.LinguisticSortType;

/**
 * Base of the character types: the value, the dialect and the linguistic sort type it compares
 * under. Lengths count characters (code points).
 */
public abstract class HiveBaseChar {
  protected String value;
  protected Dialect dialect;
  protected LinguisticSortType linguisticSortType;

  /**
   * A max length of -1 or 0 keeps the whole value; otherwise it is cut to that many characters.
   */
  public void setValue(String val, int maxLength) {
    // Counts and cuts by code point so a surrogate pair is never split: "a", one supplementary
    // character, "b" with maxLength 2 keeps three chars. A null val throws NullPointerException.
    if (maxLength > 0 && val.codePointCount(0, val.length()) > maxLength) {
      val = val.substring(0, val.offsetByCodePoints(0, maxLength));
    }
    value = val;
  }

  public void setValue(String val, int maxLength, LinguisticSortType linguisticSortType) {
    setValue(val, maxLength);
    this.linguisticSortType = linguisticSortType;
  }

  public String getValue() {
    return value;
  }

  public int getCharacterLength() {
    // Throws NullPointerException until a value is set.
    return value.codePointCount(0, value.length());
  }

  /**
   * Pads val with blanks to length characters.
   */
  public static String getPaddedValue(String val, int length) {
    StringBuilder padded = new StringBuilder(val);
    // Starts at the current code point count, so a value already at or past length comes back
    // unchanged, never cut.
    for (int i = val.codePointCount(0, val.length()); i < length; i++) {
      padded.append(' ');
    }
    return padded.toString();
  }

  /**
   * The value without its trailing blanks.
   */
  public String getStrippedValue() {
    int end = value.length();
    // Only U+0020 is stripped; tabs and other whitespace stay. An all-blank value gives "".
    while (end > 0 && value.charAt(end - 1) == ' ') {
      end--;
    }
    return value.substring(0, end);
  }
}
