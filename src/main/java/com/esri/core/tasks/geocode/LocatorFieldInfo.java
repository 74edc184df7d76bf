package com.esri.core.tasks.geocode;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A class to represent fields' information in LocatorInfo. Some fields can/are
 * used in the find method, and some fields can be returned with the search
 * result when find is called. LocatorFieldInfo defines the fields' name, type
 * and whether the field is required or not.
 */
public class LocatorFieldInfo {
    private String alias;

    private String name;

    private boolean required;

    private String type;

    /**
     * Returns field's name.
     *
     * @return The field's name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns field's alias.
     *
     * @return The field's alias.
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Returns whether the field is required to be used in the find method.
     *
     * @return True if the field is required.
     */
    public boolean isRequired() {
        return required;
    }

    /**
     * Returns the field's type.
     *
     * @return The field's type
     */
    public String getType() {
        return type;
    }

    static LocatorFieldInfo fromJson(JsonParser jsonParser) throws Exception {
        // The parser must already be on the START_OBJECT token of a field; anything else is
        // rejected.
        if (!EsriJsonUtils.atStartObject(jsonParser)) {
            throw new EsriServiceException("This response cannot be parsed.");
        }
        LocatorFieldInfo field = new LocatorFieldInfo();

        // Loop while we don't reach the END_OBJECT of the field.
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {

            // Each iteration reads a field name, then moves the parser to that field's value.
            final String currentname = jsonParser.getCurrentName();
            jsonParser.nextToken();
            if ("name".equals(currentname)) {
                field.name = jsonParser.getText();
                continue;
            }

            if ("alias".equals(currentname)) {
                field.alias = jsonParser.getText();
                continue;
            }

            if ("required".equals(currentname)) {
                // getBooleanValue expects a JSON boolean token, so a quoted "true" string here
                // would not be accepted.
                field.required = jsonParser.getBooleanValue();
                continue;
            }

            if ("type".equals(currentname)) {
                field.type = jsonParser.getText();
                continue;
            }
            // An unknown key's value is skipped as a whole, so nested objects or arrays under that
            // key do not end the loop early.
            jsonParser.skipChildren();
        }
        return field;
    }

    @Override
    public String toString() {
        return "LocatorFieldInfo [alias=" + alias + ", name=" + name + ", required=" + required + ", type=" + type + "]";
    }

    void setName(String name) {
        this.name = name;
    }

    void setAlias(String alias) {
        this.alias = alias;
    }

    void setRequired(boolean required) {
        this.required = required;
    }

    void setType(String type) {
        this.type = type;
    }
}
