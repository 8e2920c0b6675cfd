/*
 * Stand-in for the messaging web service that the library is a client of; the real service can't
 * be had here. It serves the library's resources under http://localhost:<port>/v4/ for the one
 * account of account.xml beside it, and keeps the balance, the messages and their destinations in
 * memory, so every answer comes from the requests and the stored state. It only ever listens on
 * this machine.
 *
 * Start it with: java stubs/service/MessagingService.java [port]   (from the project's root)
 * Tests start it in-process with MessagingService.start(0), which gives back the bound port.
 */
package service;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MessagingService {
    static final String ACCOUNT_FILE = "stubs/service/account.xml";
    static final String XML = "application/xml", GZBIN_XML = "application/vnd.cydemex.zbm.gzbin+xml";
    static final Set<String> REQUEST_TYPES = Set.of(XML, GZBIN_XML, "application/x-www-form-urlencoded",
            "application/vnd.cydemex.zbm.gzbin+urlencoded", "multipart/form-data");
    static final Set<String> RESOURCES = Set.of("account/authenticate", "report/balance", "message/sms/send",
            "message/voice/send", "report/message/delivery", "report/message/delivery/destinations",
            "message/scheduled/load", "message/scheduled/destinations/load", "message/scheduled/update",
            "message/scheduled/cancel", "message/scheduled/dispatch");
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Pattern VARIABLE = Pattern.compile("\\{\\$\\w+\\}");

    // the service's codes: request handshakes, message and destination validations, destination statuses
    static final int HSHK_OK = 0, HSHK_ACCEPT = 1101, HSHK_CONTENT_TYPE = 1102, HSHK_MODEL = 1201, HSHK_AUTH = 1203,
            HSHK_BAD_REQUEST = 1402, HSHK_REFERENCE = 1501, HSHK_DESTINATIONS = 1502, HSHK_VOICE_FILE = 1505,
            HSHK_PROCESSED = 1801, HSHK_CANCELLED = 1802, HSHK_NOT_SCHEDULED = 1803, HSHK_MESSAGE_ID = 1805;
    static final int MV_OK = 1302, MV_DESTINATION = 1310;
    static final int DV_OK = 2201, DV_DESTINATION = 2202;
    static final int DS_CANCELLED = 2102, DS_DELETED = 2103, DS_SCHEDULED = 2104, DS_ENROUTE = 2105,
            DS_DELIVERED = 2110, DS_DESTINATION = 2119;
    static final int SMS = 1, VOICE = 2, USSD = 3;

    enum State { SENT, SCHEDULED, CANCELLED, DISPATCHED }

    static final class Message {
        String reference, text, sender, wapURL, template, schedule, utcOffset, notifyURL, notifyAccept;
        int category, type;
        boolean personalised;
        long voiceFileSize = -1;
        State state;
        List<Destination> destinations = new ArrayList<>();
    }

    static final class Destination {
        String to, id, country, message, submitted, reported;
        String[] values;
        int status, validation, parts;

        Destination(String to, String id, String[] values) {
            this.to = to;
            this.id = id;
            this.values = values;
        }
    }

    /** A failed check, answered with its handshake code. */
    static final class Handshake extends Exception {
        final int code;

        Handshake(int code) {
            this.code = code;
        }
    }

    /** The fields of a request body: an XML element and the paths below it, or key/value pairs. */
    final class Fields {
        final Node node;
        final Map<String, String> pairs;
        long fileSize = -1;

        Fields(Node node, Map<String, String> pairs) {
            this.node = node;
            this.pairs = pairs;
        }

        String get(String path, String key) throws Exception {
            if (pairs != null)
                return pairs.get(key);
            Node found = node == null ? null : (Node) xpath.evaluate(path, node, XPathConstants.NODE);
            return found == null ? null : found.getTextContent();
        }

        List<Fields> list(String path) throws Exception {
            List<Fields> list = new ArrayList<>();
            NodeList nodes = node == null ? null : (NodeList) xpath.evaluate(path, node, XPathConstants.NODESET);
            for (int i = 0; nodes != null && i < nodes.getLength(); i++)
                list.add(new Fields(nodes.item(i), null));
            return list;
        }

        String[] texts(String path) throws Exception {
            List<Fields> list = list(path);
            String[] texts = new String[list.size()];
            for (int i = 0; i < texts.length; i++)
                texts[i] = list.get(i).node.getTextContent();
            return texts;
        }
    }

    final XPath xpath = XPathFactory.newInstance().newXPath();
    final String apiKey, login, password, currencyName, currencyCode, currencyPriced, settings, defaultDialCode;
    final int nationalMinLength, nationalMaxLength;
    final List<String[]> routes = new ArrayList<>(); // name, dial code, min and max length after it
    final Map<Integer, int[]> typeLengths = new HashMap<>(); // single and concatenated part lengths
    final Map<String, Message> messages = new LinkedHashMap<>();
    double balance;

    MessagingService() throws Exception {
        String text = Files.readString(Path.of(ACCOUNT_FILE)).replaceAll(">\\s+<", "><");
        settings = text.substring(text.indexOf("<settings>"), text.indexOf("</settings>") + "</settings>".length());
        Fields data = new Fields(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(text))).getDocumentElement(), null);
        apiKey = data.get("account/apiKey", null);
        login = data.get("account/login", null);
        password = data.get("account/password", null);
        balance = Double.parseDouble(data.get("account/balance", null));
        currencyName = data.get("account/currencyName", null);
        currencyCode = data.get("account/currencyCode", null);
        currencyPriced = data.get("account/currencyPriced", null);
        defaultDialCode = data.get("settings/user/defDestination/dialCode", null);
        nationalMinLength = Integer.parseInt(data.get("settings/user/defDestination/minNumLen", null));
        nationalMaxLength = Integer.parseInt(data.get("settings/user/defDestination/maxNumLen", null));
        for (Fields filter : data.list("settings/user/routeFilters/filter"))
            routes.add(new String[] { filter.get("countryName", null), filter.get("dialCode", null),
                    filter.get("cnum_minlen", null), filter.get("cnum_maxlen", null) });
        for (Fields type : data.list("settings/general/messageTypes/type"))
            typeLengths.put(Integer.parseInt(type.get("id", null)), new int[] {
                    Integer.parseInt(type.get("singleLen", null)), Integer.parseInt(type.get("concatLen", null)) });
    }

    public static int start(int port) throws Exception {
        MessagingService service = new MessagingService();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", service::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Messaging service stand-in listening on http://localhost:" + port + "/v4/");
    }

    void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String resource = path.startsWith("/v4/") ? path.substring(4) : "";
        if (!RESOURCES.contains(resource) || !exchange.getRequestMethod().equals("POST")) {
            exchange.sendResponseHeaders(RESOURCES.contains(resource) ? 405 : 404, -1);
            exchange.close();
            return;
        }
        Headers headers = exchange.getRequestHeaders();
        String accept = headers.getFirst("Accept");
        int handshake = HSHK_OK;
        String data = "";
        try {
            data = answer(resource, headers, exchange.getRequestBody().readAllBytes());
        } catch (Handshake h) {
            handshake = h.code;
        } catch (Exception ex) {
            handshake = HSHK_BAD_REQUEST;
        }
        String xml = "<response><handshake><id>" + handshake + "</id></handshake><data>" + data + "</data></response>";
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        if (GZBIN_XML.equals(accept)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                gzip.write(body);
            }
            body = Base64.getEncoder().encode(bytes.toByteArray());
        }
        exchange.getResponseHeaders().set("Content-Type", GZBIN_XML.equals(accept) ? GZBIN_XML : XML);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    String answer(String resource, Headers headers, byte[] body) throws Exception {
        String contentType = headers.getFirst("Content-Type");
        String[] typeParts = contentType == null ? new String[] { "" } : contentType.split(";\\s*boundary=", 2);
        if (!REQUEST_TYPES.contains(typeParts[0]) || typeParts[0].startsWith("multipart") != (typeParts.length == 2))
            throw new Handshake(HSHK_CONTENT_TYPE);
        String accept = headers.getFirst("Accept");
        if (!XML.equals(accept) && !GZBIN_XML.equals(accept))
            throw new Handshake(HSHK_ACCEPT);
        boolean loadSettings = authenticate(headers.getFirst("Authorization"));
        Fields request = parse(typeParts, body);

        switch (resource) {
            case "account/authenticate":
                return loadSettings ? settings : "";
            case "report/balance":
                return String.format(Locale.ROOT, "<balance><amount>%.2f</amount><currencyName>%s</currencyName>"
                        + "<currencyCode>%s</currencyCode><currencyPriced>%s</currencyPriced></balance>",
                        balance, escape(currencyName), escape(currencyCode), currencyPriced);
            case "message/sms/send":
            case "message/voice/send":
                return send(request, resource.equals("message/voice/send"));
            case "report/message/delivery":
            case "report/message/delivery/destinations":
                return delivery(request, resource.endsWith("destinations"));
            case "message/scheduled/load":
                return load(request);
            case "message/scheduled/destinations/load":
                return loadDestinations(request);
            case "message/scheduled/update":
                return update(request);
            default:
                Message message = scheduled(request.get("reference", "reference"));
                boolean cancel = resource.endsWith("cancel");
                message.state = cancel ? State.CANCELLED : State.DISPATCHED;
                for (Destination d : message.destinations) {
                    if (d.status == DS_SCHEDULED) {
                        d.status = cancel ? DS_CANCELLED : DS_ENROUTE;
                        d.submitted = cancel ? d.submitted : now();
                    }
                }
                return "";
        }
    }

    /** Checks the Authorization header; gives whether it asks for the account settings (" ls"). */
    boolean authenticate(String authorization) throws Handshake {
        String[] parts = (authorization == null ? "" : authorization).split(" ");
        String credential = parts.length > 1 ? parts[1] : "";
        boolean valid;
        if (parts[0].equals("key")) {
            valid = credential.equals(apiKey);
        } else if (parts[0].equals("factor")) {
            try {
                valid = new String(Base64.getDecoder().decode(credential), StandardCharsets.UTF_8)
                        .equals(login + "__::" + password);
            } catch (IllegalArgumentException ex) {
                valid = false;
            }
        } else {
            throw new Handshake(HSHK_MODEL);
        }
        if (!valid || parts.length > 3 || (parts.length == 3 && !parts[2].equals("ls")))
            throw new Handshake(HSHK_AUTH);
        return parts.length == 3;
    }

    /** XML bodies as XmlDataWriter writes them, pairs as UrlEncodedDataWriter and MultiPartDataWriter write them. */
    Fields parse(String[] typeParts, byte[] body) throws Exception {
        if (typeParts[0].endsWith("xml")) {
            return new Fields(body.length == 0 ? null : DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(new String(body, StandardCharsets.UTF_8)))).getDocumentElement(), null);
        }
        Map<String, String> pairs = new HashMap<>();
        Fields fields = new Fields(null, pairs);
        if (typeParts.length == 1) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2)
                    pairs.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
            return fields;
        }
        // each part: the boundary, a header, an empty line, then the value and the line break before
        // the next boundary; the last boundary closes the body with "--"
        String[] pieces = new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(typeParts[1]), -1);
        if (pieces.length < 2 || !pieces[pieces.length - 1].startsWith("--"))
            throw new Handshake(HSHK_BAD_REQUEST);
        for (int i = 1; i < pieces.length - 1; i++) {
            if (!pieces[i].endsWith("\n"))
                throw new Handshake(HSHK_BAD_REQUEST);
            String part = pieces[i].substring(0, pieces[i].length() - 1);
            int valueStart = part.indexOf("\n\n");
            Matcher name = Pattern.compile("name=([^;\n]+)").matcher(part);
            if (valueStart < 0 || !name.find())
                continue;
            String value = part.substring(valueStart + 2);
            if (part.substring(0, valueStart).contains("filename="))
                fields.fileSize = value.length();
            else
                pairs.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    /**
     * Destinations as the writers list them: XML items with to, id and values, or a key's
     * comma-separated "number@id" entries ("id@number" with idFirst) and their values groups.
     */
    List<Destination> destinations(Fields fields, String itemsPath, String toKey, String valuesKey, boolean idFirst)
            throws Exception {
        List<Destination> list = new ArrayList<>();
        if (fields.pairs == null) {
            for (Fields item : fields.list(itemsPath)) {
                String[] values = item.texts("values/value");
                list.add(new Destination(item.get("to", null), item.get("id", null), values.length == 0 ? null : values));
            }
            return list;
        }
        String to = fields.pairs.get(toKey), values = valuesKey == null ? null : fields.pairs.get(valuesKey);
        String[] groups = values == null ? new String[0] : values.split("__#", -1);
        String[] entries = to == null || to.isEmpty() ? new String[0] : to.split(",");
        for (int i = 0; i < entries.length; i++) {
            String[] parts = entries[i].split("@", 2);
            String number = parts.length == 2 ? parts[idFirst ? 1 : 0] : idFirst ? null : parts[0];
            String id = parts.length == 2 ? parts[idFirst ? 0 : 1] : idFirst ? parts[0] : null;
            list.add(new Destination(number, id, i < groups.length ? groups[i].split("__@", -1) : null));
        }
        return list;
    }

    String send(Fields request, boolean voice) throws Exception {
        StringBuilder sb = new StringBuilder("<messages>");
        for (Fields fields : request.pairs != null ? List.of(request) : request.list("messages/message")) {
            Message message = new Message();
            message.reference = UUID.randomUUID().toString();
            message.category = voice ? VOICE : "ussd".equals(fields.get("category", "category")) ? USSD : SMS;
            message.voiceFileSize = request.fileSize;
            applyContent(message, fields);
            if (voice && message.template == null && message.voiceFileSize <= 0)
                throw new Handshake(HSHK_VOICE_FILE);
            message.state = message.schedule == null ? State.SENT : State.SCHEDULED;
            for (Destination d : destinations(fields, "destinations/item", "to", "values", false))
                add(message, d);
            messages.put(message.reference, message);
            report(sb, message, message.destinations, false);
        }
        return sb.append("</messages>").toString();
    }

    /** Takes the message properties that the request gives; a schedule only comes with its date. */
    void applyContent(Message message, Fields fields) throws Exception {
        String value;
        if ((value = fields.get("text", "text")) != null)
            message.text = value;
        if ((value = fields.get("type", "type")) != null)
            message.type = Integer.parseInt(value);
        if ((value = fields.get("sender", "sender")) != null)
            message.sender = value;
        if ((value = fields.get("wapURL", "wapURL")) != null)
            message.wapURL = value;
        if ((value = fields.get("template", "template")) != null)
            message.template = value;
        if ((value = fields.get("schedule/dateTime", "schedule")) != null) {
            message.schedule = value;
            message.utcOffset = fields.get("schedule/utcOffset", "utcOffset");
            localTime(value, message.utcOffset);
        }
        if ((value = fields.get("notify/url", "notifyURL")) != null) {
            message.notifyURL = value;
            message.notifyAccept = fields.get("notify/accept", "notifyAccept");
        }
        message.personalised = message.category != VOICE && VARIABLE.matcher(message.text).find()
                && !"false".equals(fields.get("isPsnd", "isPsnd"));
    }

    /** Adds a new destination: given an id when it has none, and paid for one unit a part when accepted. */
    void add(Message message, Destination d) {
        d.submitted = now();
        if (d.id == null || d.id.isEmpty())
            d.id = UUID.randomUUID().toString();
        if (route(message, d))
            balance -= d.parts;
        message.destinations.add(d);
    }

    /**
     * Formats the number as the account does (national numbers take the default dial code), finds
     * the route whose dial code starts it, and puts the values into the text. Gives whether the
     * destination is valid; its status follows the message's state.
     */
    boolean route(Message message, Destination d) {
        String number = d.to == null ? "" : d.to.replaceFirst("^(\\+|0+)", "");
        if (number.length() >= nationalMinLength && number.length() <= nationalMaxLength)
            number = defaultDialCode + number;
        d.to = number;
        d.country = "";
        d.message = message.text;
        if (message.personalised && d.values != null) {
            Matcher variable = VARIABLE.matcher(message.text);
            StringBuilder text = new StringBuilder();
            for (int i = 0; variable.find(); i++)
                variable.appendReplacement(text, Matcher.quoteReplacement(i < d.values.length ? d.values[i] : variable.group()));
            d.message = variable.appendTail(text).toString();
        }
        d.parts = 1;
        int[] lengths = typeLengths.get(message.type);
        for (int left = d.message == null ? 0 : d.message.length(); message.category != VOICE && left > lengths[0]; left -= lengths[1])
            d.parts++;
        d.status = message.state == State.SCHEDULED ? DS_SCHEDULED : DS_ENROUTE;
        d.validation = DV_OK;
        for (String[] route : routes) {
            int length = number.length() - route[1].length();
            if (number.startsWith(route[1]) && length >= Integer.parseInt(route[2]) && length <= Integer.parseInt(route[3]))
                d.country = route[0];
        }
        if (d.country.isEmpty()) {
            d.status = DS_DESTINATION;
            d.validation = DV_DESTINATION;
        }
        return d.validation == DV_OK;
    }

    static Destination find(Message message, String id) {
        for (Destination d : message.destinations)
            if (d.id.equals(id))
                return d;
        return null;
    }

    String delivery(Fields request, boolean askedIds) throws Exception {
        Message message = messages.get(request.get("reference", "reference"));
        if (message == null)
            throw new Handshake(HSHK_REFERENCE);
        List<Destination> list = message.destinations;
        if (askedIds) {
            list = new ArrayList<>();
            String to = request.get("to", "to");
            for (String id : request.pairs == null ? request.texts("destinations/id") : to == null ? new String[0] : to.split(",")) {
                Destination d = find(message, id);
                if (d == null)
                    throw new Handshake(HSHK_DESTINATIONS);
                list.add(d);
            }
        }
        for (Destination d : list) {
            if (d.status == DS_ENROUTE) {
                d.status = DS_DELIVERED;
                d.reported = now();
            }
        }
        StringBuilder sb = new StringBuilder("<messages>");
        report(sb, message, list, true);
        return sb.append("</messages>").toString();
    }

    /** A message that is still scheduled, or the handshake that tells why not. */
    Message scheduled(String reference) throws Handshake {
        Message message = messages.get(reference);
        if (message == null || message.state == State.SENT)
            throw new Handshake(HSHK_NOT_SCHEDULED);
        if (message.state != State.SCHEDULED)
            throw new Handshake(message.state == State.CANCELLED ? HSHK_CANCELLED : HSHK_PROCESSED);
        return message;
    }

    String load(Fields request) throws Exception {
        String reference = request.get("reference", "reference");
        List<Message> found = new ArrayList<>();
        if (reference != null) {
            found.add(scheduled(reference));
        } else {
            int category = Integer.parseInt(request.get("category", "category"));
            String from = request.get("dateTime/from", "from"), to = request.get("dateTime/to", "to");
            String offset = request.get("dateTime/utcOffset", "utcoffset");
            for (Message message : messages.values()) {
                if (message.state != State.SCHEDULED || message.category != category)
                    continue;
                LocalDateTime due = localTime(message.schedule, message.utcOffset);
                if (from == null || (!due.isBefore(localTime(from, offset)) && !due.isAfter(localTime(to, offset))))
                    found.add(message);
            }
        }
        if (found.isEmpty())
            return "";
        StringBuilder sb = new StringBuilder("<messages>");
        for (Message message : found) {
            sb.append("<message>");
            element(sb, "reference", message.reference);
            element(sb, "category", message.category);
            if (message.category != VOICE) {
                element(sb, "text", message.text);
                element(sb, "type", message.type);
                element(sb, "isPsnd", message.personalised);
            }
            if (message.wapURL != null)
                element(sb, "wapURL", message.wapURL);
            if (message.sender != null && !message.sender.isEmpty())
                element(sb, "sender", message.sender);
            sb.append("<schedule>");
            element(sb, "dateTime", message.schedule);
            element(sb, "utcOffset", message.utcOffset == null ? "" : message.utcOffset);
            sb.append("</schedule>");
            if (message.notifyURL != null) {
                sb.append("<notify>");
                element(sb, "url", message.notifyURL);
                element(sb, "accept", message.notifyAccept);
                sb.append("</notify>");
            }
            if (message.template != null)
                element(sb, "template", message.template);
            sb.append("</message>");
        }
        return sb.append("</messages>").toString();
    }

    String loadDestinations(Fields request) throws Exception {
        Message message = scheduled(request.get("reference", "reference"));
        StringBuilder sb = new StringBuilder("<destinations>");
        for (Destination d : message.destinations) {
            if (d.status == DS_SCHEDULED) {
                sb.append("<item>");
                element(sb, "to", d.to);
                element(sb, "messageId", d.id);
                values(sb, d.values);
                sb.append("</item>");
            }
        }
        return sb.append("</destinations>").toString();
    }

    String update(Fields request) throws Exception {
        Message message = scheduled(request.get("reference", "reference"));
        applyContent(message, request);
        List<Destination> touched = new ArrayList<>();
        for (Destination d : destinations(request, "destinations/add/item", "to-add", "values-add", false)) {
            add(message, d);
            touched.add(d);
        }
        for (Destination d : destinations(request, "destinations/update/item", "to-update", "values-update", true)) {
            Destination stored = find(message, d.id);
            if (stored == null || stored.status != DS_SCHEDULED)
                throw new Handshake(HSHK_MESSAGE_ID);
            stored.to = d.to;
            stored.values = d.values == null ? stored.values : d.values;
            touched.add(stored);
        }
        for (Destination d : destinations(request, "destinations/delete/item", "to-delete", null, true)) {
            Destination stored = find(message, d.id);
            if (stored == null || stored.status != DS_SCHEDULED)
                throw new Handshake(HSHK_MESSAGE_ID);
            stored.status = DS_DELETED;
            touched.add(stored);
        }
        // the text, the numbers or the values may have changed
        for (Destination d : message.destinations)
            if (d.status == DS_SCHEDULED)
                route(message, d);
        StringBuilder sb = new StringBuilder("<messages>");
        report(sb, message, touched, false);
        return sb.append("</messages>").toString();
    }

    /** One message report, as MessageReportReader and MessageDestinationsReader read it. */
    void report(StringBuilder sb, Message message, List<Destination> list, boolean delivery) {
        boolean rejected = !list.isEmpty() && list.stream().noneMatch(d -> d.validation == DV_OK);
        sb.append("<message>");
        element(sb, "reference", message.reference);
        sb.append("<validation><id>").append(rejected ? MV_DESTINATION : MV_OK).append("</id></validation>");
        element(sb, "category", message.category);
        if (message.category != VOICE) {
            element(sb, "text", message.text);
            element(sb, "type", message.type);
        }
        if (message.sender != null)
            element(sb, "sender", message.sender);
        element(sb, "personalised", message.personalised);
        element(sb, "delivery", delivery);
        element(sb, "destinationsCount", list.size());
        sb.append("<destinations>");
        for (Destination d : list) {
            sb.append("<item>");
            element(sb, "to", d.to);
            element(sb, "country", d.country);
            element(sb, "messageId", d.id);
            if (d.message != null)
                element(sb, "message", d.message);
            sb.append("<status><id>").append(d.status).append("</id></status>");
            sb.append("<validation><id>").append(d.validation).append("</id></validation>");
            element(sb, "messageCount", d.parts);
            element(sb, "submitDateTime", d.submitted);
            if (d.reported != null)
                element(sb, "reportDateTime", d.reported);
            values(sb, d.values);
            sb.append("</item>");
        }
        sb.append("</destinations></message>");
    }

    static void values(StringBuilder sb, String[] values) {
        if (values == null)
            return;
        sb.append("<values>");
        for (String value : values)
            element(sb, "value", value);
        sb.append("</values>");
    }

    static void element(StringBuilder sb, String name, Object value) {
        sb.append('<').append(name).append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A date and time in its UTC offset, or in this machine's time zone without one, as local time here. */
    static LocalDateTime localTime(String dateTime, String utcOffset) {
        LocalDateTime local = LocalDateTime.parse(dateTime, DATE_TIME);
        if (utcOffset == null || utcOffset.isEmpty())
            return local;
        return local.atOffset(ZoneOffset.of(utcOffset)).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
    }

    static String now() {
        return LocalDateTime.now().format(DATE_TIME);
    }
}
