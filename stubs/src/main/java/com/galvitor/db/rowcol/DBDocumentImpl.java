// Stand-in for the database client's DBDocumentImpl: an OJAI JSON document whose id is a KeyValue.
package com.galvitor.db.rowcol;

import org.ojai.Value;
import org.ojai.json.impl.JsonDocument;

public class DBDocumentImpl extends JsonDocument {

  @Override
  public KeyValue getId() {
    Value id = super.getId();
    return id == null ? null : new KeyValue(id);
  }
}
