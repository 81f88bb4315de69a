/*
 * Local stand-in for the vocabulary download service (catalog, tables of contents, package
 * download, product images), written for this project's tests and start. It listens on loopback
 * only and computes every reply from a data folder (default stubs/data):
 *
 *   {productId}/product.properties  catalog fields of the product (see the file's comment)
 *   {productId}/vocabulary.xml      the vocabulary as VocabTest reads it after TreeParser.loadXml
 *   {productId}/*.html              card pages named by the datapool's html-ref entries
 *   {productId}/image.png           product image
 *
 * Every product folder with demoUnits also yields the twin "{productId}_demo": the same folder
 * limited to the items of those units.
 *
 * Requests (any path prefix before these is accepted, so the service URL may carry one):
 *   GET /catalog?r=3                 JSON array of products in the shape of VocabTest.readProductInfo
 *   GET /catalogPackageTOC/{id}      JSON array of units in the shape of ProductDetailView.loadUnits
 *   GET /prepare                     a fresh one-time token as plain text
 *   GET /download                    header x-content = ProductStarterView.encryptPayload(
 *                                    "token;VTApp;1.0;packageId"); replies with the package zip
 *   GET /image/{id}.png              the product image
 * Catalog and TOC come as plain JSON, or as "csv.encoded" + encrypted JSON after setEncoded(true)
 * or with the query parameter enc=1 (enc=0 forces plain). Bad or garbled x-content -> 400, unknown
 * or used token -> 403, unknown package or path -> 404.
 *
 * Package layout: a zip whose entries all sit in the folder "{packageId}/", so unzipping it into a
 * directory gives that product folder: vocabulary.xml, the card pages (*.html, flat, next to
 * vocabulary.xml so their relative "image.png" resolves), image.png, and product.json (the
 * product's catalog entry as a one-element array, with productImage "image.png" and without
 * sizeInBytes). The app stores the reply as "{packageId}.pkg" (ProductStarterView). A demo package
 * holds vocabulary.xml without the items of other units (the datapool is kept whole so its indices
 * stay valid) and only the pages of its own cards.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CatalogServer {

    // Same key parts and IV as ProductStarterView.encryptPayload/decryptPayload; the AES key is
    // the SHA-256 digest of the key text (CryptoUtils.deriveKey).
    private static final String RAW_KEY = "vQ/1rIn6cuJ" + "NY/ECuSaP96O7j" + "JZEu82Qxn" + "m2ion1QNY=";
    private static final String IV = "7AOUgDn/WO3+fCnLasOTiQ==";
    private static final String ENCODED_PREFIX = "csv.encoded";
    private static final String DEMO_SUFFIX = "_demo";

    private final File dataDir;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private HttpServer server;
    private volatile boolean encoded = false;

    public CatalogServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * Starts listening on loopback; port 0 picks a free port. Returns the port.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /**
     * Base URL of the service, e.g. http://127.0.0.1:8085, to which the request paths are appended.
     */
    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * Selects the "csv.encoded" form for catalog and TOC replies.
     */
    public void setEncoded(boolean encoded) {
        this.encoded = encoded;
    }

    /**
     * Arguments: [port (0 = free)] [data folder] [encoded]. Runs until the process is ended.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dir = new File(args.length > 1 ? args[1] : "stubs/data");
        CatalogServer catalogServer = new CatalogServer(dir);
        catalogServer.setEncoded(args.length > 2 && Boolean.parseBoolean(args[2]));
        catalogServer.start(port);
        System.out.println("Catalog service for " + dir.getAbsolutePath() + " at " + catalogServer.getUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            int at;
            if (path.endsWith("/catalog")) {
                String base = "http://" + hostOf(exchange) + path.substring(0, path.length() - "/catalog".length());
                sendText(exchange, 200, wrap(catalogJson(base), query));
            } else if ((at = path.indexOf("/catalogPackageTOC/")) >= 0) {
                Product product = loadProduct(path.substring(at + "/catalogPackageTOC/".length()));
                if (product == null)
                    sendText(exchange, 404, "unknown product");
                else
                    sendText(exchange, 200, wrap(tocJson(product), query));
            } else if (path.endsWith("/prepare")) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                sendText(exchange, 200, token);
            } else if (path.endsWith("/download")) {
                download(exchange);
            } else if ((at = path.indexOf("/image/")) >= 0 && path.endsWith(".png")) {
                Product product = loadProduct(path.substring(at + "/image/".length(), path.length() - ".png".length()));
                File image = product == null ? null : new File(product.dir, "image.png");
                if (image == null || !image.isFile())
                    sendText(exchange, 404, "no image");
                else
                    send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
            } else {
                sendText(exchange, 404, "unknown request");
            }
        } catch (Exception e) {
            sendText(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void download(HttpExchange exchange) throws Exception {
        String serial = exchange.getRequestHeaders().getFirst("x-content");
        String[] parts = null;
        try {
            parts = new String(crypt(Base64.getDecoder().decode(serial), false), StandardCharsets.UTF_8).split(";", -1);
        } catch (Exception e) {
            // missing header, no Base64, wrong padding: parts stays null
        }
        if (parts == null || parts.length != 4 || !"VTApp".equals(parts[1])) {
            sendText(exchange, 400, "bad payload");
            return;
        }
        // A token serves one download.
        if (!tokens.remove(parts[0])) {
            sendText(exchange, 403, "unknown token");
            return;
        }
        Product product = loadProduct(parts[3]);
        if (product == null) {
            sendText(exchange, 404, "unknown package");
            return;
        }
        send(exchange, 200, "application/zip", buildPackage(product));
    }

    /**
     * "csv.encoded" + Base64(AES/CBC(JSON)) when the encoded form is selected, else the JSON.
     */
    private String wrap(String json, String query) throws Exception {
        boolean encode = encoded;
        if (query != null) {
            for (String param : query.split("&")) {
                if (param.startsWith("enc="))
                    encode = "1".equals(param.substring(4));
            }
        }
        if (!encode)
            return json;
        byte[] encrypted = crypt(json.getBytes(StandardCharsets.UTF_8), true);
        return ENCODED_PREFIX + Base64.getEncoder().encodeToString(encrypted);
    }

    /**
     * AES/CBC with PKCS#5 padding, which gives the same bytes as the "AES/CBC/PKCS7Padding" of
     * ProductStarterView.aesCrypt.
     */
    private static byte[] crypt(byte[] data, boolean encrypt) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(RAW_KEY.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(Base64.getDecoder().decode(IV)));
        return cipher.doFinal(data);
    }

    // ---- products ----

    private static class Product {
        String id;
        File dir;
        boolean demo;
        Properties props = new Properties();
        Document vocabulary;
        List<String> datapoolTexts = new ArrayList<String>();
        List<String> datapoolPages = new ArrayList<String>();
        // unit number -> {name, card count}
        TreeMap<Integer, String[]> units = new TreeMap<Integer, String[]>();
        Set<String> pages = new HashSet<String>();
        int cardCount;
    }

    private List<String> productIds() {
        List<String> ids = new ArrayList<String>();
        String[] names = dataDir.list();
        if (names == null)
            return ids;
        Arrays.sort(names);
        for (String name : names) {
            Product product = loadProduct(name);
            if (product == null)
                continue;
            ids.add(name);
            if (!demoUnits(product).isEmpty())
                ids.add(name + DEMO_SUFFIX);
        }
        return ids;
    }

    private static Set<Integer> demoUnits(Product product) {
        Set<Integer> result = new HashSet<Integer>();
        for (String unit : product.props.getProperty("demoUnits", "").split(",")) {
            if (!unit.trim().isEmpty())
                result.add(Integer.valueOf(unit.trim()));
        }
        return result;
    }

    /**
     * Reads a product or its "_demo" twin from the data folder; null when there is none.
     */
    private Product loadProduct(String id) {
        if (id == null || !id.matches("[A-Za-z0-9][A-Za-z0-9_.-]*"))
            return null;
        Product product = new Product();
        product.id = id;
        product.demo = id.endsWith(DEMO_SUFFIX);
        product.dir = new File(dataDir, product.demo ? id.substring(0, id.length() - DEMO_SUFFIX.length()) : id);
        File propFile = new File(product.dir, "product.properties");
        File vocabFile = new File(product.dir, "vocabulary.xml");
        if (!propFile.isFile() || !vocabFile.isFile())
            return null;
        try (Reader reader = new InputStreamReader(new FileInputStream(propFile), StandardCharsets.UTF_8)) {
            product.props.load(reader);
            Set<Integer> demoUnits = demoUnits(product);
            if (product.demo && demoUnits.isEmpty())
                return null;

            product.vocabulary = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(vocabFile);
            Element root = product.vocabulary.getDocumentElement();
            // Datapool entry i: first element child holds text and html-ref ("[i]/[0]/text").
            for (Element entry : children(find(root, "datapool"))) {
                List<Element> content = children(entry);
                product.datapoolTexts.add(content.isEmpty() ? null : text(find(content.get(0), "text")));
                product.datapoolPages.add(content.isEmpty() ? null : text(find(content.get(0), "html-ref")));
            }
            Element items = find(root, "items");
            for (Element item : children(items)) {
                int unit = Integer.parseInt(text(find(item, "occurrences/occurrence/unit/number")));
                if (product.demo && !demoUnits.contains(unit)) {
                    items.removeChild(item);
                    continue;
                }
                String[] info = product.units.get(unit);
                if (info == null) {
                    String display = text(find(item, "occurrences/occurrence/unit/display"));
                    info = new String[] { product.datapoolTexts.get(Integer.parseInt(display)), "0" };
                    product.units.put(unit, info);
                }
                info[1] = String.valueOf(Integer.parseInt(info[1]) + 1);
                product.cardCount++;
                // The pages of a card: its question (source) and its answer.
                addPage(product, find(item, "source/word"));
                addPage(product, find(item, "target/correctAnswers/word"));
            }
            return product;
        } catch (Exception e) {
            return null;
        }
    }

    private static void addPage(Product product, Element word) {
        if (word == null)
            return;
        String page = product.datapoolPages.get(Integer.parseInt(text(word)));
        if (page != null)
            product.pages.add(page);
    }

    /**
     * Follows a path of element names, taking the first match at each step.
     */
    private static Element find(Element start, String path) {
        Element node = start;
        for (String name : path.split("/")) {
            Element next = null;
            for (Element child : children(node)) {
                if (child.getTagName().equals(name)) {
                    next = child;
                    break;
                }
            }
            if (next == null)
                return null;
            node = next;
        }
        return node;
    }

    private static List<Element> children(Element parent) {
        List<Element> result = new ArrayList<Element>();
        if (parent == null)
            return result;
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element)
                result.add((Element) child);
        }
        return result;
    }

    private static String text(Element element) {
        return element == null ? null : element.getTextContent().trim();
    }

    // ---- replies ----

    /**
     * The fields VocabTest.readProductInfo reads, all as strings.
     */
    private Map<String, String> catalogEntry(Product product, String imageUrl, String size) {
        Map<String, String> entry = new LinkedHashMap<String, String>();
        entry.put("productId", product.id);
        entry.put("productName", product.props.getProperty("productName", product.id));
        entry.put("productVersion", product.props.getProperty("productVersion", "1.0"));
        entry.put("appVersion", product.props.getProperty("appVersion", "1.0"));
        entry.put("cardsCount", String.valueOf(product.cardCount));
        entry.put("infinitiveCount", product.props.getProperty("infinitiveCount", "0"));
        entry.put("productImage", imageUrl);
        entry.put("languageIconUrl", imageUrl);
        entry.put("primaryTargetLocale", product.props.getProperty("primaryTargetLocale", ""));
        entry.put("languageDescription", product.props.getProperty("languageDescription", ""));
        entry.put("demo", String.valueOf(product.demo));
        entry.put("groupIdentifier", product.props.getProperty("groupIdentifier", ""));
        entry.put("groupName", product.props.getProperty("groupName", ""));
        entry.put("groupSortIndex", product.props.getProperty("groupSortIndex", "0"));
        entry.put("bandID", product.props.getProperty("bandID", ""));
        entry.put("packageType", product.props.getProperty("packageType", "0"));
        entry.put("packageTypeVersion", product.props.getProperty("packageTypeVersion", "1"));
        if (size != null)
            entry.put("sizeInBytes", size);
        return entry;
    }

    private String catalogJson(String baseUrl) throws Exception {
        List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
        for (String id : productIds()) {
            Product product = loadProduct(id);
            entries.add(catalogEntry(product, baseUrl + "/image/" + id + ".png",
                    String.valueOf(buildPackage(product).length)));
        }
        return toJson(entries);
    }

    private static String tocJson(Product product) {
        Set<Integer> demoUnits = demoUnits(product);
        List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
        for (Map.Entry<Integer, String[]> unit : product.units.entrySet()) {
            Map<String, String> entry = new LinkedHashMap<String, String>();
            entry.put("unitNumber", String.valueOf(unit.getKey()));
            entry.put("unitName", unit.getValue()[0]);
            entry.put("unitCardsCount", unit.getValue()[1]);
            entry.put("unitInfinitiveCount", "0");
            entry.put("isDemoUnit", String.valueOf(demoUnits.contains(unit.getKey())));
            entries.add(entry);
        }
        return toJson(entries);
    }

    private byte[] buildPackage(Product product) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            String folder = product.id + "/";
            String[] names = product.dir.list();
            Arrays.sort(names);
            for (String name : names) {
                File file = new File(product.dir, name);
                if (!file.isFile() || name.equals("product.properties"))
                    continue;
                if (name.endsWith(".html") && !product.pages.contains(name))
                    continue;
                byte[] content = Files.readAllBytes(file.toPath());
                if (name.equals("vocabulary.xml") && product.demo) {
                    // Without declaration: TreeParser.parseXml takes no text outside the root.
                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                    ByteArrayOutputStream xml = new ByteArrayOutputStream();
                    transformer.transform(new DOMSource(product.vocabulary), new StreamResult(xml));
                    content = xml.toByteArray();
                }
                addEntry(zip, folder + name, content);
            }
            List<Map<String, String>> info = new ArrayList<Map<String, String>>();
            info.add(catalogEntry(product, "image.png", null));
            addEntry(zip, folder + "product.json", toJson(info).getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static void addEntry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    /**
     * An array of flat string objects. Characters outside ASCII are written as \\u escapes, so the
     * reply reads the same whatever charset the client's reader assumes.
     */
    private static String toJson(List<Map<String, String>> entries) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < entries.size(); i++) {
            json.append(i == 0 ? "{" : ",{");
            boolean first = true;
            for (Map.Entry<String, String> field : entries.get(i).entrySet()) {
                if (!first)
                    json.append(',');
                first = false;
                quote(json, field.getKey());
                json.append(':');
                quote(json, field.getValue());
            }
            json.append('}');
        }
        return json.append(']').toString();
    }

    private static void quote(StringBuilder json, String text) {
        json.append('"');
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\')
                json.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e)
                json.append(String.format("\\u%04x", (int) c));
            else
                json.append(c);
        }
        json.append('"');
    }

    private static String hostOf(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host != null && !host.isEmpty())
            return host;
        InetSocketAddress local = exchange.getLocalAddress();
        return local.getAddress().getHostAddress() + ":" + local.getPort();
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            exchange.getResponseBody().write(body);
    }
}
