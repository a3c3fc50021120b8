/*
 * Returns an ICU Collator for a linguistic sort type, caching one instance per type in a
 * thread-local map so each thread builds and reuses its own collators.
 */
package org.apache.hadoop.hive.common.globalization;

import com.ibm.icu.text.Collator;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.hadoop.hive.common.globalization.LinguisticSortConstants.LinguisticSortType;

public class CollatorFactory {
  private static ThreadLocal<Map<LinguisticSortType, Collator>> cache
          = new ThreadLocal<Map<LinguisticSortType, Collator>>();
  public static Collator getOrCreateCollator(LinguisticSortType linguisticSortType) {
    // A null type, or a type with no locale such as BINARY, yields null; that null is never
    // cached, so the locale lookup repeats on each call.
    if (linguisticSortType == null) {
      return null;
    }
    Map<LinguisticSortType, Collator> map = cache.get();
    if (map == null) {
      map = new HashMap<LinguisticSortType, Collator>();
      cache.set(map);
    }
    Collator result = map.get(linguisticSortType);

    if (map.get(linguisticSortType) != null) {
      return result;
    }

    Locale locale = LinguisticSortConstants.getLocale(linguisticSortType);
    if (locale == null) {
      return null;
    }
    result = Collator.getInstance(locale);
    // The level is used as the ICU strength constant, so 1 (BINARY_CI) is SECONDARY, which ignores
    // case, and 3 is QUATERNARY.
    result.setStrength(linguisticSortType.getLevel());
    map.put(linguisticSortType, result);

    return result;
  }

}
