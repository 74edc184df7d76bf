package com.esri.core.renderer;

import java.util.Locale;

/**
 * Rotation type.
 * 
 * 
 */
public enum RotationType {
    ARITHMETIC,
    GEOGRAPHIC;

    public static RotationType fromString(String rotationType) {
        RotationType result = null;
        if (rotationType != null) {
            for (RotationType v : RotationType.values()) {
                // Matching on the constant name ignores case, so "Geographic" gives GEOGRAPHIC.
                // Null or an unknown name gives null.
                if (rotationType.equalsIgnoreCase(v.toString())) {
                    result = v;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Gets the enum value as lower case.
     * 
     * @return Lower case enum value.
     */
    public String getValue() {
        // A fixed locale keeps lowercasing independent of the default locale; for example,
        // GEOGRAPHIC becomes "geographic".
        return toString().toLowerCase(Locale.ENGLISH);
    }

}
