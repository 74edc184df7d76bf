package com.esri.core.ogc;

import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * Base class for SAX parsing of WMS/WMTS XML content. Keeps track of the
 * element stack, current tag name, and the current tag's data content.
 */
public abstract class OwsItem {

    /**
     * Stack of open element names; its top is the current tag and its size is the nesting depth.
     */
    protected Stack<String> mStack;
    protected StringBuilder mData;

    public OwsItem() {
        mStack = new Stack<String>();
        mData = null;
    }

    protected String getCurrentTagName() {
        String tag = "";
        if (!mStack.empty()) {
            tag = mStack.peek();
        }
        return tag;
    }

    protected int getStackSize() {
        return mStack.size();
    }

    public void startElement(String localName, Attributes atts) {
        mStack.push(localName);
        // Each new element starts a fresh text buffer, so text of a parent before a child is
        // discarded.
        mData = new StringBuilder();
    }

    public void endElement(String localName) {
        if (!mStack.isEmpty())
            mStack.pop();
        // Clearing the buffer drops any text that follows a closing child tag inside its parent.
        mData = null;
    }

    public void characters(char[] ch, int start, int length) {
        String data = new String(ch, start, length);
        // Text outside any element, or after an end tag, is ignored.
        if (!mStack.isEmpty() && mData != null) {
            mData.append(data);
        }
    }

}
