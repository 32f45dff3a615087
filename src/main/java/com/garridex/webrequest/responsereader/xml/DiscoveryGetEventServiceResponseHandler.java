/*
 * Keeps the text of the event sequence id element found at its full path, and leaves it as a
 * string.
 */
package com.garridex.webrequest.responsereader.xml;

/**
 * Reads the last discovery event sequence id that the server recorded.
 */
public class DiscoveryGetEventServiceResponseHandler extends BaseResponseHandler implements IResponseHandler<String> {

    private static String EVENT_SEQUENCE_ID_PATH = "/DiscoveryGetEventsServiceResponse/Instance/EventSequenceId";

    private String eventSequenceId;

    @Override
    protected void doCharacters(String path) {
        super.doCharacters(path);

        if (EVENT_SEQUENCE_ID_PATH.equals(path)) {
            eventSequenceId = characters.toString();
        }
    }

    @Override
    public String getResult() {
        // Null when the element is missing; the caller has to convert the text to a number itself.
        return eventSequenceId;
    }
}
