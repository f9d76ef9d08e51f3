/*
 * Reads and writes JSON through one static Jackson mapper. Jackson's processing errors become the
 * checked InvalidParseOperationException, keeping the original error as cause.
 */
package fr.quanenix.vitam.common.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.quanenix.vitam.common.exception.InvalidParseOperationException;

/**
 * JSON reading and writing with one shared mapper.
 */
public final class JsonHandler {

    /**
     * Shared by all threads; an ObjectMapper is thread-safe once configured, and it is never
     * reconfigured here.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private JsonHandler() {
    }

    public static ObjectNode createObjectNode() {
        return OBJECT_MAPPER.createObjectNode();
    }

    /**
     * @throws InvalidParseOperationException when the text is not JSON
     */
    public static JsonNode getFromString(String value) throws InvalidParseOperationException {
        try {
            return OBJECT_MAPPER.readTree(value);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            throw new InvalidParseOperationException("Invalid JSON: " + e.getMessage(), e);
        }
    }

    /**
     * @throws InvalidParseOperationException when the object can't be written as JSON
     */
    public static String writeAsString(Object object) throws InvalidParseOperationException {
        try {
            return OBJECT_MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new InvalidParseOperationException("Could not write JSON: " + e.getMessage(), e);
        }
    }
}
