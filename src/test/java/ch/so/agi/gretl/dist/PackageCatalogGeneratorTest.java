/*
 * Drives PackageCatalogGenerator.main against a fake distribution in a temporary folder. Each test
 * writes a resolved and a verbose dependency tree as JSON and runs the generator on the
 * distribution folder, both tree files, a version and an optional revision. It then reads back
 * package-catalog.json and inventory.json. Every jar holds the single byte "x", so file lookup and
 * hashing are checked without real jars. Refusals are matched by message fragment, and the git
 * test starts a separate JVM inside a fresh repository.
 */
package ch.so.agi.gretl.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.runtime.logging.Json;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackageCatalogGeneratorTest {

    /**
     * Forty hex digits, the length of a full Git commit id; the seven-digit "0123abc" is expected
     * to be refused.
     */
    private static final String SHA = "0123456789abcdef0123456789abcdef01234567";
    // SHA-256 of the one byte "x" that every test jar holds.
    private static final String X_SHA256 = "2d711642b726b04401627ca9fbac32f5c8530fb1903cc4db02258717921a4881";

    /**
     * A fresh folder per test, together with the setup below, means the files the refusal test
     * deletes and copies never reach other tests.
     */
    @TempDir
    Path dir;
    Path dist;

    @BeforeEach
    void distribution() throws Exception {
        dist = dir.resolve("dist");
        // Names follow Dependency.fileName, with the classifier as suffix; lib-2.jar sits under
        // ext/, so the generator has to find jars in subfolders.
        for (var jar : List.of("gretl-functions-1-standard-functions.jar", "f1-1.jar", "f2-1.jar", "f3-1.jar",
                "f4-1.jar", "gretl-functions-1.jar", "app-2.jar", "other-1.jar", "ext/lib-2.jar")) {
            Files.createDirectories(dist.resolve("lib/" + jar).getParent());
            Files.writeString(dist.resolve("lib/" + jar), "x");
        }
        // The inventory starts with only a name, so the key-order test can see which keys the
        // generator appends after it.
        Files.writeString(dist.resolve("inventory.json"), "{\"name\": \"dist\"}");
    }

    /** A tree node from groupId:artifactId:version[:classifier]. */
    @SafeVarargs
    private static Map<String, Object> node(String coordinate, Map<String, Object>... children) {
        var parts = coordinate.split(":");
        var node = new LinkedHashMap<String, Object>();
        node.put("groupId", parts[0]);
        node.put("artifactId", parts[1]);
        node.put("version", parts[2]);
        node.put("type", "jar");
        node.put("scope", "compile");
        // The classifier is written as "" rather than left out; any part after the fourth is
        // ignored.
        node.put("classifier", parts.length > 3 ? parts[3] : "");
        node.put("children", List.of(children));
        return node;
    }

    /** The project root with the first `functions` of the five function libraries, then more. */
    @SafeVarargs
    private static Map<String, Object> tree(int functions, Map<String, Object>... more) {
        // subList(0, functions) keeps the first n, so tree(4, ...) drops f4 and triggers the
        // four-library refusal.
        var children = new ArrayList<>(List.of(node("ch.so.agi.gretl:gretl-functions:1:standard-functions"),
                node("io.github.sogis:f1:1"), node("ch.geowerkstatt.ilivalidator.extensions.functions:f2:1"),
                node("io.github.sogis:f3:1"), node("io.github.sogis:f4:1")).subList(0, functions));
        children.addAll(List.of(more));
        // The root itself is expected in no catalog row; only its descendants are.
        return node("ch.so.agi.gretl:root:1", children.toArray(Map[]::new));
    }

    /** App also needs the plain jar beside the classified standard-functions one. */
    private static Map<String, Object> app() {
        // The catalog then holds two gretl-functions rows whose keys differ only by classifier.
        return node("org.x:app:2", node("org.x:lib:2"), node("ch.so.agi.gretl:gretl-functions:1"));
    }

    private static Map<String, Object> resolved() {
        return tree(5, app(), node("org.x:other:1"));
    }

    /** A verbose tree in which other asks for an older lib, which lost mediation with its child. */
    private static Map<String, Object> verbose() {
        // The catalog test expects other to depend on org.x:lib:2 and lib to have no dependencies.
        // So the verbose edge to lib:1 counts as an edge to the mediated lib:2, and lib:1's own
        // child is not credited to lib:2.
        return tree(5, app(), node("org.x:other:1", node("org.x:lib:1", node("org.x:app:2"))));
    }

    private String[] args(Map<String, Object> resolved, Map<String, Object> verbose, String... revision)
            throws Exception {
        Files.writeString(dir.resolve("resolved.json"), Json.write(resolved));
        Files.writeString(dir.resolve("verbose.json"), Json.write(verbose));
        // The argument order is distribution folder, resolved tree, verbose tree, version, then
        // the revision when given.
        var args = new ArrayList<>(List.of(dist.toString(), dir.resolve("resolved.json").toString(),
                dir.resolve("verbose.json").toString(), "3.1.0"));
        // With no revision passed, the generator runs without one, which the git test relies on.
        args.addAll(List.of(revision));
        return args.toArray(String[]::new);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> generate(Map<String, Object> resolved, Map<String, Object> verbose,
            String revision) throws Exception {
        PackageCatalogGenerator.main(args(resolved, verbose, revision));
        // 1 << 20 is 1,048,576 bytes, the read cap for generated files.
        return (Map<String, Object>) Json.parseFile(dist.resolve("package-catalog.json"), 1 << 20);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> inventory() throws Exception {
        return (Map<String, Object>) Json.parseFile(dist.resolve("inventory.json"), 1 << 20);
    }

    @Test
    @SuppressWarnings("unchecked")
    void catalogsEveryJarWithMediatedEdges() throws Exception {
        var rows = (List<Map<String, Object>>) generate(resolved(), verbose(), SHA).get("artifacts");
        // The expected order sorts by groupId, then artifactId, not by tree order: ch.geowerkstatt
        // before ch.so.agi.gretl, then io.github.sogis, then org.x.
        assertEquals(List.of("f2", "gretl-functions", "gretl-functions", "f1", "f3", "f4", "app", "lib", "other"),
                rows.stream().map(row -> row.get("artifactId")).toList());
        var lib = rows.get(7);
        assertEquals("lib/ext/lib-2.jar", lib.get("file"));
        assertEquals(X_SHA256, lib.get("sha256"));
        assertEquals(List.of(), lib.get("dependencies"));
        // other points at lib:2 even though the verbose tree shows it asking for lib:1.
        assertEquals(List.of("org.x:lib:2"), rows.get(8).get("dependencies"));
    }

    @Test
    void listsFunctionLibrariesInRootOrderAndSortsTaskModules() throws Exception {
        var catalog = generate(resolved(), verbose(), SHA);
        assertEquals(List.of("ch.so.agi.gretl:gretl-functions:jar:standard-functions:1", "io.github.sogis:f1:1",
                "ch.geowerkstatt.ilivalidator.extensions.functions:f2:1", "io.github.sogis:f3:1",
                "io.github.sogis:f4:1"), catalog.get("standardFunctions"));
        // Task-module names are expected in alphabetical order.
        assertEquals(List.of("database", "ilivalidator", "interlis", "io"),
                List.copyOf(((Map<?, ?>) catalog.get("taskModules")).keySet()));
    }

    @Test
    void stampsTheRevisionIntoCatalogAndInventory() throws Exception {
        assertEquals(SHA, generate(resolved(), verbose(), SHA).get("sourceRevision"));
        var inventory = inventory();
        // The generator is expected to keep the existing name key first and append its keys after
        // it.
        assertEquals(List.of("name", "sourceRevision", "sourceDirty", "packageCatalog"),
                List.copyOf(inventory.keySet()));
        assertEquals(SHA, inventory.get("sourceRevision"));
        assertEquals("package-catalog.json", inventory.get("packageCatalog"));
    }

    private void assertRefused(String message, Map<String, Object> resolved, Map<String, Object> verbose,
            String revision) throws Exception {
        // The trees are written before assertThrows, so only main's own failure is caught; any
        // exception type passes if its message matches.
        var args = args(resolved, verbose, revision);
        var error = assertThrows(Exception.class, () -> PackageCatalogGenerator.main(args));
        assertTrue(error.getMessage().contains(message), error.getMessage());
    }

    @Test
    void refusesAnInconsistentDistribution() throws Exception {
        // The resolved tree itself holds lib:1 and lib:2, two versions of one key.
        assertRefused("Unmediated Maven versions: org.x:lib",
                tree(5, app(), node("org.x:other:1", node("org.x:lib:1"))), verbose(), SHA);
        // The verbose tree reaches org.z:new:1, which the resolved tree lacks.
        assertRefused("Maven edge outside resolved graph: org.z:new:1",
                resolved(), tree(5, node("org.x:app:2", node("org.z:new:1")), node("org.x:other:1")), SHA);
        // org.x:app:2 and org.y:app:2 both map to the file app-2.jar.
        var shared = tree(5, app(), node("org.x:other:1"), node("org.y:app:2"));
        assertRefused("Two Maven identities share one distribution file", shared, shared, SHA);
        var four = tree(4, app(), node("org.x:other:1"));
        assertRefused("Expected the qualified four function libraries", four, four, SHA);
        assertRefused("Source revision must be an exact Git SHA", resolved(), verbose(), "0123abc");

        // This is 1,048,578 bytes with the quotes, over 1 << 20, and the refusal is expected to
        // name inventory.json.
        Files.writeString(dist.resolve("inventory.json"), "\"" + "x".repeat(1 << 20) + "\"");
        assertRefused("inventory.json", resolved(), verbose(), SHA);

        // No file is left for other.
        Files.delete(dist.resolve("lib/other-1.jar"));
        assertRefused("no unique distribution input: org.x:other:1", resolved(), verbose(), SHA);
        // Two lib-2.jar files now match one identity.
        Files.copy(dist.resolve("lib/ext/lib-2.jar"), dist.resolve("lib/lib-2.jar"));
        assertRefused("no unique distribution input: org.x:lib:2", resolved(), verbose(), SHA);
    }

    private static String run(Path folder, String... command) throws Exception {
        var process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
        var output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A nonzero exit is folded into the returned text, so an expected "" fails with the
        // process output shown.
        return process.waitFor() == 0 ? output.strip() : "exit " + process.exitValue() + ": " + output;
    }

    /** Starts the generator as its own process, so that git is asked in the given folder. */
    private String generateIn(Path folder, String... revision) throws Exception {
        // The child runs the same Java binary and classpath as the test.
        var command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), PackageCatalogGenerator.class.getName()));
        command.addAll(List.of(args(resolved(), verbose(), revision)));
        return run(folder, command.toArray(String[]::new));
    }

    @Test
    void takesTheRevisionFromTheWorkingFolder() throws Exception {
        var repo = Files.createDirectory(dir.resolve("repo"));
        run(repo, "git", "init", "-q");
        // User identity is passed with -c, so no git configuration is needed, and --allow-empty
        // gives a HEAD without any files.
        run(repo, "git", "-c", "user.name=test", "-c", "user.email=test@example.com", "commit", "-q",
                "--allow-empty", "-m", "first");
        var head = run(repo, "git", "rev-parse", "HEAD");

        // Empty output means the child exited with 0 and printed nothing.
        assertEquals("", generateIn(repo));
        var clean = inventory();
        assertEquals(head, clean.get("sourceRevision"));
        assertEquals(false, clean.get("sourceDirty"));

        Files.writeString(repo.resolve("untracked.txt"), "x");
        // A blank revision is expected to behave like none: the revision comes from git, and the
        // untracked file marks the source dirty.
        assertEquals("", generateIn(repo, " "));
        assertEquals(true, inventory().get("sourceDirty"));

        var plain = Files.createDirectory(dir.resolve("plain"));
        // Outside a repository with no revision, the child is expected to fail with a hint naming
        // gretl.sourceRevision.
        assertTrue(generateIn(plain).contains("Set gretl.sourceRevision"));
    }
}
