/*
 * Names the single-byte source codes as enum constants and keys each one in a static map by its
 * two-character hex text, so a received code can be turned back into a constant.
 */
package com.pellalia.nprotocol;

import java.util.HashMap;
import java.util.Map;

public enum Sources {
    _A0_SOURCE_SMARTPHONE_EVENT(new HexString("A0")),
    _A1_SOURCE_SMARTPHONE_ACK(new HexString("A1")),
    _A2_SOURCE_SMARTPHONE_NACK(new HexString("A2")),
    _A3_SOURCE_SMARTPHONE_ND_RESPONSE(new HexString("A3")),
    _B0_SOURCE_MODULE_EVENT(new HexString("B0")),
    _B1_SOURCE_MODULE_ACK(new HexString("B1")),
    _B2_SOURCE_MODULE_NACK(new HexString("B2")),
    _B3_SOURCE_MODULE_ND_RESPONSE(new HexString("B3")),
    _1E_SOURCE_RESERVED(new HexString("1E")),
    _FF_SOURCE_UNDEFINE(new HexString("FF"));
    
    private static final Map<String, Sources> lookup = new HashMap<>();
    public HexString value;

    static {
        // Runs after all constants exist and keys each by toString, which returns its hex text
        // such as "A0".
        for (Sources d : values()) {
            lookup.put(d.toString(), d);
        }
    }

    private Sources(HexString hex) {
        this.value = hex;
    }

    @Override
    public String toString() {
        return this.value.stringVal;
    }

    /**
     * An exact string match on stringVal, so an unlisted code, or one in a different letter case,
     * gives _FF_SOURCE_UNDEFINE rather than null.
     */
    public static Sources getSourceType(HexString source) {
        return lookup.containsKey(source.stringVal) ? lookup.get(source.stringVal) : _FF_SOURCE_UNDEFINE;
    }

    public static Sources getSourceType(String sourceString) {
        return lookup.containsKey(sourceString) ? lookup.get(sourceString) : _FF_SOURCE_UNDEFINE;
    }
}
