/*
 * Abstract base that adds no members of its own to TypeAdapterContract.
 */
package unnamed;

public  abstract class BaseTypeAdapter implements TypeAdapterContract {
}
