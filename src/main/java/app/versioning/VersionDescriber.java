package app.versioning;

/**
 * Gives the versions in use as one line of text.
 */
public interface VersionDescriber {
    String describe();
}
