/*
 * Supplies Artifact entries to c_2 in two ways: createArtifact builds one at once from fixed
 * strings, while createComponent passes a lambda in which buildArtifact resolves the version from
 * the Context returned by c.a(Context.class).
 */
package app.versioning;

import android.content.Context;

import f5.c_2;
import f5.d_2;
import f5.q_2;

public class ArtifactFactory {

    public static c_2<?> createArtifact(String name, String version) {
        return c_2.l(Artifact.create(name, version), Artifact.class);
    }

    public static c_2<?> createComponent(String name, StringResolver<Context> version) {
        return c_2.m(Artifact.class)
                .b(q_2.j(Context.class))
                .f(container -> buildArtifact(name, version, container))
                .d();
    }

    private static Artifact buildArtifact(String name, StringResolver version, d_2 c) {
        return Artifact.create(name, version.resolve((Context) c.a(Context.class)));
    }

    /**
     * Computes a version string from a T.
     */
    public interface StringResolver<T> {
        String resolve(T target);
    }
}
