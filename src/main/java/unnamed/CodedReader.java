package unnamed;

/** Reads protobuf tags and fields from a byte array. */
public final class CodedReader {
  public int tag;
  public final ValueReader valueReader;

  public CodedReader(byte[] data) {
    valueReader = new ValueReader(data);
  }

  public int nextTag() throws InvalidProtocolBufferException {
    return tag = valueReader.isAtEnd() ? Integer.MAX_VALUE : (int) valueReader.readVarint64();
  }

  public void expectWireType(int wireType) throws InvalidProtocolBufferException {
    if ((tag & 7) != wireType) throw InvalidProtocolBufferException.invalidWireType();
  }

  public ByteString readBytes() throws InvalidProtocolBufferException {
    return new ByteString(valueReader.read((int) valueReader.readVarint64()));
  }
}
