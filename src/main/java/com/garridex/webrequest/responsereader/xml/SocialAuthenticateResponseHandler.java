/*
 * Extracts the authentication token from a social authenticate response by tracking which known
 * element was most recently opened. Starting an element whose local name equals an enum constant's
 * name sets the state, ending any element resets it to None, and doCharacters stores text only for
 * AuthenticationToken and DateSet.
 */
package com.garridex.webrequest.responsereader.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SocialAuthenticateResponseHandler extends BaseResponseHandler implements IResponseHandler<String> {
	
	enum State { None,AuthenticationToken,FacebookUserId, PublishReadingStatsToFacebook,DateSet}
	private String token = null;
	private String dateSet = null;
	private State state = State.None;
	
	@Override
	public String getResult() {		
		// Null when no AuthenticationToken text was seen.
		return token;
	}
	
	@Override
	protected void doStartElement(String namespaceURI, String localName, String name, Attributes atts) throws SAXException {
		super.doStartElement(namespaceURI, localName, name, atts);	
		for(State tag:State.values())
		{
			if(localName.equals(tag.toString()))
			{
				state = tag;
			}
		}
	}
	
	@Override
	protected void doEndElement(String namespaceURI, String localName, String name) throws SAXException {
		super.doEndElement(namespaceURI, localName, name);
		
		state = State.None;		
	}

	@Override
	protected void doCharacters(String path) {			
		switch (state) {
		case AuthenticationToken:
			this.token = characters.toString();
			break;
		case DateSet:
			this.dateSet = characters.toString();
			break;
		default:
			break;
		}
	}

}
