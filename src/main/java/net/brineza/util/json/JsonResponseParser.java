/*
 * Turns a JSON response body into a value of type T, either from the whole document or from a
 * property named by the wrapper key. The target type comes either as a Jackson TypeReference, for
 * generic types, or as a Class. The public constructors set exactly one of the two and leave the
 * other null.
 */
package net.brineza.util.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import net.brineza.util.Utils;

public class JsonResponseParser<T> {
    private final TypeReference<T> typeReference;
    private final Class<T> type;
    private final String wrapperKey;

    private JsonResponseParser(TypeReference<T> typeReference, Class<T> type, String wrapperKey) {
        this.typeReference = typeReference;
        this.type = type;
        this.wrapperKey = wrapperKey;
    }

    public JsonResponseParser(TypeReference<T> type, String wrapperKey) {
        this(type, null, wrapperKey);
    }

    public JsonResponseParser(Class<T> type, String wrapperKey) {
        this(null, type, wrapperKey);
    }

    private void checkBody(String body) throws JsonParseException {
        if (Utils.isEmpty(body)) {
            // An empty or null body is accepted only when the expected type is Void. For example,
            // a parser for String given "" throws here, while a parser for Void returns null.
            if (typeReference != null ? typeReference.getType() != Void.class : type != Void.class) {
                throw new JsonParseException("specified a type to deserialize json but response was empty", null);
            }
        }
    }

    public T parse(String body, ObjectMapper mapper) throws Exception {
        checkBody(body);
        if (Utils.isEmpty(body)) return null;

        T result;
        if (wrapperKey == null) {
            result = typeReference != null ? mapper.readValue(body, typeReference) : mapper.readValue(body, type);
        } else {
            // findValue also searches nested objects, so the first property with this name at any
            // depth is used, not only a top-level one.
            JsonNode jn = mapper.readTree(body).findValue(wrapperKey);
            if (jn == null)
                throw new IOException("Wrapper property \"" + wrapperKey + "\" was not present in the JSON response");
            result = typeReference != null ? mapper.convertValue(jn, typeReference) : mapper.convertValue(jn, type);
        }
        return result;
    }
}
