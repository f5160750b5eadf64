/*
 * Builds package-catalog.json for a distribution directory from two Maven dependency-tree JSON
 * files, then stamps the same source revision into the existing inventory.json. It takes one
 * identity per key from the first tree and adds edges from the second tree. Each identity must
 * match exactly one jar under lib by file name, which is hashed. Arguments are the distribution
 * directory, the two tree files, the runtime version and an optional Git revision.
 */
package ch.so.agi.gretl.dist;

import ch.so.agi.gretl.packager.PackageDescriptor.Dependency;
import ch.so.agi.gretl.packager.ResolvedArtifact;
import ch.so.agi.gretl.runtime.logging.Json;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/** Builds package-catalog.json for the exact distribution being assembled. */
public final class PackageCatalogGenerator {

    private PackageCatalogGenerator() {
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        var dist = Path.of(args[0]).toAbsolutePath().normalize();
        // 1 << 25 is 33,554,432; the inventory read below passes 1 << 20, which is 1,048,576.
        var resolved = (Map<String, Object>) Json.parseFile(Path.of(args[1]), 1 << 25);
        var verbose = (Map<String, Object>) Json.parseFile(Path.of(args[2]), 1 << 25);
        var version = args[3];

        // The TreeMap is keyed by identity.key(), so the artifacts list comes out sorted by key
        // rather than in tree order.
        var identities = new TreeMap<String, Dependency>();
        collectIdentities(resolved, identities, true);
        var edges = new TreeMap<String, Set<String>>();
        // Every selected coordinate gets an empty set first, so edges.get below never returns null
        // and leaf artifacts get an empty dependencies list.
        for (var identity : identities.values()) {
            edges.put(identity.coordinate(), new TreeSet<>());
        }
        collectEdges(verbose, identities, edges, true);

        List<Path> jars;
        // Files.walk descends into subdirectories, so two jars with the same name in different
        // folders count as two matches.
        try (var files = Files.walk(dist.resolve("lib"))) {
            jars = files.filter(p -> p.toString().endsWith(".jar")).toList();
        }
        // Two identities with the same fileName would both match the one jar; putIfAbsent catches
        // the second one.
        var occupied = new LinkedHashMap<Path, String>();
        var artifacts = new ArrayList<Map<String, Object>>();
        for (var identity : identities.values()) {
            var matches = jars.stream()
                    .filter(p -> p.getFileName().toString().equals(identity.fileName()))
                    .toList();
            // Zero matches means the jar is missing from lib; two or more means the file name is
            // ambiguous.
            if (matches.size() != 1) {
                throw new IllegalStateException("Maven identity has no unique distribution input: "
                        + identity.coordinate() + " " + matches);
            }
            var file = matches.getFirst();
            if (occupied.putIfAbsent(file, identity.coordinate()) != null) {
                throw new IllegalStateException("Two Maven identities share one distribution file: " + file);
            }
            var row = new LinkedHashMap<String, Object>();
            row.put("groupId", identity.groupId());
            row.put("artifactId", identity.artifactId());
            row.put("type", "jar");
            row.put("version", identity.version());
            row.put("classifier", identity.classifier());
            // Backslashes are normalised so the path reads as lib/x.jar on every platform.
            row.put("file", dist.relativize(file).toString().replace('\\', '/'));
            row.put("sha256", ResolvedArtifact.hash(file));
            // List.copyOf of a TreeSet keeps the coordinates in sorted order.
            row.put("dependencies", List.copyOf(edges.get(identity.coordinate())));
            artifacts.add(row);
        }

        var catalog = new LinkedHashMap<String, Object>();
        catalog.put("schemaVersion", 1);
        catalog.put("runtimeVersion", version);
        catalog.put("mediation", "Maven resolved runtime graph of this standard distribution");
        catalog.put("runtime", "ch.so.agi.gretl:gretl-job-runtime:" + version);
        // Sorted, because Map.of iterates in an order that changes from one start to the next.
        catalog.put("taskModules", new TreeMap<>(Map.of(
                "io", "ch.so.agi.gretl:gretl-io-tasks:" + version,
                "database", "ch.so.agi.gretl:gretl-database-tasks:" + version,
                "interlis", "ch.so.agi.gretl:gretl-interlis-tasks:" + version,
                "ilivalidator", "ch.so.agi.gretl:gretl-ilivalidator:" + version)));
        List<String> functions = new ArrayList<>();
        // Only direct children of the resolved root are checked, so transitive matches are never
        // counted.
        for (var child : (List<Map<String, Object>>) resolved.get("children")) {
            var identity = ResolvedArtifact.identity(child);
            if (identity.groupId().equals("io.github.sogis")
                    || identity.groupId().equals("ch.geowerkstatt.ilivalidator.extensions.functions")
                    || identity.classifier().equals("standard-functions")) {
                functions.add(identity.coordinate());
            }
        }
        // Exactly five coordinates must match, no more and no fewer.
        if (functions.size() != 5) {
            throw new IllegalStateException("Expected the qualified four function libraries and selection resource");
        }
        catalog.put("standardFunctions", functions);
        catalog.put("artifacts", artifacts);
        // A non-blank fifth argument skips the git call entirely.
        var revision = args.length > 4 ? args[4] : "";
        if (revision.isBlank()) {
            // Stderr is merged into stdout, so an error message would land in revision, but the
            // exit check below rejects that case.
            var git = new ProcessBuilder("git", "rev-parse", "HEAD").redirectErrorStream(true).start();
            if (!git.waitFor(10, TimeUnit.SECONDS)) {
                git.destroyForcibly();
                git.waitFor();
                throw new IllegalStateException("git revision timed out");
            }
            revision = new String(git.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
            if (git.exitValue() != 0) {
                throw new IllegalStateException("Set gretl.sourceRevision for a source archive build");
            }
        }
        // This accepts exactly 40 lowercase hex characters, so a short or uppercase SHA fails.
        if (!revision.matches("[0-9a-f]{40}")) {
            throw new IllegalStateException("Source revision must be an exact Git SHA");
        }
        var status = Files.createTempFile("gretl-source-status-", ".txt");
        boolean dirty;
        try {
            // Status output goes to a temp file instead of a pipe, and the finally block deletes
            // that file on every path.
            var git = new ProcessBuilder("git", "status", "--porcelain", "--untracked-files=normal")
                    .redirectErrorStream(true).redirectOutput(status.toFile()).start();
            if (!git.waitFor(10, TimeUnit.SECONDS)) {
                git.destroyForcibly();
                git.waitFor();
                throw new IllegalStateException("git status timed out");
            }
            // The tree counts as dirty when git fails or prints any line, and untracked files
            // count as well.
            dirty = git.exitValue() != 0 || !Files.readString(status).isBlank();
        } finally {
            Files.deleteIfExists(status);
        }
        catalog.put("sourceRevision", revision);
        catalog.put("sourceDirty", dirty);
        Files.writeString(dist.resolve("package-catalog.json"), Json.write(catalog));

        // inventory.json must already exist; it is rewritten only after the catalog has been
        // written.
        var inventory = (Map<String, Object>) Json.parseFile(dist.resolve("inventory.json"), 1 << 20);
        inventory.put("sourceRevision", revision);
        inventory.put("sourceDirty", dirty);
        inventory.put("packageCatalog", "package-catalog.json");
        Files.writeString(dist.resolve("inventory.json"), Json.write(inventory));
    }

    /**
     * Walks depth-first from the root, whose own node is skipped. Repeating an equal identity is
     * fine, but one key with two different identities throws.
     */
    @SuppressWarnings("unchecked")
    private static void collectIdentities(
            Map<String, Object> node, Map<String, Dependency> identities, boolean root) throws Exception {
        if (!root) {
            var identity = ResolvedArtifact.identity(node);
            var previous = identities.putIfAbsent(identity.key(), identity);
            if (previous != null && !previous.equals(identity)) {
                throw new IllegalStateException("Unmediated Maven versions: " + identity.key());
            }
        }
        if (node.get("children") instanceof List<?> children) {
            for (var child : (List<Map<String, Object>>) children) {
                collectIdentities(child, identities, false);
            }
        }
    }

    /**
     * Adds an edge from a node only when that node's identity is the one selected for its key.
     * Each requested child is replaced by the selected identity for the child's key. Subtrees
     * under losing versions are still walked, so their children must also be in the resolved
     * graph.
     */
    @SuppressWarnings("unchecked")
    private static void collectEdges(
            Map<String, Object> node, Map<String, Dependency> identities, Map<String, Set<String>> edges,
            boolean root) throws Exception {
        var identity = root ? null : ResolvedArtifact.identity(node);
        var selected = root ? null : identities.get(identity.key());
        if (node.get("children") instanceof List<?> children) {
            for (var value : children) {
                var child = (Map<String, Object>) value;
                var requested = ResolvedArtifact.identity(child);
                var actual = identities.get(requested.key());
                if (actual == null) {
                    throw new IllegalStateException("Maven edge outside resolved graph: " + requested.coordinate());
                }
                // Example: a parent node a:0.9, while a:1.0 was selected, adds nothing. A parent
                // node a:1.0 whose child requests b:2.0, while b:2.1 was selected, records b:2.1.
                // Children of the root add no edges.
                if (!root && identity.equals(selected)) {
                    edges.get(selected.coordinate()).add(actual.coordinate());
                }
                collectEdges(child, identities, edges, false);
            }
        }
    }
}
