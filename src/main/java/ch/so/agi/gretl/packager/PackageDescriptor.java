/*
 * Derives three strings from the same four fields of a Maven artifact: a version-free key for
 * grouping versions, Maven's colon coordinate, and the jar file name. All three branch on
 * classifier.isEmpty(), so a null classifier throws instead of meaning none.
 */
package ch.so.agi.gretl.packager;

/** Holds the Maven identity by which packaged artifacts are described. */
public final class PackageDescriptor {

    private PackageDescriptor() {
    }

    /** One Maven artifact; classifier is "" when there is none. */
    public record Dependency(String groupId, String artifactId, String version, String classifier) {

        /**
         * The identity without version. A classified jar is its own artifact beside the plain jar
         * of the same groupId:artifactId, so it must not count as a second version of it.
         */
        public String key() {
            return groupId + ":" + artifactId + (classifier.isEmpty() ? "" : ":" + classifier);
        }

        /** Maven's coordinate, which puts type and classifier before the version. */
        public String coordinate() {
            // For example org.x:lib:2 with classifier std gives org.x:lib:jar:std:2, its key is
            // org.x:lib:std and fileName gives lib-2-std.jar.
            return classifier.isEmpty()
                    ? groupId + ":" + artifactId + ":" + version
                    : groupId + ":" + artifactId + ":jar:" + classifier + ":" + version;
        }

        /** The name Maven gives the copied jar. */
        public String fileName() {
            return artifactId + "-" + version + (classifier.isEmpty() ? "" : "-" + classifier) + ".jar";
        }
    }
}
