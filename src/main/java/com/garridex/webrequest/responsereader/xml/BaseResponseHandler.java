/*
 * Keeps the element path and the text buffer current for every SAX event. Subclasses override
 * doCharacters to pick values out by their full path.
 */
package com.garridex.webrequest.responsereader.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that tracks where it is in the document. Subclasses read the text of the element
 * that just closed from characters in doCharacters(path), path being the local names from the
 * root joined with "/", as in "/Response/Items/Item". doCharacters runs before doEndElement.
 */
public abstract class BaseResponseHandler extends DefaultHandler {

    /**
     * The buffer is cleared when each element opens and again after it closes. For
     * <A>x<B>y</B>z</A> the handler sees "y" at </B> and only "z" at </A>, because "x" was cleared
     * when B opened.
     */
    protected StringBuilder characters = new StringBuilder();

    private final StringBuilder path = new StringBuilder();

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        characters.setLength(0);
        doStartElement(uri, localName, qName, atts);
    }

    @Override
    public final void endElement(String uri, String localName, String qName) throws SAXException {
        // The path still ends with the closing element's name at this point, because doEndElement
        // pops it only afterwards.
        doCharacters(path.toString());
        doEndElement(uri, localName, qName);
        characters.setLength(0);
    }

    @Override
    public final void characters(char[] ch, int start, int length) {
        characters.append(ch, start, length);
    }

    protected void doStartElement(String namespaceURI, String localName, String name, Attributes atts) throws SAXException {
        // A subclass that overrides this method or doEndElement must call super, or the path
        // drifts and no path comparison matches again.
        path.append('/').append(localName);
    }

    protected void doEndElement(String namespaceURI, String localName, String name) throws SAXException {
        // lastIndexOf("/") cuts off the last segment, so "/A/B" becomes "/A" and "/A" becomes
        // empty.
        path.setLength(path.lastIndexOf("/"));
    }

    protected void doCharacters(String path) {
    }
}
