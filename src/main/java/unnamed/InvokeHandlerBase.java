package unnamed;

public abstract class InvokeHandlerBase {
  public abstract Object invoke(Object cause);
  public abstract void onCancel(Throwable cause);
}
