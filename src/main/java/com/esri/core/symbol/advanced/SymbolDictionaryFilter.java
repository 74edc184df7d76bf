/*
 * Holds a name and a value as one filter, with equals and hashCode based on both fields so that
 * equal filters hash alike. A null field only matches a null field in the other filter.
 */
package com.esri.core.symbol.advanced;

@Deprecated
public class SymbolDictionaryFilter {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // When both fields are null the hash is 31 * (31 * 1 + 0) + 0 = 961, so two empty filters
        // are equal and hash the same.
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SymbolDictionaryFilter other = (SymbolDictionaryFilter) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (value == null) {
            if (other.value != null)
                return false;
        } else if (!value.equals(other.value))
            return false;
        return true;
    }
}
