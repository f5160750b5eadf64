/*
 * Turns nodes of Maven's dependency-tree JSON into Dependency values and fingerprints jar files by
 * content. The two static helpers are independent: one matches tree nodes by identity, the other
 * identifies the bytes on disk.
 */
package ch.so.agi.gretl.packager;

import ch.so.agi.gretl.packager.PackageDescriptor.Dependency;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;

/** Reads artifacts as Maven's dependency tree resolved them. */
public final class ResolvedArtifact {

    private ResolvedArtifact() {
    }

    /**
     * The identity of one node of the JSON that dependency:tree writes. Scope and type are no part
     * of it, because the verbose tree repeats nodes under other scopes.
     */
    public static Dependency identity(Map<String, Object> node) {
        // A missing or null classifier becomes "", which Dependency reads as no classifier; other
        // fields are only cast, so a non-string value throws ClassCastException.
        var classifier = (String) node.get("classifier");
        return new Dependency((String) node.get("groupId"), (String) node.get("artifactId"),
                (String) node.get("version"), classifier == null ? "" : classifier);
    }

    /** Lowercase hex SHA-256 of the file's bytes. */
    public static String hash(Path file) throws IOException, NoSuchAlgorithmException {
        // The whole file is read into one byte array before hashing, so memory use grows with the
        // jar size.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }
}
