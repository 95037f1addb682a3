package unnamed;

/** Holds an object value. */
public final class WrappedObject extends ValueHolder {
  public WrappedObject(Object value) {
    super(value);
  }
}
