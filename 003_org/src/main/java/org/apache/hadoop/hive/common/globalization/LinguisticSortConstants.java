/*
 * Defines the supported linguistic sort types, each with a collation strength level, and maps each
 * type to the Locale whose collation implements it. CollatorFactory turns that locale and level
 * into a collator, and ThreadLocalHiveConf resolves the session's sort setting through
 * getValidLinguisticSortType.
 */
package org.apache.hadoop.hive.common.globalization;

import java.util.Locale;

public class LinguisticSortConstants {
  public static enum LinguisticSortType {
    BINARY(3),
    BINARY_CI(1),
    SCHINESE_RADICAL_M(3),
    SCHINESE_PINYIN_M(3),
    SCHINESE_STROKE_M(3),
    TCHINESE_RADICAL_M(3),
    TCHINESE_STROKE_M(3);

    private int level;
    private LinguisticSortType(int level) {
      this.level = level;
    }

    public int getLevel() {
      return level;
    }

    /**
     * Matching ignores case, unlike isValidNLSSortName, which relies on valueOf and so accepts
     * only exact upper-case names: "binary_ci" passes here but fails there.
     */
    public static LinguisticSortType getValidLinguisticSortType(String linguisticSortName){
      for (LinguisticSortType linguisticSortType : LinguisticSortType.values()) {
        if (linguisticSortType.name().equalsIgnoreCase(linguisticSortName)) {
          return linguisticSortType;
        }
      }
      throw new IllegalArgumentException("Not a valid linguistic sort type");
    }

  }

  public static boolean isValidNLSSortName(String NLSSortName) {
    try {
      LinguisticSortType.valueOf(NLSSortName);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public static Locale getLocale(LinguisticSortConstants.LinguisticSortType type) {
    switch(type) {
      case BINARY_CI:
        // An empty locale selects the root collation.
        return new Locale.Builder().build();
      case SCHINESE_RADICAL_M:
        // The BCP 47 "u" extension keyword "co" picks the collation variant: unihan orders by
        // radical-stroke, pinyin by pronunciation, stroke by stroke count.
        return new Locale.Builder().setLocale(Locale.SIMPLIFIED_CHINESE).setExtension('u', "co-unihan").build();
      case SCHINESE_PINYIN_M:
        return new Locale.Builder().setLocale(Locale.SIMPLIFIED_CHINESE).setExtension('u', "co-pinyin").build();
      case SCHINESE_STROKE_M:
        return new Locale.Builder().setLocale(Locale.SIMPLIFIED_CHINESE).setExtension('u', "co-stroke").build();
      case TCHINESE_RADICAL_M:
        return new Locale.Builder().setLocale(Locale.TRADITIONAL_CHINESE).setExtension('u', "co-unihan").build();
      case TCHINESE_STROKE_M:
        return new Locale.Builder().setLocale(Locale.TRADITIONAL_CHINESE).setExtension('u', "co-stroke").build();
      // BINARY lands here, so no collator is produced for it.
      default:
        return null;
    }

  }
}
