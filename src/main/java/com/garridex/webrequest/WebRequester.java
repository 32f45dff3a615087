/*
 * Keeps one shared client with 60-second connect and read timeouts. It posts an XML configuration
 * request to the address given by a system property, or to a built-in default, and reads the reply
 * with a SAX handler. Any status other than 200 fails at once. A reply whose body lacks either
 * service URL also fails, when getResult is called. Every failure reaches the caller as
 * RequestException.
 */
package com.garridex.webrequest;

import com.garridex.providers.HTTPClientFactory;
import com.garridex.webrequest.config.Configuration;
import com.garridex.webrequest.request.ConfigurationRequest;
import com.garridex.webrequest.responsereader.xml.BaseResponseHandler;
import com.garridex.webrequest.responsereader.xml.IResponseHandler;
import com.garridex.webrequest.responsereader.xml.ResponseReader;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

/**
 * Asks the configuration service where the social discovery and authorization services are. The
 * system property "discovery.configuration.url" points it at another configuration service.
 */
public class WebRequester {

    public static final String MOBILE_API_VER_40 = "4.0";

    public static final String CONFIGURATION_URL_PROPERTY = "discovery.configuration.url";

    private static final String DEFAULT_CONFIGURATION_URL = "https://social.bookstore.example/ConfigurationService/GetConfiguration";

    /**
     * Created lazily; getInstance is synchronized, so concurrent first calls still produce only
     * one instance.
     */
    private static WebRequester instance;

    /**
     * One client serves every call on this instance; both timeouts are 60000 ms.
     */
    private final HttpClient client = HTTPClientFactory.createHttpClient(60000, 60000);

    /**
     * Read each time a request body is built, so a change through setApiVersion applies from the
     * next request on.
     */
    private String apiVersion = MOBILE_API_VER_40;

    private WebRequester() {
    }

    public static synchronized WebRequester getInstance() {
        if (instance == null) {
            instance = new WebRequester();
        }
        return instance;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public Configuration makeConfigurationRequest(ConfigurationRequest request) throws RequestException {
        // The property is read on every call, so setting it at run time redirects the next request
        // without a restart.
        String url = System.getProperty(CONFIGURATION_URL_PROPERTY, DEFAULT_CONFIGURATION_URL);
        // The values are placed into the XML body exactly as the getters return them, in a fixed
        // order of elements.
        String body = "<ConfigurationRequest>"
                + "<AffiliateName>" + request.getAffiliateName() + "</AffiliateName>"
                + "<ApplicationVersion>" + request.getApplicationVersion() + "</ApplicationVersion>"
                + "<PlatformId>" + request.getPlatformID() + "</PlatformId>"
                + "<ApiVersion>" + apiVersion + "</ApiVersion>"
                + "</ConfigurationRequest>";
        HttpPost post = new HttpPost(url);
        post.setHeader("Content-Type", "application/xml");
        ConfigurationResponseHandler handler = new ConfigurationResponseHandler();
        try {
            post.setEntity(new ByteArrayEntity(body.getBytes("UTF-8")));
            HttpResponse response = client.execute(post);
            int status = response.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                // The entity is consumed before throwing so that its pooled connection is
                // released; otherwise failed calls would keep holding connections from the
                // per-route limit.
                EntityUtils.consume(response.getEntity());
                throw new RequestException("Configuration request failed with status " + status);
            }
            new ResponseReader<Configuration>().handleResponse(handler, response.getEntity().getContent());
        } catch (IOException e) {
            throw new RequestException("Configuration request failed", e);
        }
        // A 200 reply that lacks either URL still fails here, because getResult throws.
        return handler.getResult();
    }

    /**
     * A new handler is made for each request because it holds that reply's Configuration; sharing
     * one between requests would mix their results.
     */
    private static class ConfigurationResponseHandler extends BaseResponseHandler implements IResponseHandler<Configuration> {
        private static final String PATH = "/ConfigurationResponse/";
        private final Configuration configuration = new Configuration();

        @Override
        protected void doCharacters(String path) {
            // doCharacters runs before the path is popped, so at the closing SocialDiscoveryURL
            // tag the path is "/ConfigurationResponse/SocialDiscoveryURL". An element of the same
            // name nested any deeper does not match.
            if ((PATH + "SocialDiscoveryURL").equals(path)) {
                configuration.setSocialDiscoveryUrl(characters.toString());
            } else if ((PATH + "SocialAuthorizationURL").equals(path)) {
                configuration.setSocialAuthorizationUrl(characters.toString());
            }
        }

        @Override
        public Configuration getResult() throws RequestException {
            if (configuration.getSocialDiscoveryUrl() == null || configuration.getSocialAuthorizationUrl() == null) {
                throw new RequestException("Configuration response lacks the service URLs");
            }
            return configuration;
        }
    }
}
