package unnamed;

/** Stand-in for the Flutter host's Dart entry point: the app's main function. */
public final class DartEntrypoint {
  public final String function;

  private DartEntrypoint(String function) {
    this.function = function;
  }

  public static DartEntrypoint createDefault() {
    return new DartEntrypoint("main");
  }
}
