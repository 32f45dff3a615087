/*
 * Feeds hand-written XML through ResponseReader into each response handler and checks the
 * handler's result. The results covered are typed discovery items, settings values, the partner
 * list, the sign-in token, the enumeration and event sequence ids, and push success. No web
 * service runs here. Robolectric supplies the Android classes the handlers use.
 */
package com.garridex.webrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garridex.content.DiscoveryBookItem;
import com.garridex.content.DiscoveryItem;
import com.garridex.content.DiscoverySongItem;
import com.garridex.content.DiscoveryWebSiteItem;
import com.garridex.content.Partner;
import com.garridex.webrequest.responsereader.xml.DiscoveryBeginEnumerationResponseHandler;
import com.garridex.webrequest.responsereader.xml.DiscoveryGetEventServiceResponseHandler;
import com.garridex.webrequest.responsereader.xml.DiscoveryPushEventsServiceResponseHandler;
import com.garridex.webrequest.responsereader.xml.DiscoveryResponseHandler;
import com.garridex.webrequest.responsereader.xml.GetPartnersResponseHandler;
import com.garridex.webrequest.responsereader.xml.GetSettingsResponseHandler;
import com.garridex.webrequest.responsereader.xml.IResponseHandler;
import com.garridex.webrequest.responsereader.xml.ResponseReader;
import com.garridex.webrequest.responsereader.xml.SocialAuthenticateResponseHandler;
import com.garridex.webrequest.responsereader.xml.TapestryGetEventsServiceResponseHandler;
import com.garridex.webrequest.responsereader.xml.TapestryPushEventsServiceResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseHandlersTest {

    /**
     * Generic on the handler type, so callers get the concrete handler back without a cast and can
     * read its result in one expression. The XML goes in as UTF-8 bytes, as a response body would.
     */
    private static <T extends IResponseHandler<?>> T read(T handler, String xml) throws IOException {
        new ResponseReader<>().handleResponse(handler, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return handler;
    }

    @Test
    public void discoveryItemsAreTypedAndInvalidOnesDropped() throws IOException {
        // Five items are sent. These are a valid book, a song with a non-numeric Rank, an unknown
        // i:type, a book with no Id, and an item with no i:type at all.
        DiscoveryResponseHandler handler = read(new DiscoveryResponseHandler(false),
                "<DiscoveryGetNextEnumerationServiceResponse xmlns=\"http://example.org/s\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><Items>"
                + "<DiscoveryItem i:type=\"DiscoveryBookItem\"><Id>b1</Id><Title>Salt</Title><Rank>3</Rank><Author>Ines</Author>"
                + "<OriginatedTapestryIds><guid>n7</guid><guid>n9</guid></OriginatedTapestryIds></DiscoveryItem>"
                + "<DiscoveryItem i:type=\"DiscoverySongItem\"><Id>s1</Id><Rank>x</Rank><AlbumName>Rooms</AlbumName></DiscoveryItem>"
                + "<DiscoveryItem i:type=\"SomethingNew\"><Id>w1</Id><Source>blog</Source></DiscoveryItem>"
                + "<DiscoveryItem i:type=\"DiscoveryBookItem\"><Title>No id</Title></DiscoveryItem>"
                + "<DiscoveryItem><Id>w2</Id></DiscoveryItem>"
                + "</Items></DiscoveryGetNextEnumerationServiceResponse>");
        List<DiscoveryItem> items = handler.getResult();
        // Four remain: the book without an Id is the only item dropped. The unknown type and the
        // untyped item both come back as DiscoveryWebSiteItem.
        assertEquals(4, items.size());
        DiscoveryBookItem book = (DiscoveryBookItem) items.get(0);
        // A book item gets discovery type 3, and its order is taken from Rank, which here is also
        // 3.
        assertEquals(3, book.getDiscoveryType());
        assertEquals(3, book.getOrder());
        assertEquals("Ines", book.getAuthor());
        // The guid children are joined with commas in document order.
        assertEquals("n7,n9", book.getOriginatedTapestryIdsAsString());
        DiscoverySongItem song = (DiscoverySongItem) items.get(1);
        // The Rank of "x" gives an order of 0 rather than failing the whole read.
        assertEquals(0, song.getOrder());
        assertEquals("Rooms", song.getAlbumName());
        // An item with no OriginatedTapestryIds gives null here, not an empty string.
        assertNull(song.getOriginatedTapestryIdsAsString());
        assertEquals("blog", ((DiscoveryWebSiteItem) items.get(2)).getSource());
        assertEquals("w2", ((DiscoveryWebSiteItem) items.get(3)).getId());

        // This read differs from the first in both the constructor flag and where the i prefix is
        // declared. With those changes a single valid book yields an empty result.
        assertEquals(0, read(new DiscoveryResponseHandler(true),
                "<DiscoveryGetNextEnumerationServiceResponse><Items><DiscoveryItem i:type=\"DiscoveryBookItem\""
                + " xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><Id>b1</Id></DiscoveryItem></Items>"
                + "</DiscoveryGetNextEnumerationServiceResponse>").getResult().size());
    }

    @Test
    public void settingsPartnersAndTokenAreRead() throws IOException {
        GetSettingsResponseHandler settings = read(new GetSettingsResponseHandler(),
                "<DiscoveryGetSettingsResponse><Settings><DiscoverySettings><PartnerIconsBaseURL>http://icons/</PartnerIconsBaseURL>"
                + "<DiscoveryRefreshInterval>60000</DiscoveryRefreshInterval><DefaultIcons><DiscoveryDefaultIcon>"
                + "<URL>http://icons/web.png</URL></DiscoveryDefaultIcon></DefaultIcons></DiscoverySettings></Settings>"
                + "</DiscoveryGetSettingsResponse>");
        // The settings result is a map keyed by the handler's constants, and its values stay text,
        // so the interval reads back as the string "60000".
        assertEquals("http://icons/", settings.getResult().get(GetSettingsResponseHandler.PARTNER_ICONS_BASE_URL));
        assertEquals("60000", settings.getResult().get(GetSettingsResponseHandler.DISCOVERY_REFRESH_INTERVAL));
        // Reading the settings also sets the website icon default held statically in Partner, so
        // the read changes state that later code in the same process can see.
        assertEquals("http://icons/web.png", Partner.getWebsiteIconDefaultUrl());

        GetPartnersResponseHandler partners = read(new GetPartnersResponseHandler(),
                "<DiscoveryPartnersServiceResponse><Partners><string>A</string><string>B</string></Partners></DiscoveryPartnersServiceResponse>");
        // Each string element under Partners becomes one entry in the result list.
        assertEquals(2, partners.getResultList().size());

        SocialAuthenticateResponseHandler token = read(new SocialAuthenticateResponseHandler(),
                "<AuthenticateUserResponse><AuthenticationToken>tok-1</AuthenticationToken><DateSet>now</DateSet></AuthenticateUserResponse>");
        // The result is the AuthenticationToken text; the extra DateSet element does not change
        // it.
        assertEquals("tok-1", token.getResult());
    }

    @Test
    public void sequenceIdsAndEnumerationIdAreReadFromTheirPaths() throws IOException {
        // Each handler reads its value from its own element path, shown by the ids differing
        // across responses that share the same inner shape.
        assertEquals("e-1", read(new DiscoveryBeginEnumerationResponseHandler(),
                "<DiscoveryBeginEnumerationServiceResponse><EnumerationSessionId>e-1</EnumerationSessionId></DiscoveryBeginEnumerationServiceResponse>").getResult());
        assertEquals("4", read(new DiscoveryGetEventServiceResponseHandler(),
                "<DiscoveryGetEventsServiceResponse><Instance><EventSequenceId>4</EventSequenceId></Instance></DiscoveryGetEventsServiceResponse>").getResult());
        assertEquals("5", read(new TapestryGetEventsServiceResponseHandler(),
                "<TapestryGetEventsServiceResponse><Instance><EventSequenceId>5</EventSequenceId></Instance></TapestryGetEventsServiceResponse>").getResult());
        // Success needs EventSequenceId nested under LastRecordedEvent. The last read puts the
        // same element directly under the root and must come out false.
        assertTrue(read(new DiscoveryPushEventsServiceResponseHandler(),
                "<DiscoveryPushEventsServiceResponse><LastRecordedEvent><EventSequenceId>6</EventSequenceId></LastRecordedEvent></DiscoveryPushEventsServiceResponse>").getSuccess());
        assertTrue(read(new TapestryPushEventsServiceResponseHandler(),
                "<TapestryPushEventsServiceResponse><LastRecordedEvent><EventSequenceId>7</EventSequenceId></LastRecordedEvent></TapestryPushEventsServiceResponse>").getSuccess());
        assertFalse(read(new TapestryPushEventsServiceResponseHandler(),
                "<TapestryPushEventsServiceResponse><EventSequenceId>7</EventSequenceId></TapestryPushEventsServiceResponse>").getSuccess());
    }
}
