/*
 * Builds a list of discovery items from either the next-enumeration or the cold-start XML
 * response, with the constructor flag choosing the root that every matched path starts from.
 * doStartElement opens a new item at each DiscoveryItem element, picking a subclass from its
 * i:type attribute and keeping a typed reference beside curItem. doCharacters matches the full
 * element path to copy text into the open item or its typed reference. doEndElement keeps the item
 * if it reports itself valid, then clears all current references, and getResult returns the list
 * built over the whole parse.
 */
package com.garridex.webrequest.responsereader.xml;

import android.util.Log;

import com.garridex.content.DiscoveryAlbumItem;
import com.garridex.content.DiscoveryBookItem;
import com.garridex.content.DiscoveryImageItem;
import com.garridex.content.DiscoveryItem;
import com.garridex.content.DiscoveryLocationItem;
import com.garridex.content.DiscoverySongItem;
import com.garridex.content.DiscoveryTweetItem;
import com.garridex.content.DiscoveryVideoItem;
import com.garridex.content.DiscoveryWebSiteItem;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 
 * This handler will parse the DiscoveryGetNextEnumerationServiceResponse
 * or the DiscoveryColdStartResponse
 *
 */
public class DiscoveryResponseHandler extends BaseResponseHandler implements IResponseHandler<List<DiscoveryItem>>  {
	
	/**
	 * Items in document order; only those whose isValid returned true at their closing tag are
	 * added.
	 */
	List<DiscoveryItem> items = new ArrayList<DiscoveryItem>(); 
	private static String  DISCOVERY_ITEM_TAG = "DiscoveryItem";	
	/**
	 * While an item is open, the typed reference for its type points at the same object as
	 * curItem, and the others are null because the previous item's end cleared them.
	 */
	DiscoveryAlbumItem curAlbumItem;
	DiscoveryBookItem curBookItem;
	DiscoveryImageItem curImageItem;
	DiscoveryItem curItem;
	DiscoveryLocationItem curLocationItem;
	DiscoverySongItem curSongItem;
	DiscoveryTweetItem curTweetItem;
	DiscoveryVideoItem curVideoItem;
	DiscoveryWebSiteItem curWebSiteItem;
		
	/**
	 * Guid values for the open item; a fresh list is made at each DiscoveryItem start, so items
	 * never share one.
	 */
	List<String> originatedTapestryIds;
	
	/**
	 * Full path of an item element from the response root; every field path extends it, and
	 * doCharacters matches them with equals, so a difference in any segment drops that field
	 * without error.
	 */
	private String discoveryItemPath;
	private String createdDatePath;
	private String descriptionPath;
	private String idPath;
	private String originatedTapestriesIdPath;
	private String guidPath;
	private String partnerPath;
	private String tapestryParentIdPath;
	private String titlePath;
	private String urlPath;
	private String thumbnailUrlPath;
	private String authorPath;
	private String pricePath;	
	private String currencyCodePath;
	private String ratingPath;
	private String ratingCountPath;
	private String volumeIdPath;
	private String artistPath;
	private String releasedYearPath;
	private String albumNamePath;
	private String sourcePath;
	private String albumIdPath;
	private String artistIdPath;
	private String trackIdPath;
	private String rankPath;
	
	public DiscoveryResponseHandler(boolean isColdStartResponse){ 
		
		super();
				
		// Example: with false, the title path becomes
		// /DiscoveryGetNextEnumerationServiceResponse/Items/DiscoveryItem/Title; with true the
		// first segment is DiscoveryColdStartResponse instead.
		if(!isColdStartResponse){
			discoveryItemPath = "/DiscoveryGetNextEnumerationServiceResponse/Items/" + DISCOVERY_ITEM_TAG;
		}
		else{
			discoveryItemPath = "/DiscoveryColdStartResponse/Items/" + DISCOVERY_ITEM_TAG;
		}	
		
		createdDatePath = discoveryItemPath + "/CreatedDate";
		descriptionPath = discoveryItemPath + "/Description";
		idPath = discoveryItemPath + "/Id";
		originatedTapestriesIdPath = discoveryItemPath + "/OriginatedTapestryIds";
		guidPath = originatedTapestriesIdPath + "/guid";
		partnerPath = discoveryItemPath + "/Partner";
		tapestryParentIdPath = discoveryItemPath + "/TapestryParentId";
		titlePath = discoveryItemPath + "/Title";
		urlPath = discoveryItemPath + "/URL";
		thumbnailUrlPath = discoveryItemPath + "/ThumbnailURL";
		authorPath = discoveryItemPath + "/Author";
		pricePath = discoveryItemPath + "/Price";	
		currencyCodePath = discoveryItemPath + "/CurrencyCode";
		ratingPath = discoveryItemPath + "/Rating";
		ratingCountPath = discoveryItemPath + "/RatingCount";
		volumeIdPath = discoveryItemPath + "/VolumeId";	
		artistPath = discoveryItemPath + "/Artist";
		releasedYearPath = discoveryItemPath + "/ReleasedYear";
		albumNamePath = discoveryItemPath + "/AlbumName";
		sourcePath = discoveryItemPath + "/Source";
		albumIdPath = discoveryItemPath + "/AlbumId";
		artistIdPath = discoveryItemPath + "/ArtistId";
		trackIdPath = discoveryItemPath + "/TrackId";
		rankPath = discoveryItemPath + "/Rank";
		
	}

