/*
 * Hadoop serialization for ojai Value keys that are not Documents. Each value is encoded with
 * IdCodec and written as a 4-byte length followed by the encoded bytes. The deserializer reads
 * that length, then exactly that many bytes, and decodes them back into a Value. Both sides depend
 * on this length-prefixed framing, so a change to one side must be matched on the other.
 */
package com.galvitor.db.mapreduce;

import com.galvitor.db.impl.IdCodec;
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
import org.ojai.Value;

public class ValueSerialization extends Configured implements Serialization<Value>{
    @Override
    public boolean accept(Class<?> c) {
        // Document implementations are rejected even though they are Values, so Hadoop looks for
        // another registered serialization for them.
        return Value.class.isAssignableFrom(c) && !(Document.class.isAssignableFrom(c));
    }

    @Override
    public Serializer<Value> getSerializer(Class<Value> c) {
        return new ValueSerializer();
    }

    @Override
    public Deserializer<Value> getDeserializer(Class<Value> c) {
        return new ValueDeserializer();
    }

    private static class ValueDeserializer implements Deserializer<Value> {
        DataInputStream input;

        @Override
        public void open(InputStream in) throws IOException {
            input = new DataInputStream(in);
        }

        @Override
        public Value deserialize(Value reuse) throws IOException {
            byte recSize[] = new byte[Bytes.SIZEOF_INT];
            // readFully waits for every byte, since a single read may return fewer than asked for.
            input.readFully(recSize, 0, recSize.length);
            // Decodes the 4-byte prefix in big-endian order; the bytes 00 00 00 0A give a length
            // of 10.
            int recordSize = Bytes.toInt(recSize);

            // A negative prefix fails before any array is allocated; a length of 0 reads nothing
            // and decodes an empty buffer.
            if(recordSize < 0) {

                throw new IllegalArgumentException("Invalid record size " + recordSize);
            }

            byte bytes[] = new byte[recordSize];

            input.readFully(bytes, 0, bytes.length);

            ByteBuffer buffer = ByteBufs.wrap(bytes);

            return IdCodec.decode(buffer);

        }

        @Override
        public void close() throws IOException {
            // Closing the DataInputStream also closes the stream passed to open.
            input.close();
        }
    }

    private static class ValueSerializer implements Serializer<Value> {
        OutputStream out;

        public void open(OutputStream out) throws IOException {
            this.out = out;
        }

        public void serialize(Value value) throws IOException {
            // The encoded buffer's remaining byte count becomes the length prefix; 10 encoded
            // bytes are written as 00 00 00 0A followed by those 10 bytes.
            ByteBuffer byteBuffer = IdCodec.encode(value);

            byte recSize[] = Bytes.toBytes(byteBuffer.remaining());

            out.write(recSize);

            // Copies in chunks of at most 128 bytes, so a 300-byte encoding is written as 128, 128
            // and 44 bytes, and the buffer is fully consumed.
            int maxRead = 128;
            byte[] buffer = new byte[maxRead];
            int readLen;

            while((readLen = Math.min(byteBuffer.remaining(), maxRead)) > 0) {

                byteBuffer.get(buffer, 0, readLen);

                out.write(buffer, 0, readLen);
            }
        }

        public void close() throws IOException {
            // Closes the stream handed to open, not just this serializer.
            out.close();
        }
    }
}
