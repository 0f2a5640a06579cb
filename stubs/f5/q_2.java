// Stand-in for a Firebase component dependency (com.google.firebase.components.Dependency, shrunk to
// f5.q_2), which no registry here serves. j(Class) = required, l(Class) = setOf.
package f5;

public final class q_2 {
    private final Class<?> anInterface;
    private final boolean set;

    private q_2(Class<?> anInterface, boolean set) {
        this.anInterface = anInterface;
        this.set = set;
    }

    /** One instance of the type must be present. */
    public static q_2 j(Class<?> anInterface) {
        return new q_2(anInterface, false);
    }

    /** All instances of the type, gathered into a set. */
    public static q_2 l(Class<?> anInterface) {
        return new q_2(anInterface, true);
    }
}
