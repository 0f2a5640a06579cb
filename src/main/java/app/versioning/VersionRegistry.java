package app.versioning;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide set of artifacts that VersionedComponent adds to its description on every call.
 */
public class VersionRegistry {
    private static final VersionRegistry INSTANCE = new VersionRegistry();

    private final Set<Artifact> artifacts = Collections.synchronizedSet(new HashSet<Artifact>());

    private VersionRegistry() {
    }

    public static VersionRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * @return a copy, so a reader iterates a stable set
     */
    public Set<Artifact> getArtifacts() {
        synchronized (artifacts) {
            return Collections.unmodifiableSet(new HashSet<Artifact>(artifacts));
        }
    }
}
