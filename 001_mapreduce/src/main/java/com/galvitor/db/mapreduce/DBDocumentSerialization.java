package com.galvitor.db.mapreduce;

import com.galvitor.db.rowcol.SequenceFileRowColCodec;
import com.galvitor.db.util.ByteBufs;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.serializer.Deserializer;
import org.apache.hadoop.io.serializer.Serialization;
import org.apache.hadoop.io.serializer.Serializer;
import org.ojai.Document;

/**
 * Class to handle serialization and deserialization of DBDocuments.
 * Implements Serialization, which supports classes for serialization
 * and deserialization.
 */
public class DBDocumentSerialization extends Configured implements Serialization<Document> {

  /**
   * Returns true if the passed class is a Document
   */
  public boolean accept(Class<?> clazz) {
    // Accepts any Document implementation, not just one concrete class.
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
   * Deserialized byte stream is converted to DBDocument in the
   * 'deserialize' method.
   */
  private static class DocumentDeserializer implements Deserializer<Document> {

    DataInputStream input;

    // Closes the input stream.
    public void close() throws IOException {
      input.close();
    }

    // Deserializes the byte stream and returns the DBDocument
    public Document deserialize(Document record) throws IOException {
      // Each record is framed as a 4-byte int length, written by Bytes.toBytes, followed by that
      // many payload bytes; this must match serialize below.
      int lenSize = Bytes.SIZEOF_INT;
      byte[] recSize = new byte[lenSize];
      input.readFully(recSize, 0, lenSize);
      int recordSize = Bytes.toInt(recSize);
      // A negative length is rejected before it is used as an array size.
      if (recordSize < 0) {
        throw new IllegalArgumentException("Invalid record size " + recordSize);
      }
      // A zero length yields an empty array, which is handed to decode as it is.
      byte[] recordBytes = new byte[recordSize];
      input.readFully(recordBytes, 0, recordSize);
      ByteBuffer buffer = ByteBufs.wrap(recordBytes);
      return SequenceFileRowColCodec.decode(buffer);
    }

    // Initialize the deserializer with the input stream as a data input stream
    public void open(InputStream in) throws IOException {
      input = new DataInputStream(in);
    }

  }

  /**
   * Serializer class implementing Serializer<Document>.
   * Uses an output stream to serialize the DBDocument.
   * DBDocument is converted to output stream in the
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
      ByteBuffer outBuffer = SequenceFileRowColCodec.encode(record);
      // The length prefix goes out before the payload. Example: a 300-byte encoding writes 4
      // length bytes and then 300 payload bytes.
      out.write(Bytes.toBytes(outBuffer.remaining()));
      // The payload is copied in chunks of at most 128 bytes; 300 bytes go out as 128, 128 and 44.
      final int maxRead = 1 << 7;
      byte[] buffer = new byte[maxRead];
      while (true) {
        // The loop ends once the buffer is drained, which consumes outBuffer's position.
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
