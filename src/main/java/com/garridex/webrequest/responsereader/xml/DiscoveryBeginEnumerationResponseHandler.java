/*
 * Keeps the text of the session id element when its full path matches, and returns it after
 * parsing.
 */
package com.garridex.webrequest.responsereader.xml;

/**
 * Reads the enumeration session id that BeginEnumeration opens.
 */
public class DiscoveryBeginEnumerationResponseHandler extends BaseResponseHandler implements IResponseHandler<String> {

    private static String ENUMERATION_SESSION_ID_PATH = "/DiscoveryBeginEnumerationServiceResponse/EnumerationSessionId";

    private String enumerationSessionId;

    @Override
    protected void doCharacters(String path) {
        super.doCharacters(path);

        // The whole path is compared, so an element of the same name at any other depth is
        // ignored.
        if (ENUMERATION_SESSION_ID_PATH.equals(path)) {
            enumerationSessionId = characters.toString();
        }
    }

    @Override
    public String getResult() {
        // Null when the reply had no such element.
        return enumerationSessionId;
    }
}
