/*
 * Lets a parser drive any handler through SAX and then ask it for the value it read.
 */
package com.garridex.webrequest.responsereader.xml;

import com.garridex.webrequest.RequestException;

import org.xml.sax.ContentHandler;

/**
 * A SAX handler for one kind of response, and what it read from it.
 */
public interface IResponseHandler<T> extends ContentHandler {

    T getResult() throws RequestException;
}
