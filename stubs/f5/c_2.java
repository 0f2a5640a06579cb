// Stand-in for a Firebase component description (com.google.firebase.components.Component, shrunk to
// f5.c_2), which no registry here serves. Keeps the callers' shrunk names: l(T, Class) = of(value),
// e(Class) = builder, m(Class) = intoSetBuilder; builder b = add(dependency), f = factory, d = build.
// Nothing in the tree runs a component container, so a component only records what it was built from.
package f5;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class c_2<T> {
    private final Class<T> providedInterface;
    private final List<q_2> dependencies;
    private final g_2<T> factory;
    private final boolean intoSet;

    private c_2(Class<T> providedInterface, List<q_2> dependencies, g_2<T> factory, boolean intoSet) {
        this.providedInterface = providedInterface;
        this.dependencies = dependencies;
        this.factory = factory;
        this.intoSet = intoSet;
    }

    /** A component that always provides the given instance. */
    public static <T> c_2<T> l(final T value, Class<T> type) {
        return new a_2<T>(type, false).f(container -> value).d();
    }

    public static <T> a_2<T> e(Class<T> type) {
        return new a_2<T>(type, false);
    }

    /** Builder for a component whose instances are gathered into a set of that type. */
    public static <T> a_2<T> m(Class<T> type) {
        return new a_2<T>(type, true);
    }

    public static final class a_2<T> {
        private final Class<T> providedInterface;
        private final boolean intoSet;
        private final List<q_2> dependencies = new ArrayList<>();
        private g_2<T> factory;

        private a_2(Class<T> providedInterface, boolean intoSet) {
            this.providedInterface = providedInterface;
            this.intoSet = intoSet;
        }

        public a_2<T> b(q_2 dependency) {
            dependencies.add(dependency);
            return this;
        }

        public a_2<T> f(g_2<T> factory) {
            this.factory = factory;
            return this;
        }

        public c_2<T> d() {
            return new c_2<T>(providedInterface, Collections.unmodifiableList(new ArrayList<>(dependencies)), factory, intoSet);
        }
    }
}
