package unnamed;

import java.util.Collections;

public final class LambdaRenderer {
  public static String renderLambdaToString(FunctionWithArity f) {
    return "(" + String.join(", ", Collections.nCopies(f.getArity(), "Any?")) + ") -> Any?";
  }
}
