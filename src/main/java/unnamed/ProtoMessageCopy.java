/*
 * A copyable message whose clone() delegates to cloneMessage() and whose getState() exposes the
 * inherited state.
 */
package unnamed;

public final class ProtoMessageCopy extends MessageCopyBase implements CopyableMarker {
  @Override public final MessageState getState() { return state; }
  @Override public final Object clone() {
    return cloneMessage();
  }
  public ProtoMessageCopy(MessageState state) {
    super(state);
  }
}
