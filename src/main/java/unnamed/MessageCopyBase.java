package unnamed;

public abstract class MessageCopyBase {
  public MessageState state;

  protected MessageCopyBase(MessageState state) {
    this.state = state;
  }

  public abstract MessageState getState();

  /** A shallow clone that gets its own copy of the state. */
  protected final MessageCopyBase cloneMessage() {
    try {
      MessageCopyBase copy = (MessageCopyBase) super.clone();
      copy.state = state.copy();
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }
}
