/*
 * Captures the text of the recorded event's sequence id when its full path matches, and reports
 * success from whether that element appeared.
 */
package com.garridex.webrequest.responsereader.xml;

/**
 * Reads the last discovery event the server recorded from a push; the push succeeded when there
 * is one.
 */
public class DiscoveryPushEventsServiceResponseHandler extends BaseResponseHandler implements IResponseHandler<String> {

    private static String EVENT_SEQUENCE_ID_PATH = "/DiscoveryPushEventsServiceResponse/LastRecordedEvent/EventSequenceId";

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
        return eventSequenceId;
    }

    public Boolean getSuccess() {
        // Only the element's presence counts, so an empty element gives "" and still reports true.
        return eventSequenceId != null;
    }
}
