/*
 * Stand-in for the mailbox service and the state sign-in pages, which can't be had here. One HTTPS
 * server on 127.0.0.1:443 answers for both https://pretinac.gov.hr and https://mailbox.example
 * (the certificate in pretinac.p12 names both; the JVM resolves both names to this machine through
 * the hosts file beside it and trusts the certificate, see pom.xml). It keeps real state in memory:
 * citizens with their messages, maps and attachments, installations with their PIN and failed
 * attempts, and sessions. deliver() is the senders' side: it puts new mail into a mailbox.
 */
package mailbox.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import hr.obderia.u03.kp.model.Attachment;
import hr.obderia.u03.kp.model.Message;
import hr.obderia.u03.kp.model.MessagePresentation;
import hr.obderia.u03.kp.model.Personalization;
import hr.obderia.u03.kp.model.PersonalizedMap;
import hr.obderia.u03.kp.model.Sender;
import hr.obderia.u03.kp.model.helper.MessagePresentationResponse;
import hr.obderia.u03.kp.model.helper.MessageResponse;
import hr.obderia.u03.kp.model.helper.UnreadMessages;
import hr.obderia.u03.kp.model.mobile.UserInitializeResponse;
import hr.obderia.u03.kp.model.mobile.UserRequestBody;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MailboxServer {

    public static final String SIGN_IN_URL = "https://pretinac.gov.hr/KorisnickiPretinac/secure/home/";
    private static final String MOBILE = "/KorisnickiPretinac/mobile/secure/home/";
    private static final String COOKIE = "KPSESSION";

    private static MailboxServer instance;

    private final Map<String, Citizen> citizens = new HashMap<>();
    private final Map<String, Installation> installations = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Integer, byte[]> attachmentBytes = new HashMap<>();
    private int nextId;
    private long lastTime;

    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime()))
            .create();

    private static class Citizen {
        String oib;
        String name;
        final List<Message> messages = new ArrayList<>();
        final List<PersonalizedMap> maps = new ArrayList<>();
    }

    private static class Installation {
        String oib;
        String pin;
        int level;
        int failedAttempts;
        String pushToken;
    }

    private static class Session {
        String oib;
        int level;
    }

    /**
     * Starts the server once for this JVM and empties its state.
     */
    public static synchronized MailboxServer start() throws Exception {
        if (instance == null) {
            instance = new MailboxServer();
            instance.listen();
        }
        instance.reset();
        return instance;
    }

    public synchronized void reset() {
        citizens.clear();
        installations.clear();
        sessions.clear();
        attachmentBytes.clear();
        nextId = 1;
    }

    private void listen() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    // ---- the senders' side and what runs and tests look at ----

    /**
     * Puts a new unread message into the citizen's inbox; each name in attachmentNames ("racun.pdf")
     * becomes an attachment with bytes of its own.
     */
    public synchronized Message deliver(String oib, String senderName, String senderShortName, String subject,
                                        String content, int securityLevel, String... attachmentNames) {
        Message message = new Message();
        message.setId(nextId++);
        message.setMessageUuid(UUID.randomUUID().toString());
        Sender sender = new Sender();
        sender.setName(senderName);
        sender.setShortName(senderShortName);
        message.setSender(sender);
        message.setSubject(subject);
        message.setContent(content);
        Date now = now();
        message.setReceiveTime(now);
        message.setSendTime(now);
        message.setChangeTime(now);
        message.setState("N");
        message.setStatus("P");
        message.setSecurityLevel(String.valueOf(securityLevel));
        List<Attachment> attachments = new ArrayList<>();
        for (String fileName : attachmentNames) {
            int dot = fileName.lastIndexOf('.');
            byte[] bytes = ("Privitak " + fileName + " poruke " + subject + "\n").repeat(40).getBytes(StandardCharsets.UTF_8);
            Attachment attachment = new Attachment(nextId++, message.getId(), fileName.substring(0, dot),
                    null, fileName, subject, 1, bytes.length);
            attachment.setExtension(fileName.substring(dot + 1));
            attachment.setMimeType("pdf".equals(attachment.getExtension()) ? "application/pdf" : "text/plain");
            attachment.setPath("attachment?id=" + attachment.getId());
            attachmentBytes.put(attachment.getId(), bytes);
            attachments.add(attachment);
        }
        message.setAttachmentList(attachments);
        message.setAttachmentFlag(!attachments.isEmpty());
        citizen(oib).messages.add(message);
        return message;
    }

    public synchronized PersonalizedMap addMap(String oib, String name) {
        List<PersonalizedMap> maps = citizen(oib).maps;
        PersonalizedMap map = new PersonalizedMap(nextId++, 1, name, maps.size() + 1);
        maps.add(map);
        return map;
    }

    public synchronized Message message(String uuid) {
        for (Citizen citizen : citizens.values()) {
            Message message = find(citizen, uuid);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    /**
     * The sender takes a message back: the mailbox no longer has it.
     */
    public synchronized void withdraw(String uuid) {
        for (Citizen citizen : citizens.values()) {
            citizen.messages.remove(find(citizen, uuid));
        }
    }

    public synchronized List<PersonalizedMap> maps(String oib) {
        return new ArrayList<>(citizen(oib).maps);
    }

    public synchronized boolean hasInstallation(String installationId) {
        return installations.containsKey(installationId);
    }

    /**
     * Drops an installation; requests that name it are then answered as for an unknown one.
     */
    public synchronized void forget(String installationId) {
        installations.remove(installationId);
    }

    public synchronized String pushToken(String installationId) {
        return installations.get(installationId).pushToken;
    }

    /**
     * True while the session named in a Cookie or Set-Cookie value is open.
     */
    public synchronized boolean hasSession(String cookie) {
        return sessions.containsKey(sessionId(cookie));
    }

    public synchronized void endSessions() {
        sessions.clear();
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.endsWith("/secure/home/eGradani.html") || path.endsWith("/secure/home/reauth.html")) {
                signIn(exchange, query);
            } else if (path.endsWith("/secure/home/userMailbox.html")) {
                send(exchange, 200, "text/html", "<html><body>Korisnički pretinac</body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/uputeokp/mPretinac_Android.pdf")) {
                send(exchange, 200, "application/pdf", pdf());
            } else if (path.equals(MOBILE + "user/loginAttempt")) {
                loginAttempt(exchange);
            } else if (path.startsWith(MOBILE)) {
                Session session = sessions.get(sessionId(exchange.getRequestHeaders().getFirst("Cookie")));
                if (session == null) {
                    send(exchange, 901, "text/plain", new byte[0]);
                } else {
                    mobile(exchange, path.substring(MOBILE.length()), query, session);
                }
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Whoever plays the browser names the citizen (oib, name) and the level of the credential
     * (level); reauth.html refuses a level below minAuthnLevel.
     */
    private void signIn(HttpExchange exchange, Map<String, String> query) throws IOException {
        int level = Integer.parseInt(query.getOrDefault("level", "2"));
        if (level < Integer.parseInt(query.getOrDefault("minAuthnLevel", "0"))) {
            send(exchange, 403, "text/html", "<html><body>Preniska razina vjerodajnice</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Citizen citizen = citizen(query.get("oib"));
        if (query.containsKey("name")) {
            citizen.name = query.get("name");
        }
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + newSession(citizen.oib, level) + "; Path=/");
        exchange.getResponseHeaders().add("Location", SIGN_IN_URL + "userMailbox.html");
        send(exchange, 302, "text/html", new byte[0]);
    }

    private void loginAttempt(HttpExchange exchange) throws IOException {
        UserRequestBody body = gson.fromJson(body(exchange), UserRequestBody.class);
        Installation installation = installations.get(body.getInstalationId());
        if (installation == null) {
            json(exchange, 409, 0);
        } else if (!installation.pin.equals(new String(body.getPin()))) {
            installation.failedAttempts++;
            if (installation.failedAttempts >= 3) {
                installations.remove(body.getInstalationId());
            }
            json(exchange, 203, installation.failedAttempts);
        } else {
            installation.failedAttempts = 0;
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + newSession(installation.oib, installation.level) + "; Path=/");
            json(exchange, 200, 0);
        }
    }

    private void mobile(HttpExchange exchange, String operation, Map<String, String> query, Session session) throws IOException {
        Citizen citizen = citizen(session.oib);
        if (operation.equals("user/initialize")) {
            UserRequestBody body = gson.fromJson(body(exchange), UserRequestBody.class);
            Installation installation = new Installation();
            installation.oib = citizen.oib;
            installation.pin = new String(body.getPin());
            installation.level = session.level;
            String installationId = UUID.randomUUID().toString();
            installations.put(installationId, installation);
            json(exchange, 200, new UserInitializeResponse(citizen.name, citizen.oib, installationId,
                    String.valueOf(session.level), personalization(citizen)));
        } else if (operation.equals("user/uninitialize")) {
            if (installations.remove(gson.fromJson(body(exchange), UserRequestBody.class).getInstalationId()) == null) {
                json(exchange, 409, 0);
            } else {
                json(exchange, 200, 200);
            }
        } else if (operation.equals("user/logout")) {
            sessions.values().remove(session);
            json(exchange, 200, 200);
        } else if (operation.equals("user/gcm")) {
            UserRequestBody body = gson.fromJson(body(exchange), UserRequestBody.class);
            Installation installation = installations.get(body.getInstalationId());
            if (installation != null) {
                installation.pushToken = body.getRegistartionId();
            }
            json(exchange, 200, installation != null);
        } else if (operation.equals("messages/all")) {
            long since = Long.parseLong(query.getOrDefault("date", "0"));
            MessagePresentationResponse response = new MessagePresentationResponse();
            for (Message message : citizen.messages) {
                if (message.getChangeTime().getTime() >= since) {
                    response.getListMessagePresentation().add(presentation(message));
                }
            }
            response.setUnreadMessages(unread(citizen));
            json(exchange, 200, response);
        } else if (operation.equals("maps")) {
            if ("POST".equals(exchange.getRequestMethod())) {
                List<PersonalizedMap> maps = gson.fromJson(body(exchange), Personalization.class).getPersonalizedMapList();
                citizen.maps.clear();
                for (PersonalizedMap map : maps) {
                    citizen.maps.add(new PersonalizedMap(map.getId() > 0 ? map.getId() : nextId++, 1, map.getName(), citizen.maps.size() + 1));
                }
            }
            json(exchange, 200, personalization(citizen));
        } else if (operation.equals("message")) {
            Message message = find(citizen, query.get("uuid"));
            if (message == null) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            change(message).setState("P");
            MessageResponse response = new MessageResponse();
            response.setMessage(message);
            response.setUnreadMessages(unread(citizen));
            json(exchange, 200, response);
        } else if (operation.equals("attachment")) {
            byte[] bytes = attachmentBytes.get(Integer.parseInt(query.get("id")));
            send(exchange, bytes == null ? 404 : 200, "application/octet-stream", bytes == null ? new byte[0] : bytes);
        } else if (operation.startsWith("message/mark/") || operation.startsWith("message/move/")) {
            String action = operation.substring("message/mark/".length());
            List<Message> selected = new ArrayList<>();
            // the client's template encodes the already encoded "&" once more: "%2526" arrives
            for (String uuid : URLDecoder.decode(query.getOrDefault("uuids", ""), StandardCharsets.UTF_8).split("&")) {
                Message message = find(citizen, uuid);
                if (message == null) {
                    json(exchange, 200, responseMessage(404, "Poruka ne postoji.", citizen));
                    return;
                }
                selected.add(message);
            }
            for (Message message : selected) {
                apply(citizen, message, operation.startsWith("message/mark/"), action, query.get("mapId"));
            }
            json(exchange, 200, responseMessage(200, operation.startsWith("message/mark/")
                    ? "Poruke su označene." : "Poruke su premještene.", citizen));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private void apply(Citizen citizen, Message message, boolean mark, String action, String mapId) {
        change(message);
        switch (action) {
            case "read": message.setState("P"); break;
            case "unread": message.setState("N"); break;
            case "highlight": message.setHighlighted(true); break;
            case "unhighlight": message.setHighlighted(false); break;
            case "inbox": message.setStatus("P"); message.setMapId(0); break;
            case "archive": message.setStatus("A"); message.setMapId(0); break;
            case "trash": message.setStatus("I"); message.setMapId(0); break;
            case "empty": citizen.messages.remove(message); break;
            case "map": message.setStatus("M"); message.setMapId(Integer.parseInt(mapId)); break;
            default: throw new IllegalArgumentException((mark ? "mark " : "move ") + action);
        }
    }

    // ---- helpers ----

    private Citizen citizen(String oib) {
        Citizen citizen = citizens.get(oib);
        if (citizen == null) {
            citizen = new Citizen();
            citizen.oib = oib;
            citizens.put(oib, citizen);
        }
        return citizen;
    }

    private String newSession(String oib, int level) {
        Session session = new Session();
        session.oib = oib;
        session.level = level;
        String id = UUID.randomUUID().toString();
        sessions.put(id, session);
        return id;
    }

    private static String sessionId(String cookie) {
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE)) {
                    return pair[1];
                }
            }
        }
        return "";
    }

    private Date now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return new Date(lastTime);
    }

    private Message change(Message message) {
        message.setChangeTime(now());
        return message;
    }

    private static Message find(Citizen citizen, String uuid) {
        for (Message message : citizen.messages) {
            if (message.getMessageUuid().equals(uuid)) {
                return message;
            }
        }
        return null;
    }

    private static Personalization personalization(Citizen citizen) {
        Personalization personalization = new Personalization(new ArrayList<>(citizen.maps));
        personalization.setUserId(1);
        return personalization;
    }

    private static MessagePresentation presentation(Message message) {
        MessagePresentation presentation = new MessagePresentation();
        presentation.setMessageId(message.getId());
        presentation.setMessageUuid(message.getMessageUuid());
        presentation.setSenderName(message.getSender().getName());
        presentation.setSenderShortName(message.getSender().getShortName());
        presentation.setSubject(message.getSubject());
        presentation.setReceiveTime(message.getReceiveTime());
        presentation.setState(message.getState());
        presentation.setStatus(message.getStatus());
        presentation.setAttachmentFlag(message.isAttachmentFlag());
        presentation.setMapId(message.getMapId());
        presentation.setHighlighted(message.isHighlighted());
        presentation.setSecurityLevel(message.getSecurityLevel());
        return presentation;
    }

    private static UnreadMessages unread(Citizen citizen) {
        UnreadMessages unread = new UnreadMessages();
        for (Message message : citizen.messages) {
            if (!"N".equals(message.getState())) {
                continue;
            }
            switch (message.getStatus()) {
                case "P": unread.addToInbox(1); break;
                case "A": unread.addToArchived(1); break;
                case "I": unread.addToTrash(1); break;
                case "M": unread.addToMap(message.getMapId(), 1); break;
                default: break;
            }
            if (message.isHighlighted()) {
                unread.addToHighlighted(1);
            }
        }
        return unread;
    }

    private static Map<String, Object> responseMessage(int code, String text, Citizen citizen) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("code", code);
        response.put("text", text);
        response.put("unreadMessages", unread(citizen));
        return response;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String part : rawQuery.split("&")) {
                String[] pair = part.split("=", 2);
                query.put(pair[0], pair.length < 2 ? "" : URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private void json(HttpExchange exchange, int status, Object value) throws IOException {
        send(exchange, status, "application/json;charset=UTF-8", gson.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] pdf() {
        return ("%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n"
                + "2 0 obj <</Type /Pages /Kids [3 0 R] /Count 1>> endobj\n"
                + "3 0 obj <</Type /Page /Parent 2 0 R /MediaBox [0 0 200 100]>> endobj\n"
                + "trailer <</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII);
    }
}
