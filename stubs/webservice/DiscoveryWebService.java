/*
 * Stand-in for the discovery web service, which can't be had here: the configuration service, the
 * sign-in service, DiscoveryService/*, TapestryService/* and the images the items name, on the
 * JDK's HTTP server at 127.0.0.1 on a free port. It keeps each user's token and pushed events,
 * opens enumerations over the tapestries of a catalog data file (stubs/catalog.xml) and draws a
 * plain PNG of the size that an image URL gives.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DiscoveryWebService {

    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final Pattern IMAGE_PATH = Pattern.compile("/images/(\\d+)x(\\d+)/[^/]+\\.(png|ico)");

    private final File catalogFile;
    private HttpServer server;
    private String base;
    private Document catalog;

    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, List<String>> events = new ConcurrentHashMap<>();
    private final Map<String, Integer> lastSequenceIds = new ConcurrentHashMap<>();
    private final Map<String, Enumeration> enumerations = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> downloads = new ConcurrentHashMap<>();
    private final AtomicInteger authentications = new AtomicInteger();
    private final AtomicInteger configurationRequests = new AtomicInteger();

    private static class Enumeration {
        final String tapestryId;
        final int batchSize;
        int next;

        Enumeration(String tapestryId, int batchSize) {
            this.tapestryId = tapestryId;
            this.batchSize = batchSize;
        }
    }

    public DiscoveryWebService(File catalogFile) {
        this.catalogFile = catalogFile;
    }

    /** Starts the service and returns its base URL. */
    public String start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        String text = new String(Files.readAllBytes(catalogFile.toPath()), StandardCharsets.UTF_8).replace("{base}", base);
        catalog = parse(text.getBytes(StandardCharsets.UTF_8));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    /** Where the app's configuration request goes. */
    public String configurationUrl() {
        return base + "/Configuration";
    }

    public int authentications() {
        return authentications.get();
    }

    public int configurationRequests() {
        return configurationRequests.get();
    }

    /** The i:type and sequence id of each event a user pushed to a service ("DiscoveryService" or "TapestryService"). */
    public List<String> events(String service, String userId) {
        return events.getOrDefault(service + "/" + userId, new ArrayList<>());
    }

    public int downloads(String url) {
        AtomicInteger count = downloads.get(url.substring(base.length()));
        return count == null ? 0 : count.get();
    }

    /** Forgets every token it gave, as when they expire. */
    public void revokeTokens() {
        tokens.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod())) {
                serveImage(exchange, path);
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            Document request = parse(body);
            if (path.equals("/Configuration")) {
                configurationRequests.incrementAndGet();
                respond(exchange, 200, "<ConfigurationResponse><SocialDiscoveryURL>" + base + "</SocialDiscoveryURL>"
                        + "<SocialAuthorizationURL>" + base + "</SocialAuthorizationURL></ConfigurationResponse>");
                return;
            }
            String userId = text(request.getDocumentElement(), "UserId");
            String hmac = exchange.getRequestHeaders().getFirst("X-Kobo-Hmac");
            if (path.equals("/AuthenticationService/authenticate/user/1.0")) {
                if (userId == null || !sign(body, null).equals(hmac)) {
                    respond(exchange, 401, "");
                    return;
                }
                authentications.incrementAndGet();
                String token = UUID.randomUUID().toString();
                tokens.put(userId, token);
                respond(exchange, 200, "<AuthenticateUserResponse><AuthenticationToken>" + token
                        + "</AuthenticationToken></AuthenticateUserResponse>");
                return;
            }
            String token = userId == null ? null : tokens.get(userId);
            if (token == null || !sign(body, token).equals(hmac)) {
                respond(exchange, 401, "");
                return;
            }
            answer(exchange, path, request, userId);
        } catch (Exception e) {
            e.printStackTrace();
            respond(exchange, 500, "");
        }
    }

    private void answer(HttpExchange exchange, String path, Document request, String userId) throws Exception {
        Element root = request.getDocumentElement();
        switch (path) {
            case "/DiscoveryService/GetSettings":
                Element settings = catalog.getDocumentElement();
                respond(exchange, 200, "<DiscoveryGetSettingsResponse><Settings><DiscoverySettings>"
                        + "<PartnerIconsBaseURL>" + settings.getAttribute("partnerIconsBaseUrl") + "</PartnerIconsBaseURL>"
                        + "<DiscoveryRefreshInterval>" + settings.getAttribute("refreshInterval") + "</DiscoveryRefreshInterval>"
                        + "<DefaultIcons><DiscoveryDefaultIcon><URL>" + settings.getAttribute("defaultWebsiteIcon")
                        + "</URL></DiscoveryDefaultIcon></DefaultIcons></DiscoverySettings></Settings></DiscoveryGetSettingsResponse>");
                break;
            case "/DiscoveryService/GetPartners":
                respond(exchange, 200, "<DiscoveryPartnersServiceResponse>"
                        + serialize(catalog.getElementsByTagName("Partners").item(0)) + "</DiscoveryPartnersServiceResponse>");
                break;
            case "/DiscoveryService/GetLastEvent":
            case "/TapestryService/GetLastEvent":
                String service = path.substring(1, path.indexOf('/', 1));
                String responseName = service.startsWith("Discovery") ? "DiscoveryGetEventsServiceResponse" : "TapestryGetEventsServiceResponse";
                respond(exchange, 200, "<" + responseName + "><Instance><EventSequenceId>"
                        + lastSequenceIds.getOrDefault(service + "/" + userId, 0) + "</EventSequenceId></Instance></" + responseName + ">");
                break;
            case "/DiscoveryService/PushEvents":
            case "/TapestryService/PushEvents":
                pushEvents(exchange, path.substring(1, path.indexOf('/', 1)), root, userId);
                break;
            case "/DiscoveryService/GetColdStartsItems":
                respond(exchange, 200, "<DiscoveryColdStartResponse xmlns:i=\"" + XSI + "\"><Items>"
                        + items((Element) catalog.getElementsByTagName("ColdStart").item(0), 0, Integer.MAX_VALUE)
                        + "</Items></DiscoveryColdStartResponse>");
                break;
            case "/DiscoveryService/BeginEnumeration":
                String enumerationId = UUID.randomUUID().toString();
                enumerations.put(enumerationId, new Enumeration(text(root, "TapestryId"), Integer.parseInt(text(root, "BatchSize"))));
                respond(exchange, 200, "<DiscoveryBeginEnumerationServiceResponse><EnumerationSessionId>" + enumerationId
                        + "</EnumerationSessionId></DiscoveryBeginEnumerationServiceResponse>");
                break;
            case "/DiscoveryService/GetNextItems":
                Enumeration enumeration = enumerations.get(text(root, "EnumerationSessionId"));
                if (enumeration == null) {
                    respond(exchange, 404, "");
                    break;
                }
                String found = items(tapestry(enumeration.tapestryId), enumeration.next, enumeration.batchSize);
                enumeration.next += enumeration.batchSize;
                respond(exchange, 200, "<DiscoveryGetNextEnumerationServiceResponse xmlns:i=\"" + XSI + "\"><Items>"
                        + found + "</Items></DiscoveryGetNextEnumerationServiceResponse>");
                break;
            case "/DiscoveryService/EndEnumeration":
                boolean ended = enumerations.remove(text(root, "EnumerationSessionId")) != null;
                respond(exchange, ended ? 200 : 404, ended ? "<DiscoveryEndEnumerationResponse/>" : "");
                break;
            default:
                respond(exchange, 404, "");
        }
    }

    /** Takes a push only when its events follow the last one recorded, and records them. */
    private void pushEvents(HttpExchange exchange, String service, Element root, String userId) throws IOException {
        String key = service + "/" + userId;
        String eventName = service.startsWith("Discovery") ? "DiscoveryEvent" : "TapestryEvent";
        NodeList pushed = root.getElementsByTagNameNS("*", eventName);
        synchronized (this) {
            int last = lastSequenceIds.getOrDefault(key, 0);
            List<String> recorded = new ArrayList<>();
            for (int i = 0; i < pushed.getLength(); i++) {
                Element event = (Element) pushed.item(i);
                int sequenceId = Integer.parseInt(text(event, "EventSequenceId"));
                if (sequenceId != last + 1) {
                    respond(exchange, 409, "");
                    return;
                }
                last = sequenceId;
                recorded.add(event.getAttributeNS(XSI, "type") + "#" + sequenceId);
            }
            events.computeIfAbsent(key, k -> new ArrayList<>()).addAll(recorded);
            lastSequenceIds.put(key, last);
            String responseName = service.startsWith("Discovery") ? "DiscoveryPushEventsServiceResponse" : "TapestryPushEventsServiceResponse";
            respond(exchange, 200, "<" + responseName + "><LastRecordedEvent><EventSequenceId>" + last
                    + "</EventSequenceId></LastRecordedEvent></" + responseName + ">");
        }
    }

    private Element tapestry(String id) {
        NodeList tapestries = catalog.getElementsByTagName("Tapestry");
        for (int i = 0; i < tapestries.getLength(); i++) {
            Element tapestry = (Element) tapestries.item(i);
            if (tapestry.getAttribute("id").equals(id)) {
                return tapestry;
            }
        }
        return null;
    }

    private String items(Element parent, int from, int count) throws Exception {
        StringBuilder out = new StringBuilder();
        if (parent != null) {
            NodeList items = parent.getElementsByTagName("DiscoveryItem");
            for (int i = from; i < items.getLength() && i < from + count; i++) {
                out.append(serialize(items.item(i)));
            }
        }
        return out.toString();
    }

    private void serveImage(HttpExchange exchange, String path) throws IOException {
        Matcher size = IMAGE_PATH.matcher(path);
        if (!size.matches()) {
            respond(exchange, 404, "");
            return;
        }
        downloads.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        BufferedImage image = new BufferedImage(Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)), BufferedImage.TYPE_INT_RGB);
        Color color = new Color(Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, 200, png.toByteArray());
    }

    static String sign(byte[] body, String token) throws Exception {
        if (token == null) {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(body));
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(body));
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static String text(Element parent, String localName) {
        NodeList found = parent.getElementsByTagNameNS("*", localName);
        return found.getLength() == 0 ? null : found.item(0).getTextContent();
    }

    private static String serialize(Node node) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(out));
        return out.toString();
    }

    private static void respond(HttpExchange exchange, int status, String xml) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        send(exchange, status, xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
