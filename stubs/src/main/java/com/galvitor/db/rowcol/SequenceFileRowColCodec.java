// Stand-in for the database client's SequenceFileRowColCodec: a whole document to bytes and back.
package com.galvitor.db.rowcol;

import java.nio.ByteBuffer;

import org.ojai.Document;

public class SequenceFileRowColCodec {

  public static ByteBuffer encode(Document doc) {
    return RowcolCodec.encode(doc);
  }

  public static Document decode(ByteBuffer buf) {
    return RowcolCodec.decode(buf, new DBDocumentImpl());
  }
}
