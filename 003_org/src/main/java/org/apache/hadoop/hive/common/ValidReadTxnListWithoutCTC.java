/*
 * A ValidReadTxnList read straight from its serialized string, optionally plus a string of active
 * nested transactions; asking it for the completed-transactions map always throws
 * RuntimeException.
 */
package org.apache.hadoop.hive.common;

import java.util.Map;

public class ValidReadTxnListWithoutCTC extends ValidReadTxnList {
  public ValidReadTxnListWithoutCTC(String value, String activeNestedTransactions) {
    super();
    readFromString(value);
    parseNestedTxnFromString(activeNestedTransactions);
  }

  public ValidReadTxnListWithoutCTC(String value){
    super();
    readFromString(value);
  }

  @Override
  public Map<Long, Long> getCompletedTxnsMap() {
    throw new RuntimeException("Should not reach here");
  }
}
