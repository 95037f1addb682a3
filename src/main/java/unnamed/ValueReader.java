package unnamed;

import java.util.Arrays;

/** Reads protobuf wire values from a byte array. */
public final class ValueReader {
  private final byte[] buf;
  private int pos;

  public ValueReader(byte[] buf) {
    this.buf = buf;
  }

  boolean isAtEnd() {
    return pos == buf.length;
  }

  byte[] read(int n) throws InvalidProtocolBufferException {
    if (n < 0 || n > buf.length - pos) throw truncated();
    return Arrays.copyOfRange(buf, pos, pos += n);
  }

  private byte next() throws InvalidProtocolBufferException {
    if (pos == buf.length) throw truncated();
    return buf[pos++];
  }

  public long readVarint64() throws InvalidProtocolBufferException {
    long r = 0;
    for (int shift = 0; shift < 64; shift += 7) {
      byte b = next();
      r |= (long) (b & 0x7F) << shift;
      if (b >= 0) return r;
    }
    throw new InvalidProtocolBufferException("Malformed varint.");
  }

  public long readFixed64() throws InvalidProtocolBufferException {
    return littleEndian(8);
  }

  public int readFixed32() throws InvalidProtocolBufferException {
    return (int) littleEndian(4);
  }

  private long littleEndian(int n) throws InvalidProtocolBufferException {
    long r = 0;
    for (int i = 0; i < n; i++) r |= (next() & 0xFFL) << (8 * i);
    return r;
  }

  private static InvalidProtocolBufferException truncated() {
    return new InvalidProtocolBufferException("Input ended in the middle of a field.");
  }
}
