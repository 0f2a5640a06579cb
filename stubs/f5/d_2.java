// Stand-in for a Firebase component container (com.google.firebase.components.ComponentContainer,
// shrunk to f5.d_2), which no registry here serves. a(Class) = get, g(Class) = setOf.
package f5;

import java.util.Set;

public interface d_2 {
    <T> T a(Class<T> type);

    <T> Set<T> g(Class<T> type);
}
