/*
 * Sends signed XML POST requests to a discovery and tapestry web service, and loads demo data from
 * external storage. Each service method builds a body with RequestBuilder and hands it to
 * processRequest. processRequest gets the cached auth token, signs the UTF-8 body with an HMAC
 * keyed by that token, and posts it. The caller's response handler is filled in during the call
 * and read once it returns. One shared instance holds the token, which is fetched on first need
 * and dropped on a 401 so the next call authenticates again. The static demo methods pick their
 * files by device language.
 */
package com.garridex.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.garridex.content.DiscoveryEvent;
import com.garridex.content.DiscoveryItem;
import com.garridex.content.TapestryEvent;
import com.garridex.content.User;
import com.garridex.requests.RequestBuilder;
import com.garridex.util.HMACGenerator;
import com.garridex.util.Utils;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class LiveContentRepository{
    /**
     * The %s in the demo paths below is filled with getLangCode(). For example, a device set to
     * "fr" with a "fr" folder present reads DISCOVERY_DEMO_ROOT_PATH + "/fr/discovery.txt".
     */
    public static final String DISCOVERY_DEMO_ROOT_PATH = Environment.getExternalStorageDirectory().getPath() +"/demo_discovery";
    public static final String DISCOVERY_DEMO_FLAT_FILE_PATH = DISCOVERY_DEMO_ROOT_PATH + "/%s/discovery.txt";
    public static final String PARTNER_DEMO_FLAT_FILE_PATH = DISCOVERY_DEMO_ROOT_PATH + "/%s/partners.txt";
    public static final String IMAGE_CACHE_DEMO_PATH = DISCOVERY_DEMO_ROOT_PATH + "/%s/discovery_images";
    /**
     * Fixed destination that populateDemoImageCache copies demo images into; it has no language
     * part.
     */
    public static final String IMAGE_CACHE_DIR_PATH = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.garridex.discoveryservice/cache/com.garridex.discoveryservice";

    /**
     * Created once by getInstance under the class lock and reused for the life of the process.
     */
    private static LiveContentRepository instance;
    /**
     * Prefix for every DiscoveryService and TapestryService URL built below.
     */
    private String discoveryHost;
    private String authURL;

    private String socialAuthURL = "https://social.bookstore.example:8443/AuthenticationService/v2.0/authenticate/user";
    private String socialCredentialURL = "https://social.bookstore.example/UserService/v2.0/social_credentials/add";
    /**
     * Guarded by the instance monitor: getAuthToken and clearAuthTokens are synchronized, and
     * sendSocialRequest clears it inside a synchronized block on the same object.
     */
    private String authToken;
    private String socialAuthToken;
    /**
     * One client shared by every request this instance sends.
     */
    private DefaultHttpClient client;

    private LiveContentRepository(final SharedPreferences prefs){
        client = HTTPClientFactory.createHttpClient(60000, 60000);
        discoveryHost = prefs.getString("SocialDiscoveryURL", null);
        // The authentication path is appended here once, so a later change to the preference has
        // no effect on an existing instance.
        authURL = prefs.getString("SocialAuthorizationURL", null) + "/AuthenticationService/authenticate/user/1.0";
    }

    /**
     * Preferences are read only on the first call; later calls return the existing instance
     * whatever context they pass. Throws IllegalStateException while "ConfigurationSet" is false
     * or absent, and then leaves no instance behind.
     */
    public static synchronized LiveContentRepository getInstance(Context context){
        if(instance == null) {
            final SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
            final boolean isConfigured = prefs.getBoolean("ConfigurationSet", false);
            if(!isConfigured)
                throw new IllegalStateException("LiveContentRepository has no Configuration");
            instance = new LiveContentRepository(prefs);
        }
        return instance;
    }

    /**
     * Authenticates at most once per cached token. Being synchronized, a second caller waits for
     * the first to finish and then sees its token. If authentication yields null, the field stays
     * null and the next call tries again.
     */
    public synchronized String getAuthToken(User kobouser) {
        if (authToken == null){
            String req = RequestBuilder.getInstance().buildAuthenticationRequestBody(kobouser);
            authToken = performAuthenticateUserRequest(kobouser, req);
        }
        return authToken;
    }

    public String performAuthenticateUserRequest(User kobouser, String req) {
        byte[] bodyInBinary = convertRequestToBytes(req);
        // The authentication body is signed with a null key because no token exists yet. Every
        // later request is signed with the token this call returns.
        String hmac = HMACGenerator.getHMAC(bodyInBinary, null);

        SocialAuthenticateResponseHandler authenticationResponseHandler = new SocialAuthenticateResponseHandler();
        performRequest(authURL, hmac, bodyInBinary, authenticationResponseHandler);

        // performRequest catches and logs all failures, so this method does not throw on network
        // or server errors. It returns whatever the handler holds after the call.
        return authenticationResponseHandler.getResult();
    }

    /**
     * Forces the next getAuthToken to send a fresh authentication request.
     */
    public synchronized void clearAuthTokens() {
        authToken = null;
        socialAuthToken = null;
    }


    private <T> void processRequest(User kobouser, String req, IResponseHandler<T> responseHandler, String requestURL){
        // The token must be fetched before hashing because it is the HMAC key. A 401 on this
        // request clears the token but does not resend this request; only the next call picks up a
        // new token.
        String authenticationToken = getAuthToken(kobouser);
        byte[] bodyInBinary = convertRequestToBytes(req);
        String hmac = HMACGenerator.getHMAC(bodyInBinary, authenticationToken);
        performRequest(requestURL, hmac, bodyInBinary, responseHandler);
    }

    public HashMap<String, String> performGetSettingsRequest(User kobouser) {
        String getSettingsURL = discoveryHost + "/DiscoveryService/GetSettings";
        String req = RequestBuilder.getInstance().buildGetSettings(kobouser);
        GetSettingsResponseHandler getSettingsResponseHandler = new GetSettingsResponseHandler();
        // Like every service method here, the handler is filled during processRequest, so its
        // result is read only after that call returns.
        processRequest(kobouser, req, getSettingsResponseHandler, getSettingsURL);
        return getSettingsResponseHandler.getResult();
    }

    public ArrayList<String> performGetPartnersRequest(User kobouser) {
        String getPartnersURL = discoveryHost + "/DiscoveryService/GetPartners";
        String req = RequestBuilder.getInstance().buildGetPartners(kobouser);
        GetPartnersResponseHandler handler = new GetPartnersResponseHandler();
        processRequest(kobouser, req, handler, getPartnersURL);
        return handler.getResultList();
    }

    public String performDiscoveryGetLastEventRequest(User kobouser) {
        String getLastEventDiscoveryURL = discoveryHost + "/DiscoveryService/GetLastEvent";
        String req = RequestBuilder.getInstance().buildDiscoveryGetLastEventRequest(kobouser);
        DiscoveryGetEventServiceResponseHandler handler = new DiscoveryGetEventServiceResponseHandler();
        processRequest(kobouser, req, handler, getLastEventDiscoveryURL);
        return handler.getResult();
    }

    /**
     * Returns the handler's success value as a boxed Boolean, unlike performTapestryPushRequest,
     * which returns a primitive boolean.
     */
    public Boolean performDiscoveryEventPushRequest(User kobouser, List<DiscoveryEvent> events, int eventSequenceId) {
        String pushDiscoveryEventURL = discoveryHost + "/DiscoveryService/PushEvents";
        String req = RequestBuilder.getInstance().buildDiscoveryPushEventsRequest(kobouser, events, eventSequenceId);
        DiscoveryPushEventsServiceResponseHandler handler = new DiscoveryPushEventsServiceResponseHandler();
        processRequest(kobouser, req, handler, pushDiscoveryEventURL);
        return handler.getSuccess();
    }

    public List<DiscoveryItem> performGetColdStartItemsRequest(User kobouser) {
        String getColdStartURL = discoveryHost + "/DiscoveryService/GetColdStartsItems";
        String req = RequestBuilder.getInstance().buildGetColdStartsItemsRequest(kobouser);
        // The handler is built with true here and in parseDiscoveryDemoFile, but with false in
        // performGetNextDiscoveryRequest.
        DiscoveryResponseHandler handler = new DiscoveryResponseHandler(true);
        processRequest(kobouser, req, handler, getColdStartURL);
        return handler.getResult();
    }

    /**
     * batchSize, page and tapestryID go only into the request body; the URL is fixed.
     */
    public String performBeginDiscoveryRequest(User kobouser, int batchSize, int page, String tapestryID) {
        String beginDiscoveryURL = discoveryHost + "/DiscoveryService/BeginEnumeration";
        String req = RequestBuilder.getInstance().buildDiscoveryBeginEnumerationServiceRequestBody(kobouser, batchSize, page, tapestryID);
        DiscoveryBeginEnumerationResponseHandler handler = new DiscoveryBeginEnumerationResponseHandler();
        processRequest(kobouser, req, handler, beginDiscoveryURL);
        return handler.getResult();
    }

    public List<DiscoveryItem> performGetNextDiscoveryRequest(User kobouser, String enumerationSessionID) {
        String discoveryURL = discoveryHost + "/DiscoveryService/GetNextItems";
        String req = RequestBuilder.getInstance().buildDiscoveryGetNextItemsRequestBody(kobouser, enumerationSessionID);
        DiscoveryResponseHandler handler = new DiscoveryResponseHandler(false);
        processRequest(kobouser, req, handler, discoveryURL);
        return handler.getResult();
    }

    public void performEndDiscoveryRequest(User kobouser, String enumerationSessionID) {
        String endDiscoveryURL = discoveryHost + "/DiscoveryService/EndEnumeration";
        String req = RequestBuilder.getInstance().buildDiscoveryEndEnumerationRequest(kobouser, enumerationSessionID);
        // Reuses the BeginEnumeration handler type. Its result is read and discarded, so the only
        // effect of this method is the server call.
        DiscoveryBeginEnumerationResponseHandler handler = new DiscoveryBeginEnumerationResponseHandler();
        processRequest(kobouser, req, handler, endDiscoveryURL);
        handler.getResult();
    }

    /**
     * A failed call still returns whatever success value the handler holds, because errors are
     * logged rather than thrown.
     */
    public boolean performTapestryPushRequest(User kobouser, List<TapestryEvent> events, int eventSequenceId) {
        String pushTapestryURL = discoveryHost + "/TapestryService/PushEvents";
        String req = RequestBuilder.getInstance().buildTapestryPushRequest(kobouser, events, eventSequenceId);
        TapestryPushEventsServiceResponseHandler handler = new TapestryPushEventsServiceResponseHandler();
        processRequest(kobouser, req, handler, pushTapestryURL);
        return handler.getSuccess();
    }

    public String performTapestryGetLastEventRequest(User kobouser) {
        String getLastEventTapestryURL = discoveryHost + "/TapestryService/GetLastEvent";
        String req = RequestBuilder.getInstance().buildTapestryGetLastEventRequest(kobouser);
        TapestryGetEventsServiceResponseHandler handler = new TapestryGetEventsServiceResponseHandler();
        processRequest(kobouser, req, handler, getLastEventTapestryURL);
        return handler.getResult();
    }

    /**
     * Static, so it needs no configured instance. It parses the language-specific flat file with
     * the same handler as a live cold-start response. Any failure, such as a missing file or bad
     * XML, is logged and yields null rather than an empty list.
     */
    public static List<DiscoveryItem> parseDiscoveryDemoFile(){
        List<DiscoveryItem> result = null;
        try {
            File discoveryFlatFile = new File(String.format(DISCOVERY_DEMO_FLAT_FILE_PATH, getLangCode()));
            InputStream is = new FileInputStream(discoveryFlatFile);

            DiscoveryResponseHandler handler = new DiscoveryResponseHandler(true);
            new ResponseReader<>().handleResponse(handler, is);
            result = handler.getResult();

            is.close();
        }
        catch(Exception ex){
            Log.e("LiveContentRepository", "Discovery Demo Flat File read failed", ex);
        }
        return result;
    }

    /**
     * Same pattern as parseDiscoveryDemoFile, applied to partners.txt with the partners handler;
     * it returns null on any failure.
     */
    public static List<String> parsePartnerDemoFile(){
        List<String> result = null;
        try {
            File discoveryFlatFile = new File(String.format(PARTNER_DEMO_FLAT_FILE_PATH, getLangCode()));
            InputStream is = new FileInputStream(discoveryFlatFile);

            GetPartnersResponseHandler handler = new GetPartnersResponseHandler();
            new ResponseReader<>().handleResponse(handler, is);
            result = handler.getResultList();

            is.close();
        }
        catch(Exception ex){
            Log.e("LiveContentRepository", "Partner Demo Flat File read failed", ex);
        }
        return result;
    }

    /**
     * Copies the language-specific demo image folder into IMAGE_CACHE_DIR_PATH. An IOException is
     * logged and swallowed, so callers get no signal that the copy failed.
     */
    public static void populateDemoImageCache(){
        File demoImageDir = new File(String.format(IMAGE_CACHE_DEMO_PATH, getLangCode()));
        File imageCacheDir = new File(IMAGE_CACHE_DIR_PATH);
        try {
            Utils.copyDirectory(demoImageDir, imageCacheDir);
        }
        catch(IOException ex){
            Log.e("LiveContentRepository", "Failed to populate image cache with demo data", ex);
        }
    }

    public static String getLangCode(){
        // Using the locale language as the name of the directory to locate language
        // specific demo files.  If we don't have a directory specific to the language
        // then defer to the default (en).
        String langCode = Locale.getDefault().getLanguage();

        // Only the existence of the language directory is checked. A directory that exists but
        // lacks discovery.txt still selects that language, and the parse methods then return null.
        File f = new File(DISCOVERY_DEMO_ROOT_PATH + "/" + langCode+"/");

        if (!f.exists()) {
            langCode = "en";
        }

        return langCode;
    }

    /**
     * Every request is UTF-8 encoded so that the bytes hashed are the same bytes sent.
     */
    private byte[] convertRequestToBytes(String req){
        // Convert the given request (XML) to a byte array encoded in UTF-8
        byte[] bodyInBinary;
        try {
            bodyInBinary = req.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch only wraps the
            // checked exception as an unchecked one.
            throw new RuntimeException(e);
        }
        return bodyInBinary;
    }

    <T> void performRequest(String url, String hmac, byte[] body, final IResponseHandler<T> responseHandler) {
        // The default form allows one retry, so a network failure leads to at most two attempts.
        performRequest(url, hmac, body, responseHandler, true);
    }

    <T> void performRequest(String url, String hmac, byte[] body, final IResponseHandler<T> responseHandler, boolean allowRetry) {

        // ClientProtocolException extends IOException, so protocol errors are retried too. The
        // retry passes allowRetry false, which stops it after the second attempt and reuses the
        // same HMAC, which still matches the unchanged body. Other exceptions, such as parse
        // errors raised by handlers, are logged and not retried. Nothing propagates to the caller.
        try {
            final HttpPost socialRequest = createSocialRequest(url, hmac, body);
            sendSocialRequest(socialRequest, responseHandler);
        } catch(IOException ex) {
            Log.e("ALEX",ex.toString());
            // keep retry for the network problems
            Log.e(LiveContentRepository.class.getName(), "Cannot perform social request: " + url, ex);
            if(allowRetry) {
                Log.e(LiveContentRepository.class.getName(), "Retrying the request: " + url);
                performRequest(url, hmac, body, responseHandler, false);
            }
        } catch(Exception ex) {
            Log.e(LiveContentRepository.class.getName(), "Cannot perform social request: " + url, ex);
        }
    }


    /**
     * Status 200 streams the body into the handler. Status 401 clears authToken and logs nothing.
     * Any other status, for example 500, reads the error body into the log, and the handler is
     * left untouched.
     */
    private <T> void sendSocialRequest(HttpPost request, IResponseHandler<T> responseHandler) throws ClientProtocolException, IOException {
        HttpResponse postResponse = client.execute(request);
        if(postResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            final ResponseReader<T> reader = new ResponseReader<T>();
            reader.handleResponse(responseHandler, postResponse.getEntity().getContent());
        }
        else if(postResponse.getStatusLine().getStatusCode() != HttpStatus.SC_UNAUTHORIZED) {
            // Lines are read with the platform default charset and joined without separators, so
            // the logged body appears as one line.
            BufferedReader in = new BufferedReader(new InputStreamReader(postResponse.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String inputLine = null;
            while ((inputLine = in.readLine()) != null)
                sb.append(inputLine);
            Log.e(LiveContentRepository.class.getName(), String.format("Request failed with status %d", postResponse.getStatusLine().getStatusCode()));
            Log.e(LiveContentRepository.class.getName(), sb.toString());
        } else {
            // This uses the same monitor as getAuthToken, so clearing the token cannot interleave
            // with a caller that is authenticating.
            synchronized(LiveContentRepository.this) {
                authToken = null;
            }
        }
    }

    /**
     * The HMAC travels in a header next to the raw body bytes, which lets the server recompute it
     * over exactly what was sent.
     */
    private HttpPost createSocialRequest(final String url, final String hmac, final byte[] data) throws UnsupportedEncodingException {
        HttpPost request = new HttpPost(url);
        request.setHeader("Content-Type", "application/xml");
        request.setHeader("X-Kobo-Hmac", hmac);
        HttpEntity entity = new ByteArrayEntity(data);
        request.setEntity(entity);
        return request;
    }


}
