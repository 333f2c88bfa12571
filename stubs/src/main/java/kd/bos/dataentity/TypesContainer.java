/* Host stand-in: creates a class by its name with its public no-argument constructor. */
package kd.bos.dataentity;

public class TypesContainer {
    public static Object createInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
