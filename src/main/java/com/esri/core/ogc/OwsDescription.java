package com.esri.core.ogc;

/**
 * Class representing a description of a WMS or WMTS element.
 * 
 */
public class OwsDescription extends OwsItem {

    /**
     * Empty by default, so the getters never return null.
     */
    private String title = "";
    private String abstractText = "";

    /**
     * Returns the title.
     * 
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the abstract.
     * 
     * @return the abstract
     */
    public String getAbstract() {
        return abstractText;
    }

    @Override
    public void endElement(String localName) {

        final String curTag = getCurrentTagName();
        if (curTag.equals("Title")) {
            // mData holds the text collected since this element started; it must be read before
            // super.endElement clears it.
            setTitle(mData.toString());
        } else if (curTag.equals("Abstract")) {
            setAbstractText(mData.toString());
        }
        super.endElement(localName);
    } 

    private void setTitle(String title) {
        // Only a Title directly under the root element counts; at that point the stack holds just
        // the root, so nested titles are ignored.
        if (mStack.size() == 1) {
            // Protect against empty title in sub elements
            if (title != null && title.length() > 0) {
                this.title = title;
            }
        }
    }

    private void setAbstractText(String abstractText) {
        if (mStack.size() == 1) {
            // Protect against empty abstract in subelements
            if (abstractText != null && abstractText.length() > 0) {
                this.abstractText = abstractText;
            }
        }
    }
}
