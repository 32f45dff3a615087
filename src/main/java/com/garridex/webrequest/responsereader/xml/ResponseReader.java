/*
 * Parses an XML response stream with a namespace-aware SAX reader and hands every parse event to
 * the given handler, which builds the result itself. Parser setup errors and parse errors both
 * come out as IOException, and the stream is closed on every path.
 */
package com.garridex.webrequest.responsereader.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Runs a response through its handler, namespace-aware, and closes the stream.
 */
public class ResponseReader<T> {

    public void handleResponse(IResponseHandler<? extends T> handler, InputStream in) throws IOException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(in));
        } catch (SAXException | ParserConfigurationException e) {
            // Both parser exception types become one IOException, so callers catch a single type,
            // and the cause keeps the SAX detail.
            throw new IOException("Cannot read the response", e);
        } finally {
            // Runs after success and after failure alike, so the caller must not reuse the stream.
            in.close();
        }
    }
}
