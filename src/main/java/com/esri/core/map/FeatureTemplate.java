package com.esri.core.map;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents a template for creating features.
 * 
 * A template specifies attribute default values (the prototype) and the
 * drawing tool used when creating a new feature.
 */
public class FeatureTemplate implements Serializable
{

	private static final long serialVersionUID = 1L;
	private String name;
	private String description;
	private Map<String, Object> prototype;
	private DRAWING_TOOL drawingTool;

	/**
	 * Constructs FeatureTemplate with the specified parameters.
	 * 
	 * @param name
	 * @param description
	 * @param prototype
	 * @param drawingTool
	 */
	public FeatureTemplate(String name, String description,
			Map<String, Object> prototype, DRAWING_TOOL drawingTool)
	{
		this.name = name;
		this.description = description;
		this.prototype = prototype;
		this.drawingTool = drawingTool;

	}

	public FeatureTemplate()
	{
	}

	/**
	 * Gets the name of the template.
	 * 
	 * @return template name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Gets description of the template.
	 * 
	 * @return template description
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Gets a map of the prototype.
	 * 
	 * @return map that represents the prototype used by the template.
	 */
	public Map<String, Object> getPrototype()
	{
		return prototype;
	}

	/**
	 * Gets the drawing tool associated with the template.
	 * 
	 * @return drawing tool
	 */
	public DRAWING_TOOL getDrawingTool()
	{
		return drawingTool;
	}

	public static FeatureTemplate fromJson(JsonParser jp) throws Exception
	{
		// Unlike FeatureType, this requires the parser to already be on START_OBJECT and does not
		// advance to find it.
		if (jp.getCurrentToken() != JsonToken.START_OBJECT)
		{
			return null;
		}

		FeatureTemplate template = new FeatureTemplate();

		while (jp.nextToken() != JsonToken.END_OBJECT)
		{
			String currentFieldName = jp.getCurrentName();
			jp.nextToken();

			if ("name".equals(currentFieldName))
			{
				template.name = jp.getText();
			} else if ("description".equals(currentFieldName))
			{
				template.description = jp.getText();
			} else if ("drawingTool".equals(currentFieldName))
			{
				String drawingToolStr = jp.getText();
				if (drawingToolStr != null)
				{
					// An unknown tool string yields null, so drawingTool stays null rather than
					// failing.
					template.drawingTool = DRAWING_TOOL
							.fromString(drawingToolStr);
				}
			} else if ("prototype".equals(currentFieldName))
			{
				// The prototype is read as a graphic and only its attributes are kept; any
				// geometry in it is dropped.
				Graphic graphic = EsriJsonUtils.readGraphic(jp);
				if (graphic != null)
				{
					template.prototype = graphic.getAttributes();
				}
			} else
			{
				jp.skipChildren();
			}
		}

		return template;
	}

	/**
	 * Collects all of the possible drawing tools ArcGIS REST API that are available in a FeatureTemplate.
	 * 
	 * A drawing tool specifies the shape that will be drawn (e.g. point, line, ellipse, etc...) when collecting a
	 * feature from the user interface in the client.
	 */
	public enum DRAWING_TOOL
	{
		/** No geometry retrieved from the user */
		NONE("esriFeatureEditToolNone"),
		/** User generates point geometry */
		POINT("esriFeatureEditToolPoint"),
		/** User generates polyline geometry */
		LINE("esriFeatureEditToolLine"),
		/** User generates polygon geometry */
		POLYGON("esriFeatureEditToolPolygon"),
		/** User generates polygon geometry */
		AUTO_COMPLETE_POLYGON("esriFeatureEditToolAutoCompletePolygon"),
		/** User generates circle geometry */
		CIRCLE("esriFeatureEditToolCircle"),
		/** User generates ellipse geometry */
		ELLIPSE("esriFeatureEditToolEllipse"),
		/** User generates rectangle geometry */
		RECTANGLE("esriFeatureEditToolRectangle"),
		/** User generates freehand polyline or polygon geometry */
		FREEHAND("esriFeatureEditToolFreehand"),
		/** User generates triangle polygon */
		TRIANGLE("esriFeatureEditToolTriangle"),
		/** User generates left arrow polygon */
		LEFT_ARROW("esriFeatureEditToolLeftArrow"),
		/** User generates right arrow polygon */
		RIGHT_ARROW("esriFeatureEditToolRightArrow"),
		/** User generates up arrow polygon */
		UP_ARROW("esriFeatureEditToolUpArrow"),
		/** User generates down arrow polygon */
		DOWN_ARROW("esriFeatureEditToolDownArrow"),
		/**
		 * User define text location. This could be a drawing tool for a text
		 * field only.
		 */
		TEXT("esriFeatureEditToolText");

		String value;

		DRAWING_TOOL(String value)
		{
			this.value = value;
		}

		/**
		 * @return The string representation that the ArcGIS server uses when
		 *         representing an enum member in the web API.
		 */
		public String getValue()
		{
			return value;
		}

		/**
		 * Translates from ArcGIS server string to the Java enum member. Null if
		 * the name isn't a known drawing tool.
		 * 
		 * @param value
		 *            the server string
		 * @return the matching drawing tool, or null
		 */
		public static DRAWING_TOOL fromString(String value)
		{
			if (value != null)
			{
				// Linear search over all members; matching is exact and case-sensitive against the
				// server string.
				for (DRAWING_TOOL tool : EnumSet.allOf(DRAWING_TOOL.class))
				{
					if (tool.value.equals(value))
					{
						return tool;
					}
				}
			}
			return null;
		}

	}
}
