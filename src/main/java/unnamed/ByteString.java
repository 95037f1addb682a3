package unnamed;

public final class ByteString {
  public final byte[] bytes;

  public ByteString(byte[] bytes) {
    this.bytes = bytes;
  }
}
