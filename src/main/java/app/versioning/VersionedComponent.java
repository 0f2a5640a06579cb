/*
 * Builds a version text from name/version pairs. The component() lambda creates an instance from
 * container.g(Artifact.class) and VersionRegistry.getInstance(). Text for that set is fixed at
 * construction, while the registry's artifacts are read again on each describe call.
 */
package app.versioning;

import f5.c_2;
import f5.d_2;
import f5.q_2;

import java.util.Iterator;
import java.util.Set;

public class VersionedComponent implements VersionDescriber {
    private final String baseDescription;
    private final VersionRegistry provider;

    VersionedComponent(Set<Artifact> artifacts, VersionRegistry provider) {
        this.baseDescription = formatArtifacts(artifacts);
        this.provider = provider;
    }

    public static c_2<VersionDescriber> component() {
        return c_2.e(VersionDescriber.class)
                .b(q_2.l(Artifact.class))
                .f(container -> create(container))
                .d();
    }

    private static VersionDescriber create(d_2 container) {
        return new VersionedComponent(container.g(Artifact.class), VersionRegistry.getInstance());
    }

    /**
     * Joins the pairs with single spaces and leaves no trailing space, in the set's iteration
     * order: a 1.0 and b 2 give "a/1.0 b/2", and an empty set gives an empty string.
     */
    private static String formatArtifacts(Set<Artifact> artifacts) {
        StringBuilder result = new StringBuilder();
        Iterator<Artifact> iterator = artifacts.iterator();

        while(iterator.hasNext()) {
            Artifact artifact = iterator.next();
            result.append(artifact.getName());
            result.append('/');
            result.append(artifact.getVersion());
            if (iterator.hasNext()) {
                result.append(' ');
            }
        }

        return result.toString();
    }

    /**
     * Adds the registry's pairs after one space only when there are any, so an empty registry
     * leaves the base text alone.
     */
    @Override
    public String describe() {
        return provider.getArtifacts().isEmpty() ?
                this.baseDescription :
                this.baseDescription + " " + formatArtifacts(provider.getArtifacts());
    }
}
