package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.Reflection;

/**
 * Base class for a lambda that is also a continuation, holding its {@link #getArity() arity}.
 */
public abstract class LambdaImpl extends ContinuationImpl implements FunctionBase {
  private final int arity;

  public LambdaImpl(int arity, Continuation completion) {
    super(completion);
    this.arity = arity;
  }

  @Override
  public int getArity() {
    return arity;
  }

  @Override
  public String toString() {
    if (getCompletion() == null)
      return Reflection.renderLambdaToString(this);
    else // this is a real continuation, don't render as lambdas
      return super.toString();
  }
}
