/*
 * Wraps one shared Jackson ObjectMapper so callers exchange JSON as untyped Java values. parseFile
 * reads a size-capped file into them, and write renders them back as indented text, so a file can
 * be read, edited as a map and rewritten.
 */
package ch.so.agi.gretl.runtime.logging;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Reads and writes JSON as plain Java maps, lists, strings, numbers, booleans and null. */
public final class Json {

    // Objects are read as LinkedHashMap, so parsed files keep their key order and can be changed.
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Json() {
    }

    /** Parses a file, refusing one larger than maxBytes before any of it is read. */
    public static Object parseFile(Path file, int maxBytes) throws IOException {
        // The check uses the length on disk, so a file of exactly maxBytes is still parsed.
        if (Files.size(file) > maxBytes) {
            throw new IOException("JSON file is larger than " + maxBytes + " bytes: " + file);
        }
        // Reading into Object.class accepts any top-level JSON value, so callers cast to the shape
        // they expect.
        return MAPPER.readValue(file.toFile(), Object.class);
    }

    /** Indented JSON text; maps are written in their iteration order. */
    public static String write(Object value) throws IOException {
        return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value);
    }
}
