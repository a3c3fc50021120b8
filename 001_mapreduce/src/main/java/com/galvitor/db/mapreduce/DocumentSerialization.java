package com.galvitor.db.mapreduce;

import com.galvitor.db.impl.Constants;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.db.util.ByteBufs;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.serializer.Deserializer;
import org.apache.hadoop.io.serializer.Serialization;
import org.apache.hadoop.io.serializer.Serializer;
import org.ojai.Document;

/**
 * Class to handle serialization and deserialization of Documents.
 * Implements Serialization, which supports classes for serialization
 * and deserialization.
 */
public class DocumentSerialization extends Configured implements Serialization<Document> {

  /**
   * Returns true if the passed class is a Document
   */
  public boolean accept(Class<?> clazz) {
    return Document.class.isAssignableFrom(clazz);
  }

  /**
   * Returns the Deserializer using which the DBDocument is deserialized.
   */
  public Deserializer<Document> getDeserializer(Class<Document> clazz) {
    return new DocumentDeserializer();
  }

  /**
   * Returns the Serializer using which the DBDocument is serialized.
   */
  public Serializer<Document> getSerializer(Class<Document> clazz) {
    return new DocumentSerializer();
  }

  /**
   * Deserializer class implementing Deserializer<Document>.
   * Contains a DataInputStream that is used to deserialize the byte stream.
   * Deserialized byte stream is converted to a Document in the
   * 'deserialize' method.
   */
  private static class DocumentDeserializer implements Deserializer<Document> {

    DataInputStream input;

    // Closes the input stream.
    public void close() throws IOException {
      input.close();
    }

    // Deserializes the byte stream and returns a Document.
    public Document deserialize(Document record) throws IOException {
      // Same framing as the serializer: a 4-byte length from Bytes.toInt, then the payload.
      int lenSize = Bytes.SIZEOF_INT;
      byte[] recSize = new byte[lenSize];
      input.readFully(recSize, 0, lenSize);
      int recordSize = Bytes.toInt(recSize);
      // A negative length is rejected before it is used as an array size.
      if (recordSize < 0) {
        throw new IllegalArgumentException("Invalid record size " + recordSize);
      }
      byte[] recordBytes = new byte[recordSize];
      input.readFully(recordBytes, 0, recordSize);
      ByteBuffer buffer = ByteBufs.wrap(recordBytes);
      Map<Integer, ByteBuffer> bufferMap = new HashMap<Integer, ByteBuffer>();
        // Duplicating the buffer lets the copy's byte order be set to little-endian without
        // altering the wrapped buffer.
        ByteBuffer cachedBuffer = buffer.duplicate();
        cachedBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // The whole payload is decoded as a single entry under key 0 with the default family and
        // name maps.
        bufferMap.put(0, cachedBuffer);
      return RowcolCodec.decode(bufferMap, Constants.DEFAULT_FAMILY_MAP,
          Constants.DEFAULT_NAME_MAP, null, true, false, false, false, null, null);
    }

    // Initialize the deserializer with the input stream as a data input stream
    public void open(InputStream in) throws IOException {
      input = new DataInputStream(in);
    }

  }

  /**
   * Serializer class implementing Serializer<Document>.
   * Uses an output stream to serialize the document.
   * Document is converted to output stream in the
   * 'serialize' method.
   */
  private static class DocumentSerializer implements Serializer<Document> {

    OutputStream out;

    // Closes the output stream.
    public void close() throws IOException {
      // Closes the stream passed to open().
      out.close();
    }

    // Initialise the serializer with output stream
    public void open(OutputStream out) throws IOException {
      this.out = out;
    }

    // Serialize a DBDocument to Byte stream.
    // Output stream is used for holding the serialized form
    // of the DBDocument.
    public void serialize(Document record) throws IOException {
      ByteBuffer outBuffer = RowcolCodec.encode(record);
      // The length prefix from Bytes.toBytes is written independently of the payload's own byte
      // order and must match the Bytes.toInt read in the deserializer.
      out.write(Bytes.toBytes(outBuffer.remaining()));
      // Copies in chunks of at most 128 bytes; a 300-byte encoding goes out as 128, 128 and 44.
      final int maxRead = 1 << 7;
      byte[] buffer = new byte[maxRead];
      while (true) {
        int remaining = Math.min(outBuffer.remaining(), maxRead);
        if (remaining > 0) {
          outBuffer.get(buffer, 0, remaining);
          out.write(buffer, 0, remaining);
        } else {
          break;
        }
      }
    }
  }
}
