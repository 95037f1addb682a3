package unnamed;

public final class PrefixException extends RuntimeException {
  public PrefixException(String message) {
    super(message);
  }
}
