/*
 * Strictly reads and writes the JSON used for update metadata. parse wraps the whole text in one
 * instance; its position and depth fields carry state through recursive parseValue and parseString
 * calls, and only whitespace may follow the first value. Objects become insertion-ordered
 * LinkedHashMap values, arrays ArrayList, numbers BigDecimal, and true, false and null become
 * Boolean or null. getString and getLong read fields leniently, and stringify turns maps,
 * iterables, numbers, booleans and other values back into JSON text.
 */
package org.pelnonia.mac;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

final class JsonCodec {
    private final String text;
    /**
     * Index of the next unread character, advanced by every reader.
     */
    private int position;
    /**
     * Current nesting count, raised on entry to parseValue and lowered in its finally block.
     */
    private int depth;

    private JsonCodec(String text) {
        // Rejects any text over 262144 characters before parsing begins, so the cap applies to the
        // whole document.
        if (text.length() > 262144) {
            throw new IllegalArgumentException("Response is too large");
        }
        this.text = text;
    }

    /**
     * Empty or all-whitespace input fails inside nextChar with Incomplete JSON. Input such as {} x
     * fails with Trailing JSON data after the object has been read.
     */
    static Object parse(String value) {
        JsonCodec parser = new JsonCodec(value);
        Object parsed = parser.parseValue();
        parser.skipWhitespace();
        if (parser.position != value.length()) {
            throw new IllegalArgumentException("Trailing JSON data");
        }
        return parsed;
    }

    static Map<String, Object> asObject(Object value) {
        if (!(value instanceof Map<?, ?>)) {
            throw new IllegalArgumentException("Expected JSON object");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) value;
        return result;
    }

    /**
     * Missing keys, JSON null and non-string values all read as the empty string, so callers must
     * validate the result.
     */
    static String getString(Map<String, Object> object, String key) {
        Object value = object.get(key);
        return value instanceof String ? (String) value : "";
    }

