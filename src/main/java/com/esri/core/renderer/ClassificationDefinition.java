package com.esri.core.renderer;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.symbol.Symbol;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Use to create color ramps where the number of colors and values to apply the colors are either calculated from the 
 * data (algorithmic color ramp) or provided by the user (multipart color ramp).
 */
public class ClassificationDefinition {

	private Symbol baseSymbol;
	private ColorRamp colorRamp;
	protected String _type;

  /**
   * Create a new ClassificationDefinition instance.
   */
	public ClassificationDefinition() {
		
	}
	 /**
   * Create a new ClassificationDefinition instance from json.
   */
	public ClassificationDefinition(JsonNode json) {

		    // findValue also searches nested nodes, so the first "type" met in document order is
		    // used. Without any "type", getTextValue is called on null and construction throws.
		    _type = json.findValue("type").getTextValue();
        JsonNode bs = json.findValue("baseSymbol");
        JsonNode cr = json.findValue("colorRamp");
        if (bs != null){
            // A base symbol that fails to parse leaves baseSymbol null; the error is only printed.
            try {
                baseSymbol = EsriJsonUtils.readSymbol(bs.traverse());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        if (cr!=null){
        	String type = cr.findValue("type").getTextValue();
        	// A ramp type other than algorithmic or multipart leaves colorRamp null.
        	if("algorithmic".equals(type)){
        		colorRamp = new AlgorithmicColorRamp(cr);
        	}else if("multipart".equals(type)){
        		colorRamp = new MultipartColorRamp(cr);
        	}
        	
        }
	}

	/**
   * Get the base symbol for this ClassificationDefinition.
	 */
	public Symbol getBaseSymbol() {
		return baseSymbol;
	}

  /**
   * Set the base symbol for this ClassificationDefinition.
   * @param baseSymbol A Symbol.
	 */
	public void setBaseSymbol(Symbol baseSymbol) {
		this.baseSymbol = baseSymbol;
	}

	/**
   * Get the color ramp for this ClassificationDefinition.
	 */
	public ColorRamp getColorRamp() {
		return colorRamp;
	}

	/**
   * Set the color ramp for this ClassificationDefinition.
   * @param colorRamp A ColorRamp.
	 */
	public void setColorRamp(ColorRamp colorRamp) {
		this.colorRamp = colorRamp;
	}

  /**
   * Generates string in json format.
   */
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jw = EsriJsonUtils.createGenerator(writer);
		jw.writeStartObject();
		toJson(jw);
		jw.writeEndObject();
		jw.close();
		return writer.toString();
	}

	protected void toJson(JsonGenerator jw) throws IOException,
			JsonGenerationException, Exception {
		jw.writeStringField("type", _type);
		// Null parts are left out of the JSON rather than written as null.
		if (baseSymbol != null) {
			jw.writeFieldName("baseSymbol");
			jw.writeRawValue(baseSymbol.toJson());
	}
		if (colorRamp != null) {
			jw.writeFieldName("colorRamp");
			jw.writeRawValue(colorRamp.toJson());
	}
	}

	@Override
	public String toString() {
		return "ClassificationDefinition [baseSymbol=" + baseSymbol
				+ ", colorRamp=" + colorRamp + ", type=" + _type + "]";
	}

}
