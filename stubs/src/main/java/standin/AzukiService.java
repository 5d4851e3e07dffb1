/*
 * Each request is answered in handle, which reads the path, the decoded query and the body, keys a
 * media as the owner value plus "/" plus the media uid (query names come from the default Azuki
 * settings), and picks a reply under the instance lock, which the one processor thread also takes
 * when it settles a media. Ingest makes a fresh processing media when none exists or the metadata
 * has a url, and schedules the read only when there is a url. Delete marks a media deleted and
 * disabled but keeps it; purge drops it along with every rights target of its owner that ends in
 * that media uid. Client rights pile up per target built from owner, groups and uid, and each
 * reply lists every right stored for that target. Other paths get 404, thrown errors 500 with the
 * exception text.
 */
package standin;

import com.ericsson.watchpoint.cms.azuki.util.AzukiProperties;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tandbergtv.workflow.adaptor.util.XMLDocumentUtility;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the remote Azuki media service, which can't be had here: an HTTP server on
 * 127.0.0.1 that keeps its media in memory and computes every reply from them. Paths and query
 * names are those of properties/Azuki.properties. An ingested media with a url is processing until
 * the service has read that url (a file or an address on this machine) shortly after: then it is
 * ready and enabled, or failed with the reason.
 * Start: {@code java standin.AzukiService <port>}.
 */
public class AzukiService {

    static final long PROCESSING_MILLIS = 1000;

    private static class Media {
        String uid;
        String status = "processing";
        boolean enabled;
        boolean deleted;
        String metadata;
        String failure;
    }

    private final Map<String, Media> medias = new HashMap<String, Media>();
    private final Map<String, List<String>> rights = new LinkedHashMap<String, List<String>>();
    private final ScheduledExecutorService processor = Executors.newSingleThreadScheduledExecutor();
    private final HttpServer server;

    public AzukiService(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        processor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = new AzukiService(Integer.parseInt(args[0])).start();
        System.out.println("Azuki stand-in listening on http://127.0.0.1:" + port);
    }

    private static String setting(String name) throws Exception {
        return AzukiProperties.getProperty(null, name);
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean post = "POST".equals(exchange.getRequestMethod());
            String owner = query.get(setting("owner.uid"));
            String key = owner + "/" + query.get(setting("media.uid"));
            String reply;
            synchronized (this) {
                if (path.equals("/system/keepalive")) {
                    reply = "<keepalive><status>running, " + medias.size() + " media</status><error/></keepalive>";
                } else if (post && path.equals(setting("media.ingest"))) {
                    reply = ingest(key, query.get(setting("media.uid")), body);
                } else if (!post && path.equals(setting("media.status"))) {
                    Media media = medias.get(key);
                    reply = media == null ? notFound(key) : "<medias>" + describe(media) + "</medias>";
                } else if (post && path.equals(setting("media.delete")) && medias.containsKey(key)) {
                    medias.get(key).deleted = true;
                    medias.get(key).enabled = false;
                    reply = "<delete><media_uid>" + MediaRoomService.escape(medias.get(key).uid) + "</media_uid></delete>";
                } else if (post && path.equals(setting("media.purge")) && medias.containsKey(key)) {
                    String mediaRights = "/" + setting("media.uid") + "=" + medias.get(key).uid;
                    rights.keySet().removeIf(target -> target.startsWith(owner + "/") && target.endsWith(mediaRights));
                    reply = "<purge><media_uid>" + MediaRoomService.escape(medias.remove(key).uid) + "</media_uid></purge>";
                } else if (post && (path.equals(setting("media.delete")) || path.equals(setting("media.purge")))) {
                    reply = notFound(key);
                } else if (post && path.equals(setting("media.clientRight"))) {
                    reply = createRights(owner, query, key, body);
                } else {
                    MediaRoomService.send(exchange, 404, "text/plain", "Not found: " + exchange.getRequestMethod() + " " + path);
                    return;
                }
            }
            MediaRoomService.send(exchange, 200, "text/xml", reply);
        } catch (Exception e) {
            try {
                MediaRoomService.send(exchange, 500, "text/xml", "<error><code>500</code><message>" + e + "</message></error>");
            } catch (Exception ignored) {
                exchange.close();
            }
        }
    }

    private String ingest(String key, String uid, String metadata) throws Exception {
        Document doc = XMLDocumentUtility.loadXml(metadata);
        String url = XPathFactory.newInstance().newXPath().evaluate("/media/url", doc);
        Media media = medias.get(key);
        if (media == null || !url.isEmpty()) {
            media = new Media();
            media.uid = uid;
            medias.put(key, media);
        }
        media.metadata = XMLDocumentUtility.convertToString(doc.getDocumentElement());
        if (!url.isEmpty()) {
            final Media processed = media;
            processor.schedule(() -> process(processed, url), PROCESSING_MILLIS, TimeUnit.MILLISECONDS);
        }
        return "<media>" + describe(media).substring("<media>".length());
    }

    private void process(Media media, String url) {
        String failure = null;
        try (InputStream in = url.contains("://") ? new URL(url).openStream() : new java.io.FileInputStream(new File(url))) {
            in.readAllBytes();
        } catch (Exception e) {
            failure = "Cannot read " + url + ": " + e;
        }
        synchronized (this) {
            media.failure = failure;
            media.status = failure == null ? "ready" : "failed";
            media.enabled = failure == null;
        }
    }

    private String createRights(String owner, Map<String, String> query, String key, String body) throws Exception {
        String mediaUid = query.get(setting("media.uid"));
        if (mediaUid != null && !medias.containsKey(key)) {
            return notFound(key);
        }
        StringBuilder target = new StringBuilder(owner);
        for (String name : new String[]{ setting("account.group"), setting("media.group"), setting("media.uid") }) {
            if (query.containsKey(name)) {
                target.append("/").append(name).append("=").append(query.get(name));
            }
        }
        List<String> stored = rights.computeIfAbsent(target.toString(), k -> new ArrayList<String>());
        NodeList given = XMLDocumentUtility.loadXml(body).getDocumentElement().getChildNodes();
        for (int i = 0; i < given.getLength(); i++) {
            if (given.item(i).getNodeType() == Node.ELEMENT_NODE) {
                stored.add(XMLDocumentUtility.convertToString(given.item(i)));
            }
        }
        return "<rights>" + String.join("", stored) + "</rights>";
    }

    private String describe(Media media) {
        String status = media.deleted ? "deleted" : media.status;
        StringBuilder xml = new StringBuilder("<media><uid>").append(MediaRoomService.escape(media.uid)).append("</uid><status>").append(status)
                .append("</status><enabled>").append(media.enabled).append("</enabled>");
        if (media.failure != null) {
            xml.append("<formats><format><bitrates><bitrate><message>").append(MediaRoomService.escape(media.failure))
                    .append("</message></bitrate></bitrates></format></formats>");
        }
        return xml.append("<metadata>").append(media.metadata).append("</metadata></media>").toString();
    }

    private static String notFound(String key) {
        return "<error><code>711</code><message>Media " + MediaRoomService.escape(key) + " not found</message></error>";
    }

    private static Map<String, String> parseQuery(String rawQuery) throws Exception {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }
}
