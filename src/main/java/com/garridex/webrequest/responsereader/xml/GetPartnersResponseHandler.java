/*
 * Collects the text of each string element under the partners list of a
 * DiscoveryPartnersServiceResponse, in document order and keeping duplicates.
 */
package com.garridex.webrequest.responsereader.xml;

import com.garridex.webrequest.RequestException;

import java.util.ArrayList;

public class GetPartnersResponseHandler extends BaseResponseHandler implements IResponseHandler<String>  {
    
    private static String PARTNER_STRING_PATH = "/DiscoveryPartnersServiceResponse/Partners/string";
    private ArrayList<String> partnerStringList = new ArrayList<String>();
    
    @Override
    protected void doCharacters(String path) {
        super.doCharacters(path);
        
        if (PARTNER_STRING_PATH.equals(path)) {
            partnerStringList.add(characters.toString());
        }
        
    }
    
    public ArrayList<String> getResultList(){
        return partnerStringList;
    }
    
    @Override
    public String getResult() throws RequestException{
        return null;
    }

}
