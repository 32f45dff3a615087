/*
 * Builds the XML bodies of the app's service requests as plain strings. A single instance is
 * created lazily and shared through getInstance. Each public builder opens a root element, inserts
 * a security header carrying the user id and the current UTC time, then appends elements specific
 * to that request. The two push builders first turn a list of discovery or tapestry events into
 * XML. Each event gets a sequence number one past the previous one, that number is written back
 * into the event, and the event's numeric type picks a fragment builder. Free text goes through
 * toCDATATag so any markup inside it is taken as text.
 */
package com.garridex.requests;

import android.text.TextUtils;
import android.util.Log;

import com.garridex.content.DiscoveryEvent;
import com.garridex.content.TapestryEvent;
import com.garridex.content.User;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class RequestBuilder {
	
	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	private static RequestBuilder instance;
	/**
	 * Used only for discovery event timestamps. 'Z' is a literal letter, so the constructor sets
	 * the zone to UTC. "SSS" prints milliseconds with three digits: 5 ms gives "005".
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	
	/**
	 * Private, so objects come only from getInstance.
	 */
	private RequestBuilder() {
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static RequestBuilder getInstance() {
		if (instance==null) {
			instance = new RequestBuilder();
		}
		return instance;
	}
	
	/**
	 * Unlike the other bodies, this one starts with an XML declaration. It also passes false, so
	 * the security header declares no namespace of its own and falls into the root element's
	 * default namespace.
	 */
	public String buildAuthenticationRequestBody(User user) {
		
		StringBuilder buf = new StringBuilder();
		buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
		.append("<AuthenticateUserRequest xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"")
		.append(" xmlns=\"http://kobobooks.com\">")
		.append(buildSecurityHeader(user, false))
		.append("</AuthenticateUserRequest>");
		
		return buf.toString();
		
	}
	
	/**
	 * Like every request except authentication, this uses the one-argument buildSecurityHeader, so
	 * the header declares its own default namespace.
	 */
	public String buildGetSettings(User user) {
		StringBuilder buf = new StringBuilder();
		buf.append("<DiscoveryGetSettingsRequest xmlns=\"http://kobobooks.com\">")
		.append(buildSecurityHeader(user) )
		.append("<UserKey>").append(user.getUserKey()).append("</UserKey>")
		.append("</DiscoveryGetSettingsRequest>");
		
		return buf.toString();
	}

	/**
	 * Carries only the security header, with no user key or other parameters.
	 */
	public String buildGetPartners(User user) {
		StringBuilder buf = new StringBuilder();
		buf.append("<DiscoveryPartnersServiceRequest xmlns=\"http://kobobooks.com\">")
		.append(buildSecurityHeader(user) )
		.append("</DiscoveryPartnersServiceRequest>");
		
		return buf.toString();
	}

	// builds the request body that pushes discovery events to the server
	public String buildDiscoveryPushEventsRequest(User user, List<DiscoveryEvent> events, int eventSequenceId) {
		
		StringBuilder buf = new StringBuilder();
		// This call also sets each event's sequence id, so once it returns the list holds the ids
		// that are being sent.
		String discoveryEvents = buildDiscoveryEvents(events, eventSequenceId);

		buf.append("<DiscoveryPushEventsRequest xmlns=\"http://kobobooks.com\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">")
		.append(buildSecurityHeader(user) )
		.append("<Events>").append(discoveryEvents).append("</Events>")
		.append("<UserKey>").append(user.getUserKey()).append("</UserKey>")
		.append("</DiscoveryPushEventsRequest>");
		
		return buf.toString();
	}
	
    public String buildDiscoveryGetLastEventRequest(User user) {
		
		StringBuilder buf = new StringBuilder();
		
		buf.append("<DiscoveryGetLastEventRequest xmlns=\"http://kobobooks.com\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">")
		.append(buildSecurityHeader(user) )
		.append("<UserKey>").append(user.getUserKey()).append("</UserKey>")
		.append("</DiscoveryGetLastEventRequest>");
		
		return buf.toString();
	}
    
    /**
     * Example: batchSize 20, fromPage 0 and tapestryID "t1" produce
     * <BatchSize>20</BatchSize><FromPage>0</FromPage><TapestryId>t1</TapestryId>, followed by the
     * user key.
     */
    public String buildDiscoveryBeginEnumerationServiceRequestBody(User user, int batchSize, int fromPage, String tapestryID) {
    	
    	StringBuilder buf = new StringBuilder();
    	
    	buf.append("<DiscoveryBeginEnumerationRequest xmlns=\"http://kobobooks.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">")
    	.append(buildSecurityHeader(user))
    	.append("<BatchSize>").append(batchSize).append("</BatchSize>")
    	.append("<FromPage>").append(fromPage).append("</FromPage>")
    	.append("<TapestryId>").append(tapestryID).append("</TapestryId>")
    	.append("<UserKey>").append(user.getUserKey()).append("</UserKey>")
    	.append("</DiscoveryBeginEnumerationRequest>");
    	
    	return buf.toString();
    }
    
    /**
     * The session id is the only parameter after the header; no user key is sent.
     */
    public String buildDiscoveryGetNextItemsRequestBody(User user, String enumerationSessionID) {
    	
    	StringBuilder buf = new StringBuilder();
    	
    	buf.append("<DiscoveryGetNextItemsRequest xmlns=\"http://kobobooks.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">")
    	.append(buildSecurityHeader(user))
    	.append("<EnumerationSessionId>").append(enumerationSessionID).append("</EnumerationSessionId>")
    	.append("</DiscoveryGetNextItemsRequest>");
    	
    	return buf.toString();
    }
    
    /**
     * Has the same shape as the get-next-items body under a different root element.
     */
    public String buildDiscoveryEndEnumerationRequest(User user, String enumerationSessionID) {
    	
    	StringBuilder buf = new StringBuilder();
    	
    	buf.append("<DiscoveryEndEnumerationRequest xmlns=\"http://kobobooks.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">")
    	.append(buildSecurityHeader(user))
    	.append("<EnumerationSessionId>").append(enumerationSessionID).append("</EnumerationSessionId>")
    	.append("</DiscoveryEndEnumerationRequest>");
    	
    	return buf.toString();
    }
    
    public String buildGetColdStartsItemsRequest(User user) {
    	StringBuilder buf = new StringBuilder();
    	 	
    	
    	buf.append("<DiscoveryColdStartRequest xmlns=\"http://kobobooks.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">")
    	.append(buildSecurityHeader(user))
    	.append("<Language>").append(Locale.getDefault().getLanguage()).append("</Language>")
    	.append("<UserKey>").append(user.getUserKey()).append("</UserKey>")
    	.append("</DiscoveryColdStartRequest>");
    	
    	return buf.toString();
    }
	
	public String buildTapestryGetLastEventRequest(User user) {
		
		StringBuilder buf = new StringBuilder();
		
		buf.append("<TapestryGetLastEventRequest xmlns=\"http://kobobooks.com\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">")
		   .append(buildSecurityHeader(user))
		   .append("<UserKey>").append(user.getUserKey()).append("</UserKey>")
		   .append("</TapestryGetLastEventRequest>");
		
		return buf.toString();
	}
	
	public String buildTapestryPushRequest(User user, List<TapestryEvent> events, int eventSequenceId) {
			
		StringBuilder buf = new StringBuilder();
		// As with discovery pushes, this assigns new sequence ids to the events in place before
		// the body is assembled.
		String tapestryEvents = buildTapestryEvents(events, eventSequenceId);
	
		buf.append("<TapestryPushEventsRequest xmlns=\"http://kobobooks.com\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">")
		.append(buildSecurityHeader(user))
		.append("<Events>").append(tapestryEvents).append("</Events>")
		.append("<UserKey>").append(user.getUserKey()).append("</UserKey>")
		.append("</TapestryPushEventsRequest>");
		
		
		return buf.toString();
		
		
	}
	
	/**
	 * Walks the events in list order. The passed id counts as already taken, so the first event
	 * gets one more: with 7 and three events the ids are 8, 9 and 10. Each id is set on its event
	 * before that event's XML is built, because the fragment builders read it back from the event.
	 * Types 1 to 6 each map to one fragment builder.
	 */
	public String buildDiscoveryEvents(List<DiscoveryEvent> events, int eventSequenceId) {
		StringBuilder buf = new StringBuilder();
		String eventXml = null;
		DiscoveryEvent current;
		
		for (int i=0; i<events.size(); i++) {
			eventSequenceId++;
			current = events.get(i);
			current.setEventSequenceId(eventSequenceId);
			switch (current.getEventType()) {
				case 1: // keyed user state changed
					eventXml = buildDiscoveryKeyedUserStateChangedEvent(current);
					break;
				case 2: // buy
					eventXml = buildDiscoveryBuyEvent(current);
					break;
				case 3: // launched
					eventXml = buildDiscoveryLaunchedEvent(current);
					break;
				case 4: // keyed rating
					eventXml = buildDiscoveryKeyedRatingEvent(current);
					break;
				case 5: // show info
					eventXml = buildDiscoveryShowInfoEvent(current);
					break;
				case 6: // panel
					eventXml = buildDiscoveryPanelEvent(current);
					break;
			}
			buf.append(eventXml);
			
		}
		
		return buf.toString();
		
	}
	
	/**
	 * Writes the three elements every discovery event starts with. The timestamp is the event's
	 * own time in milliseconds since the epoch, formatted through the shared UTC format; for
	 * example, 0 becomes 1970-01-01T00:00:00.000Z.
	 */
	private String buildBaseDiscoveryEvent(DiscoveryEvent event) {
		
		StringBuilder buf = new StringBuilder();
		String timestamp = dateFormat.format(new Date(event.getTimestamp()));
		
		buf.append("<EventSequenceId>" + event.getEventSequenceId() + "</EventSequenceId>")
		.append("<Timestamp>" + timestamp + "</Timestamp>")
		.append("<DiscoveryItemId>" + event.getDiscoveryItemId() + "</DiscoveryItemId>");
		
		return buf.toString();
	}
	
	private String buildDiscoveryKeyedUserStateChangedEvent(DiscoveryEvent event) {
		StringBuilder buf = new StringBuilder();
		// Keyed events wrap the key in CDATA so its characters are read as text. The user state is
		// written through its own format method.
		buf.append("<DiscoveryEvent i:type=\"DiscoveryKeyedUserStateChangedEvent\">")
		.append(buildBaseDiscoveryEvent(event))
		.append("<NewDiscoveryUserState>" + event.getUserState().format() + "</NewDiscoveryUserState>")
		.append("<Key>" + toCDATATag(event.getKey()) + "</Key>")
		.append("</DiscoveryEvent>");
		
		return buf.toString();
	}
	
	private String buildDiscoveryPanelEvent(DiscoveryEvent event) {
		StringBuilder buf = new StringBuilder();
		// The panel state is written as its string value, without CDATA.
		buf.append("<DiscoveryEvent i:type=\"DiscoveryPanelEvent\">")
		.append(buildBaseDiscoveryEvent(event))
		.append("<State>" + event.getState() + "</State>")
		.append("</DiscoveryEvent>");
		
		return buf.toString();
	}
	
	private String buildDiscoveryKeyedRatingEvent(DiscoveryEvent event) {
		StringBuilder buf = new StringBuilder();
		// The rating is written as raw text, while the key is wrapped in CDATA, as in the
		// user-state event.
		buf.append("<DiscoveryEvent i:type=\"DiscoveryKeyedRatingEvent\">")
		.append(buildBaseDiscoveryEvent(event))
		.append("<Rating>" + event.getRating() + "</Rating>")
		.append("<Key>" + toCDATATag(event.getKey()) + "</Key>")
		.append("</DiscoveryEvent>");
		
		return buf.toString();
	}
	
	/**
	 * Buy, launched and show-info events carry only the base elements; only the i:type value tells
	 * them apart.
	 */
	private String buildDiscoveryBuyEvent(DiscoveryEvent event) {
		StringBuilder buf = new StringBuilder();
		buf.append("<DiscoveryEvent i:type=\"DiscoveryBuyEvent\">")
		.append(buildBaseDiscoveryEvent(event))
		.append("</DiscoveryEvent>");
		
		return buf.toString();
	}
	
	private String buildDiscoveryLaunchedEvent(DiscoveryEvent event) {
		StringBuilder buf = new StringBuilder();
		buf.append("<DiscoveryEvent i:type=\"DiscoveryLaunchedEvent\">")
		.append(buildBaseDiscoveryEvent(event))
		.append("</DiscoveryEvent>");
		
		return buf.toString();
	}
	
	private String buildDiscoveryShowInfoEvent(DiscoveryEvent event) {
		StringBuilder buf = new StringBuilder();
		buf.append("<DiscoveryEvent i:type=\"DiscoveryShowInfoEvent\">")
		.append(buildBaseDiscoveryEvent(event))
		.append("</DiscoveryEvent>");		
		
		return buf.toString();
	}
	
	/**
	 * Numbers events the same way as buildDiscoveryEvents: ids continue from the passed value and
	 * are written back into each event.
	 */
	public String buildTapestryEvents(List<TapestryEvent> events, int eventSequenceId){
		
		StringBuilder buf = new StringBuilder();
		String eventXml = null;
		TapestryEvent current;
		
		for (int i=0; i<events.size(); i++) {
			
			eventSequenceId++;
			current = events.get(i);
			current.setEventSequenceId(eventSequenceId);
			
			switch (current.getEventType()) {
			case 1: // created
				eventXml = buildTapestryCreatedEvent(current);
				break;
				
			case 2: // deleted
				eventXml = buildTapestryDeletedEvent(current);
				break;
				
			case 3: // moved
				eventXml = buildTapestryMovedEvent(current);
				break;
				
			case 4: // updated
				eventXml = buildTapestryUpdatedEvent(current);
				break;
				
			case 5: // init requested
				// The OS language is stored on the event first because
				// buildTapestryInitRequestEvent reads it from the event, not from the locale.
				current.setOsLanguage(Locale.getDefault().getLanguage());				
				eventXml = buildTapestryInitRequestEvent(current);
				break;
				
			case 6: // launched
				eventXml = buildTapestryLaunchedEvent(current);
				break;
				
			}
			
			buf.append(eventXml);	
		}
		
		return buf.toString();
		
	}
	
	/**
	 * Every tapestry event is stamped with the time the XML is built, not with a time stored on
	 * the event. Created and updated events both embed the full node and differ only in their
	 * i:type value.
	 */
	private String buildTapestryCreatedEvent(TapestryEvent event) {
		StringBuilder buf = new StringBuilder();
		
		buf.append("<TapestryEvent i:type=\"TapestryCreatedEvent\">")
		   .append("<EventSequenceId>" + event.getEventSequenceId() + "</EventSequenceId>")
		   .append("<Timestamp>" + getDateForRequest() + "</Timestamp>")
		   .append(buildTapestryNode(event))
		   .append("</TapestryEvent>");
		
		return buf.toString();
	}
	
	/**
	 * A deleted node is identified by its id alone.
	 */
	private String buildTapestryDeletedEvent(TapestryEvent event) {
		StringBuilder buf = new StringBuilder();
		
		buf.append("<TapestryEvent i:type=\"TapestryDeletedEvent\">")
		   .append("<EventSequenceId>" + event.getEventSequenceId() + "</EventSequenceId>")
		   .append("<Timestamp>" + getDateForRequest() + "</Timestamp>")
		   .append("<TapestryId>" + event.getId() + "</TapestryId>")
		   .append("</TapestryEvent>");
		
		return buf.toString();
	}
	
	/**
	 * A move names the new parent id first, then the id of the node that moved.
	 */
	private String buildTapestryMovedEvent(TapestryEvent event) {
		 StringBuilder buf = new StringBuilder();
		 
		 buf.append("<TapestryEvent i:type=\"TapestryMovedEvent\">")
		 	.append("<EventSequenceId>" + event.getEventSequenceId() + "</EventSequenceId>")
		 	.append("<Timestamp>" + getDateForRequest() + "</Timestamp>")
		 	.append("<ToParentTapestryNodeId>" + event.getParentId() + "</ToParentTapestryNodeId>")
		 	.append("<TapestryId>" + event.getId() + "</TapestryId>")
		 	.append("</TapestryEvent>");
		 
		 return buf.toString();
	}
	
	private String buildTapestryUpdatedEvent(TapestryEvent event) {
		 StringBuilder buf = new StringBuilder();
		 
		 buf.append("<TapestryEvent i:type=\"TapestryUpdatedEvent\">")
		 	.append("<EventSequenceId>" + event.getEventSequenceId() + "</EventSequenceId>")
		 	.append("<Timestamp>" + getDateForRequest() + "</Timestamp>")
		 	.append(buildTapestryNode(event))
		 	.append("</TapestryEvent>");
		 
		 return buf.toString();
	}
	
	/**
	 * The launch event refers to the node by id under TapestryNodeId rather than TapestryId.
	 */
	private String buildTapestryLaunchedEvent(TapestryEvent event) {
		 StringBuilder buf = new StringBuilder();
		 
		 buf.append("<TapestryEvent i:type=\"TapestryLaunched\">")
		 	.append("<EventSequenceId>" + event.getEventSequenceId() + "</EventSequenceId>")
		 	.append("<Timestamp>" + getDateForRequest() + "</Timestamp>")
		 	.append("<TapestryNodeId>" + event.getId() + "</TapestryNodeId>")
		 	.append("</TapestryEvent>");
		 
		return buf.toString();
	}
	
	/**
	 * The body carries the language that the switch in buildTapestryEvents stored on the event
	 * just before this call.
	 */
	private String buildTapestryInitRequestEvent(TapestryEvent event) {
		 StringBuilder buf = new StringBuilder();
		 
		 buf.append("<TapestryEvent i:type=\"TapestryInitRequestedEvent\">")
		 	.append("<EventSequenceId>" + event.getEventSequenceId() + "</EventSequenceId>")
		 	.append("<Timestamp>" + getDateForRequest() + "</Timestamp>")
		 	.append("<OsLanguage>" + event.getOsLanguage() + "</OsLanguage>")
		 	.append("</TapestryEvent>");
		 
		 return buf.toString();
	}
	
	/**
	 * Picks the node element from the tapestry type: 1 tapestry, 2 album, 3 application, 4 book, 5
	 * simple text, 6 book text, 7 oEmbed, 8 song, 9 video, 10 widget, 11 website. Any other value
	 * returns an empty string, so the event carries no node element.
	 */
	private String buildTapestryNode(TapestryEvent event) {
		
		StringBuilder buf = new StringBuilder();
		
		switch (event.getTapestryType()) {
		
			case 2: // album
				buf.append(buildTapestryAlbumItem(event));
				break;
				
			case 3: // application
				buf.append(buildTapestryApplicationItem(event));
				break;
				
			case 4: // book
				buf.append(buildTapestryBookItem(event));
				break;
				
			case 6: // book text
				buf.append(buildTapestryBookTextItem(event));
				break;
				
			case 7: // oEmbed
				buf.append(buildTapestryOEmbedItem(event));
				break;
				
			case 5: // simple text
				buf.append(buildTapestrySimpleTextItem(event));
				break;
				
			case 8: // song
				buf.append(buildTapestrySongItem(event));
				break;
				
			case 1: // tapestry
				buf.append(buildTapestry(event));
				break;
				
			case 9: // video
				buf.append(buildTapestryVideoItem(event));
				break;
				
			case 11: // website
				buf.append(buildTapestryWebsiteItem(event));
				break;
				
			case 10: // widget
				buf.append(buildTapestryWidgetItem(event));
				break;
			
		}
		
		return buf.toString();
		
	}
	
	/**
	 * A plain tapestry node gets only the common fields, so it never carries an
	 * OriginatedDiscoveryItemId.
	 */
	private String buildTapestry(TapestryEvent event) {
		StringBuilder buf = new StringBuilder();
		
		buf.append("<TapestryNode i:type=\"Tapestry\">")
		   .append(buildCommonFields(event))
		   .append("</TapestryNode>");
		
		return buf.toString();
	}
	
	/**
	 * Album and song nodes share buildAlbumFields; a song also adds its album name after those
	 * fields.
	 */
	private String buildTapestryAlbumItem(TapestryEvent event) { 
		StringBuilder buf = new StringBuilder();
		
		buf.append("<TapestryNode i:type=\"TapestryAlbumItem\">")
		   .append(buildCommonTapestryItemFields(event))
		   .append(buildAlbumFields(event))
		   .append("</TapestryNode>");
		
		return buf.toString();
	}
	
	private String buildTapestryApplicationItem(TapestryEvent event) {
		StringBuilder buf = new StringBuilder();
		
		buf.append("<TapestryNode i:type=\"TapestryAppItem\">")
		   .append(buildCommonTapestryItemFields(event))
		   .append("</TapestryNode>");
		
		return buf.toString();
	}
	
	/**
	 * The volume id is written as raw text, without CDATA.
	 */
	private String buildTapestryBookItem(TapestryEvent event) {
		StringBuilder buf = new StringBuilder();
		
		buf.append("<TapestryNode i:type=\"TapestryBookItem\">")
		   .append(buildCommonTapestryItemFields(event))
		   .append("<VolumeId>" + event.getVolumeId() + "</VolumeId>")
		   .append("</TapestryNode>");
		
		return buf.toString();
	}
	
	private String buildTapestrySimpleTextItem(TapestryEvent event) {
		StringBuilder buf = new StringBuilder();
		
		buf.append("<TapestryNode i:type=\"TapestrySimpleText\">")
		   .append(buildCommonTapestryItemFields(event))
		   .append("<Text>" + toCDATATag(event.getText()) + "</Text>")
		   .append("</TapestryNode>");
		
		return buf.toString();
	}
	
	/**
	 * After Text, the location fields follow in alphabetical order: chapter path, then end offset
	 * and path, then start offset and path. Paths go in CDATA and offsets are written as plain
	 * numbers.
	 */
	private String buildTapestryBookTextItem(TapestryEvent event) {
		StringBuilder buf = new StringBuilder();
		
		buf.append("<TapestryNode i:type=\"TapestryBookText\">")
		   .append(buildCommonTapestryItemFields(event))
		   .append("<Text>" + toCDATATag(event.getText()) + "</Text>")
		   .append("<ChapterPath>" + toCDATATag(event.getChapterPath()) + "</ChapterPath>")
		   .append("<EndOffset>" + event.getEndOffset() + "</EndOffset>")
		   .append("<EndPath>" + toCDATATag(event.getEndPath()) + "</EndPath>")
		   .append("<StartOffset>" + event.getStartOffset() + "</StartOffset>")
		   .append("<StartPath>" + toCDATATag(event.getStartPath()) + "</StartPath>")
		   .append("</TapestryNode>");
		
		return buf.toString();
	}
	
	/**
	 * Every oEmbed field is always written, with Type as raw text and the rest in CDATA; only HTML
	 * is left out when it is null or empty.
	 */
	private String buildTapestryOEmbedItem(TapestryEvent event) {
		StringBuilder buf = new StringBuilder();
		
		buf.append("<TapestryNode i:type=\"TapestryOEmbed\">")
		   .append(buildCommonTapestryItemFields(event))
		   .append("<Author>" + toCDATATag(event.getAuthor()) + "</Author>")
		   .append("<AuthorURL>" + toCDATATag(event.getAuthorUrl()) + "</AuthorURL>")
		   .append("<Provider>" + toCDATATag(event.getProvider()) + "</Provider>")
		   .append("<ProviderURL>" + toCDATATag(event.getProviderUrl()) + "</ProviderURL>")
		   .append("<ThumbnailURL>" + toCDATATag(event.getThumbnailUrl()) + "</ThumbnailURL>")
		   .append("<Type>" + event.getType() + "</Type>")
		   .append("<URL>" + toCDATATag(event.getUrl()) + "</URL>");
		
		if (!TextUtils.isEmpty(event.getHtml())) {
			buf.append("<HTML>" + toCDATATag(event.getHtml()) + "</HTML>");
		}
		
		buf.append("</TapestryNode>");
		
		return buf.toString();
	}
	
	private String buildTapestrySongItem(TapestryEvent event) {
		StringBuilder buf = new StringBuilder();
		
		buf.append("<TapestryNode i:type=\"TapestrySongItem\">")
		   .append(buildCommonTapestryItemFields(event))
		   .append(buildAlbumFields(event))
		   .append("<AlbumName>" + toCDATATag(event.getAlbumName()) + "</AlbumName>")
		   .append("</TapestryNode>");
		
		return buf.toString();
	}
	
	/**
	 * Video and website nodes have the same layout and differ only in their i:type value.
	 */
	private String buildTapestryVideoItem(TapestryEvent event) {
		StringBuilder buf = new StringBuilder();
		
		buf.append("<TapestryNode i:type=\"TapestryVideoItem\">")
		   .append(buildCommonTapestryItemFields(event))
		   .append("<URL>" + toCDATATag(event.getUrl()) + "</URL>")
		   .append("</TapestryNode>");
		
		return buf.toString();
	}
	
	private String buildTapestryWidgetItem(TapestryEvent event) {
		StringBuilder buf = new StringBuilder();
		
		buf.append("<TapestryNode i:type=\"TapestryWidgetItem\">")
		   .append(buildCommonTapestryItemFields(event))
		   .append("</TapestryNode>");
		
		return buf.toString();
	}
	
	private String buildTapestryWebsiteItem(TapestryEvent event) {
		StringBuilder buf = new StringBuilder();
		
		buf.append("<TapestryNode i:type=\"TapestryWebItem\">")
		   .append(buildCommonTapestryItemFields(event))
		   .append("<URL>" + toCDATATag(event.getUrl()) + "</URL>")
		   .append("</TapestryNode>");
		
		return buf.toString();
	}
	
	/**
	 * Writes the fields every node shares, in alphabetical element order, with Height, Width, X
	 * and Y nested in a Position element. Title is left out when it is null or empty, as
	 * TextUtils.isEmpty checks both.
	 */
	private String buildCommonFields(TapestryEvent event){
		
		StringBuilder buf = new StringBuilder();
		
		buf.append("<CreatedDate>" + event.getCreatedDate() + "</CreatedDate>")
		   .append("<Description>" + toCDATATag(event.getDescription()) + "</Description>")
		   .append("<Id>" + event.getId() + "</Id>")
		   .append("<ModifiedDate>" + event.getModifiedDate() + "</ModifiedDate>")
		   .append("<ParentId>" + event.getParentId() + "</ParentId>")
		   .append("<Partner>" + toCDATATag(event.getPartner()) + "</Partner>")
		   .append("<Position i:type=\"TapestryNodePosition\">")
		   .append("<Height>" + event.getHeight() + "</Height>")
		   .append("<Width>" + event.getWidth() + "</Width>")
		   .append("<X>" + event.getX() + "</X>")
		   .append("<Y>" + event.getY() + "</Y>")
		   .append("</Position>");
		   
		if (!TextUtils.isEmpty(event.getTitle())) {
			   buf.append("<Title>" + toCDATATag(event.getTitle()) + "</Title>");
		}
		
		return buf.toString();
	}
	
	/**
	 * Item nodes add the originating discovery item id after the common fields, but only when it
	 * is non-null and non-empty. That id is written without CDATA.
	 */
	private String buildCommonTapestryItemFields(TapestryEvent event) {
		
		StringBuilder buf = new StringBuilder();
		
		buf.append(buildCommonFields(event));
		
		if (!TextUtils.isEmpty(event.getOriginatedDiscoveryItemId())) {
			buf.append("<OriginatedDiscoveryItemId>" + event.getOriginatedDiscoveryItemId() + "</OriginatedDiscoveryItemId>" );
		}
		
		return buf.toString();
	}
	
	/**
	 * Artist and URL go in CDATA, while the release year is written as raw text.
	 */
	private String buildAlbumFields(TapestryEvent event) {
		
		StringBuilder buf = new StringBuilder();
		
		buf.append("<Artist>" + toCDATATag(event.getArtist()) + "</Artist>")
		   .append("<ReleasedYear>" + event.getReleasedYear() + "</ReleasedYear>")
		   .append("<URL>" + toCDATATag(event.getUrl()) + "</URL>");
		
		return buf.toString();
	}
	
	/**
	 * With includeNamespace true, the header declares its own default namespace. The Date is read
	 * from the clock on each call, so it can differ by a few milliseconds from tapestry timestamps
	 * built for the same body.
	 */
	private String buildSecurityHeader(User user, boolean includeNamespace){
		
		StringBuilder builder = new StringBuilder();
		builder.append("<SecurityHeader");
		
		if(includeNamespace){
			builder.append(" xmlns=\"http://schemas.datacontract.org/2004/07/Kobo.Social.Model.ServiceMessages.Generated\"");
		}
		
		builder.append("><UserId>")
		.append(user.getUserID())
		.append("</UserId><Date>")
		.append(getDateForRequest())
		.append("</Date></SecurityHeader>");
				
		return builder.toString();
	}
	
	// wraps the text in a CDATA section; text containing "]]>" is URL-encoded first
	private String toCDATATag(String s) {
		String result;
		// A null input returns null rather than an empty CDATA section.
		if (s == null) {
			result = null;
		} else {
			// A "]]>" inside the text would end the section early. URL-encoding turns it into
			// %5D%5D%3E, so "a]]>b" becomes "a%5D%5D%3Eb"; spaces also become "+". Text without
			// that sequence is wrapped unchanged.
			if (s.indexOf("]]>") > -1) {
				try {
					s = URLEncoder.encode(s, "UTF-8");
				} catch (Exception e) {
					Log.e("RequestBuilder", "Error while encoding request", e);
				}
			}
			result = "<![CDATA[" + s + "]]>";
		}
		return result;
	}
	
	/**
	 * The default form, used by every request except authentication.
	 */
	private String buildSecurityHeader(User user) {
		return buildSecurityHeader(user, true);
	}
	
	/**
	 * Builds a new formatter on each call and formats the current instant in UTC, using the same
	 * pattern as the shared field, with three millisecond digits.
	 */
	private String getDateForRequest() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		return sdf.format(new Date());
	}

}
