/*
 * Reads the sequence id of the last recorded event from a push-events response and returns it as
 * the result.
 */
package com.garridex.webrequest.responsereader.xml;

public class TapestryPushEventsServiceResponseHandler  extends BaseResponseHandler implements IResponseHandler<String>
{
    private static String EVENT_SEQUENCE_ID_PATH = "/TapestryPushEventsServiceResponse/LastRecordedEvent/EventSequenceId";
    
    private String eventSequenceId;
    

    @Override
    protected void doCharacters(String path)
    {
        super.doCharacters(path);
        
        if (EVENT_SEQUENCE_ID_PATH.equals(path)) {
            eventSequenceId = characters.toString();
        }
    }


    @Override
    public String getResult()
    {
        return eventSequenceId;
    }

    /**
     * The push succeeded when the server answered with the last event it recorded.
     */
    public boolean getSuccess()
    {
        // Only whether the element was seen is checked, not what the id contains; null means it
        // never appeared.
        return eventSequenceId != null;
    }

}
