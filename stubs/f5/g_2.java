// Stand-in for a Firebase component factory (com.google.firebase.components.ComponentFactory; the
// name is free, the callers only pass lambdas): makes the instance from a container.
package f5;

public interface g_2<T> {
    T x(d_2 container);
}
