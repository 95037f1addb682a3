package unnamed;

import kotlin.jvm.internal.FunctionBase;

/**
 * A function that takes three arguments and returns a result.
 */
public interface TriFunction extends FunctionBase {
  Object invoke(Object t, Object u, Object v);
}
