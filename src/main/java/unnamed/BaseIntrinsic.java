/*
 * Abstract base that calls the AbstractIntrinsic constructor with null and NO_FLAGS (zero).
 */
package unnamed;

public abstract class BaseIntrinsic extends AbstractIntrinsic implements IntrinsicMarker {
  public static final int NO_FLAGS = 0;

  protected BaseIntrinsic() {
    super(null, NO_FLAGS);
  }
}
