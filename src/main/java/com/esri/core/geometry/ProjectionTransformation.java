package com.esri.core.geometry;

import com.esri.core.internal.util.EsriJsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Defines a configuration of projection and transformation: an input spatial reference, an output spatial reference
 * and the composite geographic transformation to apply between them.
 * 
 */
public class ProjectionTransformation {
    private SpatialReference inputSR;
    private SpatialReference outputSR;
    private CompositeGeographicTransformation geoTrans;

    private ProjectionTransformation() {

    }

    /**
     * Creates a projection transformation.
     * 
     * @param inSR
     *            An input spatial reference.
     * @param outSR
     *            An output spatial reference.
     * @param geoTrans
     *            A geographic transformation
     */
    public static ProjectionTransformation create(SpatialReference inSR, SpatialReference outSR,
            CompositeGeographicTransformation geoTrans) {
        // All three parts are required, so objects built here always serialize fully.
        if (inSR == null || outSR == null || geoTrans == null)
            throw new java.lang.IllegalArgumentException("Input to create projection transformation cannot be null.");
        ProjectionTransformation pt = new ProjectionTransformation();
        pt.inputSR = inSR;
        pt.outputSR = outSR;
        pt.geoTrans = geoTrans;
        return pt;
    }

    /**
     * Returns the input spatial reference.
     */
    public SpatialReference getInputSR() {
        return inputSR;
    }

    /**
     * Returns the output spatial reference.
     */
    public SpatialReference getOutputSR() {
        return outputSR;
    }

    /**
     * Returns the composite geographic transformation for this projection transformation.
     */
    public CompositeGeographicTransformation getGeoTransformation() {
        return geoTrans;
    }

    public String toJson() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // Both spatial references are assumed to be non-null here; one read from JSON without the
        // matching key would fail.
        sb.append("\"srIn\":" + inputSR.toJson() + ",");
        sb.append("\"srOut\":" + outputSR.toJson() + ",");
        // The transformation is written as a JSON null if geoTrans is null, which only objects
        // built by fromJson can have.
        sb.append("\"geoTransformations\":" + (geoTrans == null ? null : geoTrans.toJsonString()));
        sb.append("}");
        return sb.toString();
    }

    /**
     * Creates a projection transformation from a JSON string.
     * 
     * @param str
     *            A string representing a JSON object.
     * @return <code>null</code> if the string does not start with a JSON object.
     * @throws Exception
     *             if the JSON string cannot be parsed
     */
    public static ProjectionTransformation fromJson(String str) throws Exception {
        JsonParser jsonParser = EsriJsonUtils.createParser(str);
        ProjectionTransformation pt = null;

        if (!EsriJsonUtils.atStartObject(jsonParser)) {
            return null;
        }

        pt = new ProjectionTransformation();
        while (true) {
            // Each pass reads one token, which should be a field name; the parser is then moved
            // into that field's value by the fromJson calls below.
            JsonToken t = jsonParser.nextToken();
            if (t == JsonToken.END_OBJECT)
                break;

            String curName = jsonParser.getCurrentName();

            if ("srIn".equals(curName)) {
                pt.inputSR = SpatialReference.fromJson(jsonParser);
            } else if ("srOut".equals(curName)) {
                pt.outputSR = SpatialReference.fromJson(jsonParser);
            } else if ("geoTransformations".equals(curName)) {
                pt.geoTrans = CompositeGeographicTransformation.fromJson(jsonParser);
            } else {
                // Unknown fields are skipped, including nested objects and arrays, so extra keys
                // never stop parsing.
                jsonParser.skipChildren();
            }
        }
        // The parser is closed only on a normal finish; if a nested fromJson throws, it stays
        // open.
        jsonParser.close();
        // A missing key leaves its field null, because this path does not go through the null
        // checks in create.
        return pt;
    }

}
