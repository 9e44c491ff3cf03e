package com.anim.core;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the composition loader of the maker's closed AE animation library: parses the
 * template JSON with org.json. The stream is read to its end and left open for its owner.
 */
public class CompositionFactory {

    /**
     * The value is null when the stream is not a readable template.
     */
    public static Result<Composition> fromInputStreamSync(InputStream stream, String cacheKey) {
        try {
            String json = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            return new Result<>(new Composition(new JSONObject(json)));
        } catch (IOException | JSONException e) {
            return new Result<>(null);
        }
    }

    public static class Result<V> {
        private final V value;

        Result(V value) {
            this.value = value;
        }

        public V getValue() {
            return value;
        }
    }
}
