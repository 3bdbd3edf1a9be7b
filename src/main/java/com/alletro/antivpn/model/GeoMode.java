package com.alletro.antivpn.model;

import java.util.Locale;

/**
 * How the country and ASN lists are read. Null, blank or unknown text gives NONE.
 */
public enum GeoMode {
    NONE,
    ALLOWLIST,
    BLOCKLIST;

    public static GeoMode from(String value) {
        if (value == null || value.isBlank()) return NONE;
        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return NONE;
        }
    }
}