	@Override
	protected void doStartElement(String namespaceURI, String localName, String name, Attributes atts) throws SAXException {
		super.doStartElement(namespaceURI, localName, name, atts);		
				
		// Only the local name is checked here, so an item opens at any DiscoveryItem element
		// whatever its parent, while field matching below still needs the full path.
		if (DISCOVERY_ITEM_TAG.equals(localName)) {	
		
			// The i:type attribute picks the subclass. Any value not listed here, including an
			// unknown or missing one, becomes a website item.
			if("DiscoveryAlbumItem".equals(atts.getValue("i:type")))
			{
				curAlbumItem = new DiscoveryAlbumItem();
				curItem = curAlbumItem;
			}
			else if("DiscoveryImageItem".equals(atts.getValue("i:type")))
			{
				curImageItem = new DiscoveryImageItem();
				curItem = curImageItem;
			}
			else if("DiscoveryBookItem".equals(atts.getValue("i:type")))
			{
				curBookItem = new DiscoveryBookItem();
				curItem = curBookItem;
			}
			else if("DiscoveryItemLocation".equals(atts.getValue("i:type")))
			{
				curLocationItem = new DiscoveryLocationItem();
				curItem = curLocationItem;
			}
			else if("DiscoveryVideoItem".equals(atts.getValue("i:type")))
			{
				curVideoItem = new DiscoveryVideoItem();
				curItem = curVideoItem;
			}
			else if("DiscoverySongItem".equals(atts.getValue("i:type")))
			{
				curSongItem = new DiscoverySongItem();
				curItem = curSongItem;
			}
			else if("DiscoveryTweetItem".equals(atts.getValue("i:type")))
			{
				curTweetItem = new DiscoveryTweetItem();
				curItem = curTweetItem;
			}
			else
			{
				curWebSiteItem = new DiscoveryWebSiteItem();
				curItem = curWebSiteItem;
			}
			
	
			originatedTapestryIds = new ArrayList<String>();
			
		} 
	}

	@Override
	protected void doEndElement(String namespaceURI, String localName, String name) throws SAXException {
				
		// An item for which isValid returns false is discarded here and never reaches getResult.
		if (DISCOVERY_ITEM_TAG.equals(localName)) {
			
			if (curItem != null && curItem.isValid())
			{
				items.add(curItem);
			}
			
			// Every typed reference is cleared because doCharacters routes subtype fields by
			// testing them for null, and a stale one would receive the next item's values.
			curItem = null;
			curImageItem = null;
			curVideoItem = null;
			curAlbumItem = null;
			curSongItem = null;
			curWebSiteItem = null;
			curBookItem = null;
			curLocationItem = null;
			curTweetItem = null;
		}		
		
		super.doEndElement(namespaceURI, localName, name);
	}

