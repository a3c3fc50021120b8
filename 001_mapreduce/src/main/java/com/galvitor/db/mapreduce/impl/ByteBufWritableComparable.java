/*
 * Hadoop key type that holds row key bytes in a ByteBuffer. It serializes them as a
 * variable-length size followed by the bytes. It compares and tests equality on the bytes between
 * the buffer's position and limit, and renders them as text that can name a file.
 */
package com.galvitor.db.mapreduce.impl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;
import org.apache.hadoop.io.WritableUtils;

/**
 * A row key over a ByteBuffer, ordered as unsigned bytes.
 */
public class ByteBufWritableComparable implements WritableComparable<ByteBufWritableComparable> {

  /**
   * A shared key with no bytes; since it is a prefix of every key, it sorts before all others.
   */
  public static final ByteBufWritableComparable EMPTY_BYTEBUFFER =
      new ByteBufWritableComparable(ByteBuffer.wrap(new byte[0]));

  private ByteBuffer buf;

  public ByteBufWritableComparable() {
  }

  public ByteBufWritableComparable(ByteBuffer buf) {
    this.buf = buf;
  }

  public ByteBuffer getByteBuf() {
    return buf;
  }

  public byte[] getBytes() {
    byte[] b = new byte[buf.remaining()];
    // Copies through a duplicate, so the held buffer's position does not move and later calls see
    // the same bytes.
    buf.duplicate().get(b);
    return b;
  }

  public int getLength() {
    return buf.remaining();
  }

  @Override
  public void write(DataOutput out) throws IOException {
    WritableUtils.writeVInt(out, getLength());
    out.write(getBytes());
  }

  /** Reads into a new buffer, so keys read before keep their bytes. */
  @Override
  public void readFields(DataInput in) throws IOException {
    byte[] b = new byte[WritableUtils.readVInt(in)];
    in.readFully(b);
    buf = ByteBuffer.wrap(b);
  }

  @Override
  public int compareTo(ByteBufWritableComparable o) {
    byte[] a = getBytes();
    byte[] b = o.getBytes();
    // Compares unsigned, byte by byte, with a shorter prefix first: 0x7F sorts before 0x80, and
    // "a" before "ab".
    return WritableComparator.compareBytes(a, 0, a.length, b, 0, b.length);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ByteBufWritableComparable && compareTo((ByteBufWritableComparable) o) == 0;
  }

  @Override
  public int hashCode() {
    return buf.hashCode();
  }

  /** Letters, digits, '-', '_' and '.' as they are, other bytes as \xNN, so it can name a file. */
  @Override
  public String toString() {
    StringBuilder s = new StringBuilder();
    for (byte b : getBytes()) {
      // Zero and negative bytes fail the b > 0 test and are always escaped; a space byte becomes
      // \x20.
      s.append(b > 0 && (Character.isLetterOrDigit(b) || "-_.".indexOf(b) >= 0)
          ? String.valueOf((char) b) : String.format("\\x%02X", b & 0xff));
    }
    return s.toString();
  }
}
