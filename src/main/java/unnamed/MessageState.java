package unnamed;

import java.util.ArrayList;

public final class MessageState {
  public UnknownFieldSet unknownFields = UnknownFieldSet.EMPTY;

  public MessageState copy() {
    MessageState s = new MessageState();
    if (unknownFields != UnknownFieldSet.EMPTY) {
      UnknownFieldSet u = s.unknownFields = UnknownFieldSet.create();
      unknownFields.fields.forEach((tag, values) -> u.fields.put(tag, new ArrayList<>(values)));
    }
    return s;
  }
}
