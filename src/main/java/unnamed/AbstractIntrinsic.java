package unnamed;

public abstract class AbstractIntrinsic {
  protected final Object receiver;
  protected final int flags;

  protected AbstractIntrinsic(Object receiver, int flags) {
    this.receiver = receiver;
    this.flags = flags;
  }
}
