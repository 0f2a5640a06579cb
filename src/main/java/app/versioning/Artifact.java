package app.versioning;

/**
 * A named component version, e.g. "kotlin/1.9.24". Equal name and version make equal artifacts,
 * so a set holds each pair once.
 */
public final class Artifact {
    private final String name;
    private final String version;

    private Artifact(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static Artifact create(String name, String version) {
        return new Artifact(name, version);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Artifact)) {
            return false;
        }
        Artifact other = (Artifact) o;
        return java.util.Objects.equals(name, other.name) && java.util.Objects.equals(version, other.version);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(name, version);
    }

    @Override
    public String toString() {
        return name + "/" + version;
    }
}
