/*
 * A GenericArrayType whose component type is stored in Gson's canonical form. Comparison goes
 * through GsonTypes.equals, so it matches any GenericArrayType with an equal component, not only
 * instances of this class.
 */
package unnamed;

import com.google.gson.internal.GsonTypes;
import java.io.Serializable;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.Objects;

/**
 * A {@link GenericArrayType} holding a canonicalized component type.
 */
public final class GenericArrayTypeImpl implements GenericArrayType, Serializable {

  public final Type componentType;

  public GenericArrayTypeImpl(Type componentType) {
    // A null component throws NullPointerException before canonicalization.
    Objects.requireNonNull(componentType);
    this.componentType = GsonTypes.canonicalize(componentType);
  }

  @Override
  public final Type getGenericComponentType() {
    return componentType;
  }

  @Override
  public final boolean equals(Object obj) {
    return obj instanceof GenericArrayType
        && GsonTypes.equals(this, (GenericArrayType) obj);
  }

  @Override
  public final int hashCode() {
    // Built from the component's hash alone, which is consistent with equals comparing components.
    return componentType.hashCode();
  }

  @Override
  public final String toString() {
    // For example, a List<String> component gives "java.util.List<java.lang.String>[]".
    return GsonTypes.typeToString(componentType) + "[]";
  }

}
