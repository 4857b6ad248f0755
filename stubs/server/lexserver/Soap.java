/*
 * Stand-in for the app's server, written from the client's expectations: the SOAP 1.1 service at
 * /webservice/lex (plain) and /webservice/lexsecure (secure). Requests are read by local names
 * (arg0…argN, xsi:nil/null or absent = null); every answer has exactly one <return>.
 */
package lexserver;

import lexserver.Store.Doc;
import lexserver.Store.Domain;
import lexserver.Store.Page;
import lexserver.Store.User;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Soap {

    static final String NS = "http://ws.web.lex.ee.paragraf.rs/";
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    static final Set<String> PLAIN = Set.of("getLoginErrorMessage", "lostPassword", "register", "registerSocialUser", "login");
    static final Set<String> SECURE = Set.of("login", "getAndroidAppInfo", "getAccountInfo", "changePassword", "logout",
            "search", "getLastUpdated", "getRelations", "getSuperHierarchyRelation", "getSubHierarchyRelation",
            "getHistoryRelation", "getDocumentsRelationTypes", "getDocumentsRelationForAct",
            "getDocumentsRelationForOther", "getActParts", "getActPartsRelationTypes", "getActPartsRelationDocuments");

    /** Thrown for a request the service cannot answer; becomes a SOAP Fault (HTTP 500). */
    static final class Fault extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fault(String message) {
            super(message);
        }
    }

    private final Store store;
    private final Domain d;
    private final String[] credentials;
    /** the authenticated caller (secure path only) */
    private final User user;
    private Element op;

    Soap(Store store, Domain d, String[] credentials, User user) {
        this.store = store;
        this.d = d;
        this.credentials = credentials;
        this.user = user;
    }

    /** The response envelope for a request envelope. */
    String answer(byte[] request, boolean secure) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element envelope = f.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
        Element body = child(envelope, "Body");
        op = body == null ? null : firstChild(body);
        if (op == null) throw new Fault("No operation in the request body");
        String name = op.getLocalName();
        if (!(secure ? SECURE : PLAIN).contains(name)) {
            throw new Fault("Cannot find dispatch method for {" + NS + "}" + name);
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\"" + ENV + "\"><S:Body>"
                + "<ns2:" + name + "Response xmlns:ns2=\"" + NS + "\">" + call(name, secure)
                + "</ns2:" + name + "Response></S:Body></S:Envelope>";
    }

    static String fault(String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\"" + ENV + "\"><S:Body><S:Fault>"
                + "<faultcode>S:Server</faultcode><faultstring>" + esc(message) + "</faultstring>"
                + "</S:Fault></S:Body></S:Envelope>";
    }

    private String call(String name, boolean secure) {
        switch (name) {
            case "login": return secure ? login(user, str(0)) : loginWithPassword();
            case "getLoginErrorMessage": return "<return>" + esc(loginErrorMessage(str(0))) + "</return>";
            case "getAndroidAppInfo": return appInfo(str(0));
            case "getAccountInfo": return accountInfo();
            case "changePassword": return changePassword(str(0), str(1));
            case "lostPassword": return lostPassword(str(0));
            case "register": return register();
            case "registerSocialUser": return registerSocialUser(str(0), str(1));
            case "logout": return logout(str(0));
            case "search": return result(store.search(d, searchRequest(child(op, "arg0"))));
            case "getLastUpdated": return result(store.lastUpdated(d, num(0), num(1), num(2), num(3), str(4)));
            case "getRelations": return relations(num(0));
            case "getSuperHierarchyRelation": return result(new Page(store.supers(d, num(0)), num(1), num(2)));
            case "getSubHierarchyRelation": return result(new Page(store.subs(d, num(0)), num(1), num(2)));
            case "getHistoryRelation": return result(new Page(store.history(d, num(0)), num(1), num(2)));
            case "getDocumentsRelationTypes": return items(Store.types(store.related(d, num(0))));
            case "getDocumentsRelationForAct": return result(new Page(ofType(store.related(d, num(0)), 5000), num(2), num(3)));
            case "getDocumentsRelationForOther": return result(new Page(ofType(store.related(d, num(0)), num(2)), num(3), num(4)));
            case "getActParts": return items(store.actParts(d, num(0)));
            case "getActPartsRelationTypes": return items(Store.types(store.partDocs(d, num(0), str(1))));
            case "getActPartsRelationDocuments":
                return result(new Page(ofType(store.partDocs(d, num(0), str(2)), num(1)), num(3), num(4)));
            default: throw new Fault("Unknown operation " + name);
        }
    }

    // ---- operations ----

    private String login(User u, String email) {
        boolean social = u.accountType == 1 || u.accountType == 2;
        if (social && !Store.empty(email)) u.email = email.trim();
        if (social && Store.empty(u.email)) return error("NEEDEMAIL");
        Store.Session s = store.newSession(u);
        return "<return>" + leaf("sessionUsername", s.username) + leaf("sessionPassword", s.password) + "</return>";
    }

    /** The deprecated form: credentials as arguments, failure in-band. */
    private String loginWithPassword() {
        User u = store.authenticate(new String[]{str(0), str(1)}, d);
        return u == null ? error("LOGIN") : login(u, null);
    }

    private String loginErrorMessage(String username) {
        if (credentials != null && credentials[0].equals(username)) {
            String reason = store.denial(username, credentials[1], d);
            if (reason != null) return reason;
        }
        String recorded = username == null ? null : store.failures.get(username);
        if (recorded != null) return recorded;
        if (username == null || !store.users.containsKey(username)) return "Korisničko ime ne postoji.";
        return "Prijava nije uspela. Pokušajte ponovo.";
    }

    private String appInfo(String clientVersion) {
        Store.App app = store.app;
        String fields = leaf("version", app.version) + leaf("productUri", app.productUri)
                + leaf("altProductUri", app.altProductUri) + leaf("videoHelpSearchUri", app.videoHelpSearchUri);
        boolean supported = clientVersion != null && compareVersions(clientVersion, app.minVersion) >= 0;
        return "<return>" + (supported ? "" : leaf("error", "NOT_SUPPORTED")) + fields + "</return>";
    }

    /** Numeric comparison of dotted versions ("1.10" > "1.9"); non-numeric parts compare as text. */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(p), Long.parseLong(q));
            } catch (NumberFormatException e) {
                c = p.compareTo(q);
            }
            if (c != 0) return c;
        }
        return 0;
    }

    private String accountInfo() {
        String[] kinds = {"Pretplatnički nalog", "Nalog preko Facebook naloga", "Nalog preko Google naloga", "Besplatan nalog"};
        User u = user;
        return "<return>"
                + leaf("accountInfo", Store.empty(u.accountInfo) ? kinds[u.accountType] : u.accountInfo)
                + leaf("email", Store.empty(u.email) ? u.username : u.email)
                + leaf("phone", Store.empty(u.phone) ? "-" : u.phone)
                + leaf("name", Store.empty(u.name) ? u.username : u.name) + "</return>";
    }

    private String changePassword(String oldPassword, String newPassword) {
        if (oldPassword == null || !oldPassword.equals(user.password) || Store.empty(newPassword)) {
            return error("REGISTRATION");
        }
        user.password = newPassword;
        return status();
    }

    private String lostPassword(String username) {
        User u = username == null ? null : store.users.get(username.trim());
        if (u == null || Store.empty(u.email)) return error("REGISTRATION");
        return "<return>" + leaf("email", u.email) + "</return>";
    }

    /** A free account from the Basic credentials; it must be verified before it can log in. */
    private String register() {
        if (credentials == null || Store.empty(credentials[0]) || Store.empty(credentials[1])
                || store.users.containsKey(credentials[0])) {
            return error("REGISTRATION");
        }
        User u = store.newUser(credentials[0], credentials[1], 3, false, d);
        u.email = credentials[0];
        return status();
    }

    private String registerSocialUser(String fullName, String email) {
        if (credentials == null) return error("REGISTRATION");
        String username = credentials[0];
        int type = username.endsWith("@facebook.com") ? 1 : username.endsWith("@google.com") ? 2 : 0;
        User u = store.users.get(username);
        if (type == 0 || (u != null && (u.accountType != type || !u.password.equals(credentials[1])))) {
            return error("REGISTRATION");
        }
        if (u == null) u = store.newUser(username, credentials[1], type, true, d);
        if (Store.empty(u.name)) u.name = Store.empty(fullName) ? null : fullName;
        if (Store.empty(u.email)) u.email = Store.empty(email) ? null : email.trim();
        return status();
    }

    private String logout(String sessionUsername) {
        Store.Session s = sessionUsername == null ? null : store.sessions.get(sessionUsername);
        if (s == null || !s.user.equals(user.username)) return error("LOGOUT");
        store.sessions.remove(sessionUsername);
        return status();
    }

    private String relations(int id) {
        return "<return>" + leaf("hierarchyRelated", store.hierarchyRelated(d, id))
                + leaf("historyRelated", !store.history(d, id).isEmpty())
                + leaf("documentsRelated", !store.related(d, id).isEmpty())
                + leaf("actPartsRelated", !store.actParts(d, id).isEmpty()) + "</return>";
    }

    private Store.SearchRequest searchRequest(Element e) {
        Store.SearchRequest r = new Store.SearchRequest();
        if (e == null || nil(e)) return r;
        r.limitFrom = num(text(e, "limitFrom"), r.limitFrom);
        r.limitRange = num(text(e, "limitRange"), r.limitRange);
        r.documentType = num(text(e, "documentType"), r.documentType);
        r.sortType = num(text(e, "sortType"), r.sortType);
        r.level = num(text(e, "level"), 0);
        r.actType = num(text(e, "actType"), 0);
        r.title = text(e, "title");
        r.keywords = text(e, "keywords");
        r.amendments = "true".equalsIgnoreCase(trim(text(e, "amendments")));
        r.publisherYear = text(e, "publisherYear");
        r.publisherNumber = text(e, "publisherNumber");
        return r;
    }

    private static List<Doc> ofType(List<Doc> docs, int type) {
        Predicate<Doc> p = x -> x.type == type;
        return docs.stream().filter(p).collect(Collectors.toList());
    }

    // ---- response pieces ----

    private String result(Page page) {
        StringBuilder sb = new StringBuilder("<return><count>").append(page.count).append("</count>");
        for (Doc x : page.docs) {
            sb.append("<docs>");
            for (Map.Entry<String, Object> e : store.fields(d, user, x).entrySet()) sb.append(leaf(e.getKey(), e.getValue()));
            sb.append("</docs>");
        }
        return sb.append("</return>").toString();
    }

    private static String items(List<?> values) {
        StringBuilder sb = new StringBuilder("<return>");
        for (Object v : values) sb.append(leaf("item", v));
        return sb.append("</return>").toString();
    }

    private static String error(String code) {
        return "<return>" + leaf("error", code) + "</return>";
    }

    private static String status() {
        return "<return>" + leaf("status", "OK") + "</return>";
    }

    /** A text element, or nothing for a null value. */
    static String leaf(String name, Object value) {
        return value == null ? "" : "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- request reading ----

    private String str(int i) {
        return text(op, "arg" + i);
    }

    private int num(int i) {
        return num(str(i), 0);
    }

    private static int num(String s, int absent) {
        if (s == null || s.trim().isEmpty()) return absent;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new Fault("Not an integer: " + s);
        }
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /** The text of the named child; null when it is absent or nil. */
    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null || nil(e) ? null : e.getTextContent();
    }

    private static boolean nil(Element e) {
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            Node a = e.getAttributes().item(i);
            String local = a.getLocalName() != null ? a.getLocalName() : a.getNodeName();
            if ((local.equals("nil") || local.equals("null")) && (a.getNodeValue().trim().equals("true") || a.getNodeValue().trim().equals("1"))) {
                return true;
            }
        }
        return false;
    }

    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) return (Element) n;
        }
        return null;
    }

    private static Element firstChild(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }
}
