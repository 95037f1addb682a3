/*
 * Parses protobuf fields that the message schema does not know and stores them in the message
 * state's UnknownFieldSet. A field's number and wire type are split from the tag, and its value is
 * read to match the wire type. The value is then stored under the tag rebuilt from those two
 * parts. Groups are parsed recursively until their end-group tag, and that end tag must match the
 * start tag's field number.
 */
package unnamed;

public final class WireFieldParsers {
  public static UnknownFieldSet getUnknownFields(Object target) {
    MessageState state = (MessageState) target;
    UnknownFieldSet unknownFields = state.unknownFields;
    // EMPTY is a shared instance, so the state gets a fresh set of its own before any field is
    // added.
    if (unknownFields == UnknownFieldSet.EMPTY) {
      unknownFields = UnknownFieldSet.create();
      state.unknownFields = unknownFields;
    }
    return unknownFields;
  }
  public static boolean parseField(Object unknownFieldsObj,  CodedReader reader) {
    try {
      int tag = reader.tag;
      ValueReader in = reader.valueReader;
      UnknownFieldSet unknownFields = (UnknownFieldSet) unknownFieldsObj;
      // A tag is the field number shifted left by three bits, or'ed with the wire type.
      int number = tag >>> 3;
      int wireType = tag & 7;
      switch (wireType) {
        case 0: // varint
          reader.expectWireType(0);
          long int64 = in.readVarint64();
          unknownFields.addField(number << 3, int64);
          return true;
        case 1: // fixed64
          reader.expectWireType(1);
          long fixed64 = in.readFixed64();
          unknownFields.addField(number << 3 | 1, fixed64);
          return true;
        case 5: // fixed32
          reader.expectWireType(5);
          int fixed32 = in.readFixed32();
          unknownFields.addField(number << 3 | 5, fixed32);
          return true;
        case 3: // start group
          {
            UnknownFieldSet subBuilder = UnknownFieldSet.create();
            // For example, a group on field 5 starts with tag 43 (5 << 3 | 3) and must close with
            // tag 44.
            int endTag = number << 3 | 4;
            while (true) {
              // The loop stops when nextTag returns Integer.MAX_VALUE or when the nested
              // parseField returns false, which it does on an end-group tag.
              if (reader.nextTag() == Integer.MAX_VALUE || !parseField(subBuilder, reader)) {
                break;
              }
            }
            // After the loop the current tag must be this group's end tag. A missing or mismatched
            // end tag throws.
            if (endTag != reader.tag) {
              throw new InvalidProtocolBufferException("Protocol message end-group tag did not match expected tag.");
            }
            // The nested set is marked immutable once it is complete, before it is stored.
            subBuilder.mutable = false;
            unknownFields.addField(number << 3 | 3, subBuilder);
            return true;
          }
        case 4: // end group
          // Returns false without reading anything, which ends the enclosing group's loop.
          return false;
        case 2: // length-delimited
          ByteString bytes = reader.readBytes();
          unknownFields.addField(number << 3 | 2, bytes);
          return true;
        default:
          // Wire types 6 and 7 are undefined and throw.
          throw InvalidProtocolBufferException.invalidWireType();
      }
    } catch (Throwable thrown) {
      // Rethrows whatever was thrown, unchanged. This lets a checked
      // InvalidProtocolBufferException escape a method that declares none.
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows any throwable, checked or not, without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
