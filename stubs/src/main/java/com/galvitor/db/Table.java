// Stand-in for the database client's Table interface: only the members the code calls.
package com.galvitor.db;

import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import org.ojai.store.QueryCondition;

public interface Table {

  enum TableOption { EXCLUDEID, BUFFERWRITE }

  void setOption(TableOption option, boolean on);

  TabletInfo[] getTabletInfos();

  DocumentStream find();

  DocumentStream find(String... paths);

  DocumentStream find(QueryCondition cond);

  DocumentStream find(QueryCondition cond, String... paths);

  void insertOrReplace(Value id, Document doc);

  void update(Value id, DocumentMutation mutation);

  void flush();

  void close();
}
