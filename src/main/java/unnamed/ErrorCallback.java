package unnamed;

public interface ErrorCallback {
  void invoke(Throwable cause);
}