	@Override
	protected void doCharacters(String path) {
	
		super.doCharacters(path);
			
		// An exception from any setter is logged, and only that element's value is lost; later
		// elements are still parsed.
		try {
			
			if (curItem != null)
			{
				if (createdDatePath.equals(path)) {					
					curItem.setCreateDate(characters.toString());					
				} else if (descriptionPath.equals(path)) {
					curItem.setDescription(characters.toString());
				} else if (idPath.equals(path)) {
					curItem.setId(characters.toString());
				} else if (originatedTapestriesIdPath.equals(path)) {
					// Passes the same list that the guid branch below appends to for the open
					// item.
					curItem.setOriginatedTapestryIds(this.originatedTapestryIds);
				} else if (guidPath.equals(path)) {
					originatedTapestryIds.add(characters.toString());
				}  else if (partnerPath.equals(path)) {
					curItem.setPartner(characters.toString());
				}  else if (tapestryParentIdPath.equals(path)) {
					curItem.setTapestryParentId(characters.toString());
				}  else if (titlePath.equals(path)) {
					curItem.setTitle(characters.toString());
				}  else if (urlPath.equals(path)) {
					curItem.setUrl(characters.toString());
				}  else if (thumbnailUrlPath.equals(path)) {
					curItem.setThumbnailUrl(characters.toString());
				}else if (rankPath.equals(path)) {
					try
					{
						curItem.setOrder(Integer.parseInt(characters.toString()));
					}catch(NumberFormatException e)
					{
						curItem.setOrder(0);
					}
				}
				/*Book and Tweet Item Parsing*/
				else if (authorPath.equals(path)) {
					// Author is shared by books and tweets; for any other item type the text is
					// ignored.
					if (curBookItem != null)
					{
						curBookItem.setAuthor(characters.toString());
					}
					else if (curTweetItem != null)
					{
						curTweetItem.setAuthor(characters.toString());
					}
				}
				/*Book Item Parsing*/
				else if (pricePath.equals(path)) {
					// These book fields call curBookItem directly, so for a non-book item the null
					// reference throws and the catch below logs it.
					curBookItem.setPrice(characters.toString());
				}else if (currencyCodePath.equals(path)) {
					curBookItem.setCurrencyCode(characters.toString());
				}else if (ratingPath.equals(path)) {
					curBookItem.setRating(characters.toString());
				}else if (ratingCountPath.equals(path)) {
					curBookItem.setRatingCount(characters.toString());
				}  else if (volumeIdPath.equals(path))
				{
					curBookItem.setVolumeId(characters.toString());
				}
				/*Album and Song Item Parsing*/
				else if (artistPath.equals(path)) {
					// Albums and songs share these four fields; each branch writes to whichever of
					// the two is open and ignores other types.
					if(curAlbumItem != null)
					{
						curAlbumItem.setArtist(characters.toString());
					}
					else if(curSongItem != null)
					{
						curSongItem.setArtist(characters.toString());
					}
				}
				else if (releasedYearPath.equals(path)) {
					if(curAlbumItem != null)
					{
						curAlbumItem.setReleasedYear(characters.toString());
					}
					else if(curSongItem != null)
					{
						curSongItem.setReleasedYear(characters.toString());
					}
				} else if (artistIdPath.equals(path)) {
					if(curAlbumItem != null)
					{
						curAlbumItem.setArtistId(characters.toString());
					}
					else if(curSongItem != null)
					{
						curSongItem.setArtistId(characters.toString());
					}
				} else if (albumIdPath.equals(path))
				{
					if(curAlbumItem != null)
					{
						curAlbumItem.setAlbumId(characters.toString());
					}
					else if(curSongItem != null)
					{
						curSongItem.setAlbumId(characters.toString());
					}
				}
				/*Song Item Parsing*/
				else if (albumNamePath.equals(path))
				{
					// AlbumName and TrackId go straight to curSongItem, so for other types the
					// throw is caught and logged like the book fields.
					curSongItem.setAlbumName(characters.toString());
				} else if (trackIdPath.equals(path))
				{
					curSongItem.setTrackId(characters.toString());
				}
				/*
				 * Web Site and Video Item Parsing
				 */
				else if (sourcePath.equals(path)) {
					// Website items, which include every item whose i:type matched none of the
					// listed values, and videos both take Source.
					if(curWebSiteItem != null)
					{
						curWebSiteItem.setSource(characters.toString());
					}
					else if (curVideoItem != null)
					{
						curVideoItem.setSource(characters.toString());
					}
				}
				
			} 

		} catch (Exception ex) {
			Log.e("DiscoveryResponseHandler","Parsing failure",ex);
		}
	}
	
	@Override
	public List<DiscoveryItem> getResult() {
		// Returns the live list, so a call before the parse ends sees only the items completed so
		// far.
		return this.items;
	}

}
