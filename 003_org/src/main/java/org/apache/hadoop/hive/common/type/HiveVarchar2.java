/*
 * Holds a VARCHAR2 string whose null, ordering, equality and hashing rules depend on a SQL dialect
 * and a linguistic sort type. The factories map null input, and Oracle empty strings, to null
 * before storing the value with its length limit. compareTo, equals and hashCode fetch a collator
 * for the stored sort type and fall back to String methods without one. Oracle uses raw values,
 * while DB2 and TD pad for ordering and strip for equality and hashing.
 */
package org.apache.hadoop.hive.common.type;

import com.ibm.icu.text.Collator;

import org.apache.hadoop.hive.common.Dialect;
import org.apache.hadoop.hive.common.ThreadLocalHiveConf;
import org.apache.hadoop.hive.common.globalization.CollatorFactory;
import org.apache.hadoop.hive.common.globalization.LinguisticSortConstants;

public class HiveVarchar2

extends HiveBaseChar

implements Comparable<HiveVarchar2> {


  // Maximum length of VARCHAR2 values
  public static final int MAX_VARCHAR2_LENGTH = 65535;



  /**
   * Uses the linguistic sort type from the current thread's configuration, so the result depends
   * on the calling thread.
   */
  public static HiveVarchar2 createInstance(Dialect dialect, int maxLength, String inputValue) {
    return createInstance(dialect, maxLength, inputValue, ThreadLocalHiveConf.getCurrentLinguisticSortType());
  }


  /**
   * Create an instance of HiveVarchar2 from a String field value, limited to maxLength.
   * Returns null for a null input or, in the Oracle dialect, an empty string.
   *
   * @param dialect : the SQL dialect
   * @param maxLength : maximum length allowed
   * @param inputValue : the value the HiveVarchar2 will be set to
   * @return HiveVarchar2 (null, if the input is treated as null)
   */
  public static HiveVarchar2 createInstance(Dialect dialect, int maxLength, String inputValue,
          LinguisticSortConstants.LinguisticSortType linguisticSortType) {

    if ( null == inputValue) {
      return null;
    }

    // Oracle treats a zero-length string as NULL, so no instance is created; other dialects keep
    // the empty value.
    if ( isNull( dialect, inputValue.length() ) ) {
      return null;
    }

    HiveVarchar2 varchar2 = new HiveVarchar2();
    // Dialect must be set here because compareTo, equals and hashCode switch on it; an instance
    // without a dialect fails in those switches.
    varchar2.dialect = dialect;

    varchar2.setValue(inputValue, maxLength, linguisticSortType);

    return varchar2;
  }

  public static boolean isNull(Dialect dialect, int length) {
    if ((Dialect.ORACLE == dialect) && (length == 0)) {
      // This must be treated as null
      return true;
    }

    return false;
  }

  // Sets the value without a maximum length (-1).
  public void setValue(String val) {
      setValue(val, -1);
  }

  @Override
  public String toString(){
    return getValue();
  }

  @Override
  public int compareTo(HiveVarchar2 rhs) {
    // The collator may be null, in which case plain String ordering by UTF-16 code units is used.
    Collator collator = CollatorFactory.getOrCreateCollator(linguisticSortType);

    switch (dialect) {
      case ORACLE:
        if (collator != null) {
          return collator.compare(getValue(), rhs.getValue() );
        }
        else {
          return getValue().compareTo(rhs.getValue());
        }

      case DB2:
      case TD:
        {
          // Pad both values to the longer character length before comparing.
          int maxLength = Math.max(getCharacterLength(), rhs.getCharacterLength());

          // Example: character lengths 3 and 5 give maxLength 5, so the shorter value is padded to
          // 5 before the two are compared.
          String lpaddedValue = getPaddedValue(getValue(), maxLength);
          String rpaddedValue = getPaddedValue(rhs.getValue(), maxLength);

          if (collator != null) {
            return collator.compare(lpaddedValue, rpaddedValue );
          }
          else {
            return lpaddedValue.compareTo(rpaddedValue);
          }
        }

      default:
        // Only ORACLE, DB2 and TD are handled; any other dialect throws here, as it does in equals
        // and hashCode.
        throw new IllegalArgumentException ("Not Supported Dialect for VARCHAR2 type comparison operation: " + dialect.toString());
    }
  }



  @Override
  public boolean equals(Object rhs) {
    if (rhs == this) {
      return true;
    }
    // Any HiveVarchar2 passes this check; the dialect of rhs is ignored, and only this instance's
    // dialect picks the rule.
    if (!(rhs instanceof HiveVarchar2)) {
      return false;
    }

    Collator collator = CollatorFactory.getOrCreateCollator(linguisticSortType);

    switch (dialect) {

      case ORACLE:
        if (collator != null) {
          return (0 == collator.compare(getValue(), ((HiveVarchar2)rhs).getValue()));
        }
        else {
          return (getValue().equals(((HiveVarchar2)rhs).getValue()));
        }

      case DB2:
      case TD:
        if (collator != null) {
          return (0 == collator.compare(getStrippedValue(), ((HiveVarchar2)rhs).getStrippedValue()));
        }
        else {
          return (getStrippedValue().equals(((HiveVarchar2)rhs).getStrippedValue()));
        }

      default:
        throw new IllegalArgumentException ("Not Supported Dialect for VARCHAR2 type equals operation: " + dialect.toString());
    }
  }


  @Override
  public int hashCode() {
    Collator collator = CollatorFactory.getOrCreateCollator(linguisticSortType);

    switch (dialect) {
      case ORACLE:
        if (collator != null) {
          // Hashing the collation key gives the same hash to values the collator treats as equal,
          // matching equals, which also compares with the collator.
          return collator.getCollationKey(getValue()).hashCode();
        }
        else {
          return getValue().hashCode();
        }

      case DB2:
      case TD:
        if (collator != null) {
          return collator.getCollationKey(getStrippedValue()).hashCode();
        }
        else {
        return getStrippedValue().hashCode();
        }

      default:
        throw new IllegalArgumentException ("Not Supported Dialect for VARCHAR2 type hashCode operation: " + dialect.toString());
    }
  }
}