    static long getLong(Map<String, Object> object, String key) {
        Object value = object.get(key);
        // Non-numbers read as 0. BigDecimal.longValue drops any fraction, so 12.9 becomes 12, and
        // keeps only the low 64 bits of a value outside the long range.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    private void skipWhitespace() {
        while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
            position++;
        }
    }

    /**
     * Reading past the end always throws, so input truncated anywhere surfaces as Incomplete JSON.
     */
    private char nextChar() {
        if (position >= text.length()) {
            throw new IllegalArgumentException("Incomplete JSON");
        }
        return text.charAt(position++);
    }

    private Object parseValue() {
        skipWhitespace();
        // Every call counts, scalars included. In [[1]] the outer array is at depth 1 and the
        // number at depth 3, so a value at a 33rd level fails.
        if (++depth > 32) {
            throw new IllegalArgumentException("JSON nesting limit");
        }
        try {
            char c = nextChar();
            switch (c) {
                case '{': {
                    Map<String, Object> result = new LinkedHashMap<>();
                    skipWhitespace();
                    // The empty object is handled here because the loop always demands a key. As a
                    // result, {"a":1,} fails with Expected object key.
                    if (position < text.length() && text.charAt(position) == '}') {
                        position++;
                        return result;
                    }
                    while (true) {
                        skipWhitespace();
                        if (nextChar() != '"') {
                            throw new IllegalArgumentException("Expected object key");
                        }
                        String key = parseString();
                        skipWhitespace();
                        if (nextChar() != ':') {
                            throw new IllegalArgumentException("Expected colon");
                        }
                        // Duplicates are rejected rather than overwritten, so a later key cannot
                        // replace an earlier value.
                        if (result.containsKey(key)) {
                            throw new IllegalArgumentException("Duplicate JSON key");
                        }
                        result.put(key, parseValue());
                        skipWhitespace();
                        char next = nextChar();
                        if (next == '}') {
                            return result;
                        }
                        if (next != ',') {
                            throw new IllegalArgumentException("Expected comma");
                        }
                    }
                }
                case '[': {
                    List<Object> result = new ArrayList<>();
                    skipWhitespace();
                    // Same early exit for []. A trailing comma as in [1,] reaches the default
                    // branch with ']' and fails as an invalid value.
                    if (position < text.length() && text.charAt(position) == ']') {
                        position++;
                        return result;
                    }
                    while (true) {
                        result.add(parseValue());
                        skipWhitespace();
                        char next = nextChar();
                        if (next == ']') {
                            return result;
                        }
                        if (next != ',') {
                            throw new IllegalArgumentException("Expected comma");
                        }
                    }
                }
                case '"':
                    return parseString();
                case 't':
                    expectLiteral("rue");
                    return true;
                case 'f':
                    expectLiteral("alse");
                    return false;
                case 'n':
                    expectLiteral("ull");
                    return null;
                default:
                    // Steps back so the character nextChar just consumed is included in the number
                    // scan.
                    position--;
                    int start = position;
                    // Collects the whole run of number-like characters, then checks it against the
                    // JSON number grammar. For example, 01, +1 and 1. are collected but rejected,
                    // while -0.5e+3 passes.
                    while (position < text.length() && "-+0123456789.eE".indexOf(text.charAt(position)) >= 0) {
                        position++;
                    }
                    if (start == position) {
                        throw new IllegalArgumentException("Invalid JSON value");
                    }
                    String number = text.substring(start, position);
                    if (!number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
                        throw new IllegalArgumentException("Invalid JSON number");
                    }
                    // BigDecimal keeps the exact decimal text, so values are never rounded through
                    // double.
                    return new BigDecimal(number);
            }
        } finally {
            // Runs on every exit, including exceptions and the early returns for empty containers,
            // so depth stays in step with nesting.
            depth--;
        }
    }

    /**
     * The first letter was already consumed in parseValue, so only the rest is checked. Input tru
     * fails with Incomplete JSON; trux fails with Invalid JSON literal.
     */
    private void expectLiteral(String suffix) {
        for (char expected : suffix.toCharArray()) {
            if (nextChar() != expected) {
                throw new IllegalArgumentException("Invalid JSON literal");
            }
        }
    }

    /**
     * Starts just after the opening quote and returns after consuming the closing one. Raw
     * characters below 0x20, such as a literal newline, are rejected and must be escaped.
     */
    private String parseString() {
        StringBuilder output = new StringBuilder();
        while (true) {
            char c = nextChar();
            if (c == '"') {
                return output.toString();
            }
            if (c < 0x20) {
                throw new IllegalArgumentException("Control character in JSON");
            }
            if (c != '\\') {
                output.append(c);
                continue;
            }
            c = nextChar();
            switch (c) {
                case '"':
                case '\\':
                case '/':
                    output.append(c);
                    break;
                case 'b':
                    output.append('\b');
                    break;
                case 'f':
                    output.append('\f');
                    break;
                case 'n':
                    output.append('\n');
                    break;
                case 'r':
                    output.append('\r');
                    break;
                case 't':
                    output.append('\t');
                    break;
                case 'u': {
                    int code = 0;
                    for (int i = 0; i < 4; i++) {
                        int digit = Character.digit(nextChar(), 16);
                        if (digit < 0) {
                            throw new IllegalArgumentException("Invalid Unicode escape");
                        }
                        code = code * 16 + digit;
                    }
                    output.append((char) code);
                    break;
                }
                default:
                    throw new IllegalArgumentException("Invalid JSON escape");
            }
        }
    }

    /**
     * Map keys are written as JSON strings from their toString. Any value that is not null,
     * Number, Boolean, Map or Iterable is written as its quoted toString text.
     */
    static String stringify(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof Map<?, ?>) {
            StringJoiner object = new StringJoiner(",", "{", "}");
            ((Map<?, ?>) value).forEach((key, child) ->
                    object.add(stringify(key.toString()) + ":" + stringify(child)));
            return object.toString();
        }
        if (value instanceof Iterable<?>) {
            StringJoiner array = new StringJoiner(",", "[", "]");
            for (Object child : (Iterable<?>) value) {
                array.add(stringify(child));
            }
            return array.toString();
        }
        StringBuilder output = new StringBuilder("\"");
        for (char ch : value.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') {
                output.append('\\').append(ch);
            } else if (ch < 0x20) {
                output.append(String.format(Locale.ROOT, "\\u%04x", (int) ch));
            } else {
                output.append(ch);
            }
        }
        return output.append('"').toString();
    }
}
