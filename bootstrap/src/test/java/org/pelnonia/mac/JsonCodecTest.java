/*
 * Checks JsonCodec in both directions: a document with escapes, nested containers and several
 * number forms must parse to maps, lists, BigDecimal and Boolean values and survive a stringify
 * round trip, while malformed or too deeply nested input must throw IllegalArgumentException.
 */
package org.pelnonia.mac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class JsonCodecTest {
    @Test
    void readsAndWritesBackObjectsArraysNumbersAndEscapedStrings() {
        String json = "{\"name\":\"a \\\"b\\\" \\\\ \\n \\u00e9\",\"list\":[1,-2.5,3e2,true,null],\"empty\":{}}";
        Map<String, Object> value = JsonCodec.asObject(JsonCodec.parse(json));
        assertEquals("a \"b\" \\ \n \u00e9", JsonCodec.getString(value, "name"));
        // BigDecimal.equals compares scale too, so the parser must keep "3e2" as unscaled 3 with
        // scale -2, not as 300; subList stops before the null because List.of refuses null
        // elements.
        assertEquals(List.of(new BigDecimal("1"), new BigDecimal("-2.5"), new BigDecimal("3e2"), true),
                ((List<?>) value.get("list")).subList(0, 4));
        assertEquals(value, JsonCodec.parse(JsonCodec.stringify(value)));
    }

    @Test
    void refusesDuplicateKeysTrailingDataDeepNestingAndMalformedNumbers() {
        for (String bad : new String[]{"{\"a\":1,\"a\":2}", "{} {}", "[".repeat(32) + "1" + "]".repeat(32), "01", "1.",
                "{\"a\":1,}"}) {
            assertThrows(IllegalArgumentException.class, () -> JsonCodec.parse(bad), bad);
        }
        // Together with the 32-level case above, this pins the nesting limit: 31 levels parse, 32
        // are refused.
        assertEquals(31, depth(JsonCodec.parse("[".repeat(31) + "1" + "]".repeat(31))));
    }

    private static int depth(Object value) {
        // Counts how many lists are nested along the first elements, so "[[1]]" gives 2 and a bare
        // number gives 0.
        return value instanceof List<?> list ? 1 + depth(list.get(0)) : 0;
    }
}
