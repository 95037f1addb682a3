/*
 * Runs its ErrorCallback at most once, however many times and from however many threads it is
 * invoked or cancelled.
 */
package unnamed;

import kotlin.Unit;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * A completion handler that invokes its handler at most once.
 */
public final class InvokeOnceHandler extends InvokeHandlerBase  {
  /**
   * The updater finds its field by name, so _invoked must stay a volatile int with exactly that
   * name; otherwise class initialization fails.
   */
  public static final AtomicIntegerFieldUpdater INVOKED =
          AtomicIntegerFieldUpdater.newUpdater(InvokeOnceHandler.class, "_invoked");
  private volatile int _invoked;
  public final ErrorCallback handler;
  public InvokeOnceHandler(ErrorCallback handler) {
    super();
    this.handler = handler;
  }
  @Override public final Object invoke(Object cause) {
    // A non-null argument that is not a Throwable throws ClassCastException here.
    onCancel((Throwable) cause);
    return Unit.INSTANCE;
  }
  @Override public final void onCancel( Throwable cause) {
    // Only the call that moves _invoked from 0 to 1 runs the handler. Every later or concurrent
    // call finds 1 and does nothing.
    if(INVOKED.compareAndSet(this, 0, 1))
      handler.invoke(cause);
  }
}
