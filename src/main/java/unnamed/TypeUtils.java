package unnamed;

import com.google.gson.internal.GsonTypes;
import java.lang.reflect.Type;

/** Type helpers backed by Gson. */
public final class TypeUtils {
  public static Type canonicalize(Type t) {
    return GsonTypes.canonicalize(t);
  }

  public static boolean typesEqual(Type a, Type b) {
    return GsonTypes.equals(a, b);
  }

  public static String typeName(Type t) {
    return GsonTypes.typeToString(t);
  }
}
