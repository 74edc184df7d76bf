package com.esri.core.ogc;

/**
 * Class containing a WMTS resource Url.
 * 
 */
public class ResourceUrlInfo {

    /**
     * Values are stored as given and may be null when the attribute is absent.
     */
    private String format;
    private String resourceType;
    /**
     * The template is kept as a raw string with its placeholders unexpanded.
     */
    private String template;

    public ResourceUrlInfo(String format, String resourceType, String template) {
        this.format = format;
        this.resourceType = resourceType;
        this.template = template;
    }

    /**
     * Returns the format of the resource, for example "image/png"
     * 
     * @return the format
     */
    public String getFormat() {
        return format;
    }

    /**
     * Returns the type of the resource.
     * 
     * @return the resource type
     */
    public String getResourceType() {
        return resourceType;
    }

    /**
     * Returns the URL template to retrieve the resource.
     * 
     * @return the URL template
     */
    public String getTemplate() {
        return template;
    }

}
