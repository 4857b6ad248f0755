/*
 * Stand-in for the app's server, written from the client's expectations: the data (users, app
 * config, one document corpus per domain with its relations) and the in-memory state built on it
 * (sessions, users' lists, push tokens), plus the queries every endpoint computes from them.
 */
package lexserver;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.Collator;
import java.time.LocalDate;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import rs.paragraf.android.paragraflex.common.utils.CharConvertor;

final class Store {

    /** The data file, read from the classpath or else from this path under the working directory. */
    static final String DATA = "stubs/server/lexserver/data.json";

    /** E-press families: prof-comment id → its Q&A partner (the search UI sends the prof-comment id). */
    static final Map<Integer, Integer> FAMILIES = Map.ofEntries(
            Map.entry(94500, 94550), Map.entry(94140, 94160), Map.entry(51000, 52000),
            Map.entry(60000, 65000), Map.entry(75000, 80000), Map.entry(85000, 86000),
            Map.entry(94300, 94350), Map.entry(92500, 93000), Map.entry(41000, 41500),
            Map.entry(43000, 43500), Map.entry(70000, 70500));

    static final int STYLE_IN_MYLIST = 16384;

    // ---- data file shape (bound by Jackson) ----

    public static class Data {
        public String about;
        public App app;
        public List<User> users;
        public Map<String, String> typeNames;
        public Map<String, Domain> domains;
    }

    public static class App {
        public String version, minVersion, productUri, altProductUri, videoHelpSearchUri;
    }

    public static class User {
        public String username, password, name, email, phone, accountInfo;
        /** 0 subscriber, 1 Facebook, 2 Google, 3 free */
        public int accountType;
        public boolean verified;
        public Set<String> domains = new LinkedHashSet<>();
        String fcmToken;
    }

    public static class Doc {
        public int id, type, level, actType, style;
        public String title, scope, date, keywords, text, year, number;
        public boolean amendment;
        /** article label → article text, in order (acts) */
        public LinkedHashMap<String, String> articles = new LinkedHashMap<>();
        /** optional tabs: their presence adds the tab's URLs */
        public String remark, aboutAct, marked, correction;
        LocalDate day;
    }

    public static class Domain {
        public String name, baseUrl;
        public List<Doc> docs;
        /** [superId, subId] */
        public List<int[]> hierarchy = new ArrayList<>();
        /** groups of versions of one act, oldest first */
        public List<List<Integer>> history = new ArrayList<>();
        /** [docId, docId], both ways */
        public List<int[]> relations = new ArrayList<>();
        /** actId → article label → related document ids */
        public Map<Integer, LinkedHashMap<String, List<Integer>>> partRelations = new HashMap<>();

        String key;
        final Map<Integer, Doc> byId = new LinkedHashMap<>();
        final List<MyList> lists = new ArrayList<>();

        String host() {
            return java.net.URI.create(baseUrl).getHost();
        }
    }

    static final class MyList {
        int id;
        String owner, title;
        boolean favourites;
        /** docId → order of adding */
        final LinkedHashMap<Integer, Long> items = new LinkedHashMap<>();
    }

    static final class Session {
        String username, password, user;
    }

    // ---- state ----

    final App app;
    final Map<String, String> typeNames;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Domain> domains = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    /** username → reason of the last failed authentication */
    final Map<String, String> failures = new HashMap<>();
    private int listSeq = 100;
    private long addSeq;
    private final SecureRandom random = new SecureRandom();
    private final Collator collator = Collator.getInstance(Locale.forLanguageTag("sr-Latn-RS"));

    private Store(Data data) {
        app = data.app;
        typeNames = data.typeNames;
        for (User u : data.users) users.put(u.username, u);
        data.domains.forEach((key, d) -> {
            d.key = key;
            for (Doc doc : d.docs) {
                doc.day = LocalDate.parse(doc.date);
                d.byId.put(doc.id, doc);
            }
            domains.put(key, d);
        });
    }

    static Store load() throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        try (InputStream in = Store.class.getResourceAsStream("data.json")) {
            if (in != null) return new Store(mapper.readValue(in, Data.class));
        }
        try (InputStream in = Files.newInputStream(Path.of(DATA))) {
            return new Store(mapper.readValue(in, Data.class));
        }
    }

    Domain domainByHost(String host) {
        for (Domain d : domains.values()) if (d.host().equalsIgnoreCase(host)) return d;
        return null;
    }

    // ---- users and sessions ----

    /** Why these credentials may not use this domain, or null when they may. */
    String denial(String username, String password, Domain d) {
        User u = username == null ? null : users.get(username);
        if (u == null) return "Korisničko ime ne postoji.";
        if (!u.password.equals(password)) return "Pogrešna lozinka.";
        if (!u.verified) return "Nalog nije aktiviran. Potvrdite registraciju preko linka koji ste dobili e-poštom.";
        if (!u.domains.contains(d.key)) return "Nemate pravo pristupa domenu " + d.name + ".";
        return null;
    }

    /** The user these credentials name, or null after recording why not. */
    User authenticate(String[] credentials, Domain d) {
        if (credentials == null) return null;
        String reason = denial(credentials[0], credentials[1], d);
        if (reason == null) {
            failures.remove(credentials[0]);
            return users.get(credentials[0]);
        }
        failures.put(credentials[0], reason);
        return null;
    }

    Session newSession(User u) {
        Session s = new Session();
        s.username = "s" + hex(8);
        s.password = hex(12);
        s.user = u.username;
        sessions.put(s.username, s);
        return s;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** A document page may be shown to a live session whose user may use this domain. */
    boolean sessionAllowed(String[] credentials, Domain d) {
        if (credentials == null) return false;
        Session s = sessions.get(credentials[0]);
        if (s == null || !s.password.equals(credentials[1])) return false;
        User u = users.get(s.user);
        return u != null && u.domains.contains(d.key);
    }

    User newUser(String username, String password, int accountType, boolean verified, Domain d) {
        User u = new User();
        u.username = username;
        u.password = password;
        u.accountType = accountType;
        u.verified = verified;
        u.domains.add("RS");
        u.domains.add(d.key);
        users.put(username, u);
        return u;
    }

    // ---- documents ----

    static boolean typeMatches(int filter, int type) {
        if (filter == 255 || filter == 0) return true;
        if (filter == 2000) return type == 5000 || type == 1001000;
        return type == filter || Objects.equals(FAMILIES.get(filter), type);
    }

    /** Latin lower case, so that Cyrillic and Latin spellings and any case compare equal. */
    static String fold(String s) {
        return s == null ? "" : CharConvertor.cyrilicToLatin(s).toLowerCase(Locale.ROOT);
    }

    Comparator<Doc> byTitle() {
        return Comparator.<Doc, String>comparing(x -> x.title, collator).thenComparingInt(x -> x.id);
    }

    /** SortTypes ids: 0 title ↑, 3 title ↓, 1 date ↑, 4 date ↓, 5 type ↑, 2 type ↓. */
    Comparator<Doc> sort(int sortType) {
        switch (sortType) {
            case 0: return byTitle();
            case 3: return byTitle().reversed();
            case 1: return Comparator.<Doc, LocalDate>comparing(x -> x.day).thenComparing(byTitle());
            case 4: return Comparator.<Doc, LocalDate>comparing(x -> x.day).reversed().thenComparing(byTitle());
            case 5: return Comparator.<Doc>comparingInt(x -> x.type).thenComparing(byTitle());
            default: return Comparator.<Doc>comparingInt(x -> x.type).reversed().thenComparing(byTitle());
        }
    }

    static final class Page {
        final int count;
        final List<Doc> docs;

        Page(List<Doc> all, int from, int range) {
            count = all.size();
            int start = Math.min(Math.max(from, 0), all.size());
            int end = range <= 0 ? all.size() : Math.min(all.size(), start + range);
            docs = all.subList(start, end);
        }
    }

    List<Doc> docs(Domain d, Predicate<Doc> filter, Comparator<Doc> order) {
        return d.byId.values().stream().filter(filter).sorted(order).collect(Collectors.toList());
    }

    static final class SearchRequest {
        int limitFrom, limitRange = 25, documentType = 255, sortType = 2, level, actType;
        String title, keywords, publisherYear, publisherNumber;
        boolean amendments;
    }

    /**
     * The client also sends the values of search fields its form hides for the chosen type, so a
     * filter applies only where the form shows it: level for concrete types that have levels, act
     * type for acts, keywords except for registers and for "all" on RS, publisher year and number
     * for e-press types.
     */
    Page search(Domain d, SearchRequest r) {
        int t = r.documentType;
        boolean aggregate = t == 255 || t == 0 || t == 2000;
        boolean epress = FAMILIES.containsKey(t) || FAMILIES.containsValue(t);
        int level = aggregate || epress || t == 37000 || t == 100001 ? 0 : r.level;
        int actType = t == 5000 ? r.actType : 0;
        boolean keywordsShown = t != 1001000 && !(t == 255 && d.key.equals("RS"));
        String title = fold(r.title).trim();
        List<String> words = Arrays.stream(fold(keywordsShown ? r.keywords : null).split("\\s+"))
                .filter(w -> !w.isEmpty()).collect(Collectors.toList());
        Predicate<Doc> p = x -> typeMatches(t, x.type)
                && (title.isEmpty() || fold(x.title).contains(title))
                && (words.isEmpty() || words.stream().allMatch(w ->
                        (fold(x.keywords) + " " + fold(x.text) + " " + fold(String.join(" ", x.articles.values()))).contains(w)))
                && (level == 0 || x.level == level)
                && (actType == 0 || x.actType == actType)
                && (r.amendments || !x.amendment)
                && (!epress || empty(r.publisherYear) || r.publisherYear.trim().equals(x.year))
                && (!epress || empty(r.publisherNumber) || r.publisherNumber.trim().equals(x.number));
        return new Page(docs(d, p, sort(r.sortType)), r.limitFrom, r.limitRange);
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Documents of the type filter updated on the given day ("YYYY-M-D"), or on the latest such day. */
    Page lastUpdated(Domain d, int from, int range, int sortType, int typeFilter, String date) {
        LocalDate day;
        if (empty(date)) {
            day = d.byId.values().stream().filter(x -> typeMatches(typeFilter, x.type))
                    .map(x -> x.day).max(Comparator.naturalOrder()).orElse(null);
        } else {
            String[] ymd = date.trim().split("-");
            day = LocalDate.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
        }
        return new Page(docs(d, x -> typeMatches(typeFilter, x.type) && x.day.equals(day), sort(sortType)), from, range);
    }

    List<Doc> supers(Domain d, int id) {
        return linked(d, d.hierarchy.stream().filter(l -> l[1] == id).map(l -> l[0]));
    }

    List<Doc> subs(Domain d, int id) {
        return linked(d, d.hierarchy.stream().filter(l -> l[0] == id).map(l -> l[1]));
    }

    private List<Doc> linked(Domain d, java.util.stream.Stream<Integer> ids) {
        return ids.map(d.byId::get).filter(Objects::nonNull).sorted(byTitle()).collect(Collectors.toList());
    }

    /** The versions of the act docId belongs to, oldest first (empty when it has no other version). */
    List<Doc> history(Domain d, int id) {
        for (List<Integer> group : d.history) {
            if (group.contains(id) && group.size() > 1) {
                return group.stream().map(d.byId::get).filter(Objects::nonNull).collect(Collectors.toList());
            }
        }
        return List.of();
    }

    /** Documents related to docId (relations hold both ways). */
    List<Doc> related(Domain d, int id) {
        List<Integer> ids = new ArrayList<>();
        for (int[] r : d.relations) {
            if (r[0] == id) ids.add(r[1]);
            if (r[1] == id) ids.add(r[0]);
        }
        return linked(d, ids.stream().distinct());
    }

    static List<Integer> types(List<Doc> docs) {
        return docs.stream().map(x -> x.type).distinct().sorted().collect(Collectors.toList());
    }

    /** Article labels of the act that have related documents, in article order. */
    List<String> actParts(Domain d, int actId) {
        Map<String, List<Integer>> rel = d.partRelations.getOrDefault(actId, new LinkedHashMap<>());
        List<String> labels = new ArrayList<>();
        Doc act = d.byId.get(actId);
        if (act != null) {
            for (String label : act.articles.keySet()) if (!partDocs(d, actId, label).isEmpty()) labels.add(label);
        }
        for (String label : rel.keySet()) {
            if (!labels.contains(label) && !partDocs(d, actId, label).isEmpty()) labels.add(label);
        }
        return labels;
    }

    List<Doc> partDocs(Domain d, int actId, String label) {
        Map<String, List<Integer>> rel = d.partRelations.getOrDefault(actId, new LinkedHashMap<>());
        List<Integer> ids = label == null ? List.of() : rel.getOrDefault(label.trim(), List.of());
        return linked(d, ids.stream().distinct());
    }

    boolean hierarchyRelated(Domain d, int id) {
        return !supers(d, id).isEmpty() || !subs(d, id).isEmpty();
    }

    // ---- lists ----

    /** The caller's lists, the favourites list (created on first use) first, then by title. */
    List<MyList> lists(Domain d, String owner) {
        List<MyList> own = d.lists.stream().filter(l -> l.owner.equals(owner)).collect(Collectors.toList());
        if (own.stream().noneMatch(l -> l.favourites)) {
            MyList fav = newList(d, owner, "Omiljeni");
            fav.favourites = true;
            own.add(fav);
        }
        own.sort(Comparator.<MyList>comparingInt(l -> l.favourites ? 0 : 1).thenComparing(l -> l.title, collator));
        return own;
    }

    MyList newList(Domain d, String owner, String title) {
        MyList l = new MyList();
        l.id = ++listSeq;
        l.owner = owner;
        l.title = title;
        d.lists.add(l);
        return l;
    }

    MyList list(Domain d, String owner, int id) {
        for (MyList l : lists(d, owner)) if (l.id == id) return l;
        return null;
    }

    void add(MyList l, int docId) {
        if (!l.items.containsKey(docId)) l.items.put(docId, ++addSeq);
    }

    boolean inAnyList(Domain d, String owner, int docId) {
        return d.lists.stream().anyMatch(l -> l.owner.equals(owner) && l.items.containsKey(docId));
    }

    int style(Domain d, User u, Doc x) {
        return x.style | (u != null && inAnyList(d, u.username, x.id) ? STYLE_IN_MYLIST : 0);
    }

    // ---- document pages ----

    /** The page kinds and their file names; "text" and "about" always exist, the others when the document has them. */
    static final String[][] PAGES = {
            {"url", "text.htm"}, {"aboutUrl", "actmetadeta.htm"}, {"remarkUrl", "remark.htm"},
            {"aboutActUrl", "aboutact.htm"}, {"markedUrl", "text_f.htm"}, {"correctionUrl", "text_i.htm"}};

    static boolean hasPage(Doc x, String file) {
        switch (file) {
            case "remark.htm": return x.remark != null;
            case "aboutact.htm": return x.aboutAct != null;
            case "text_f.htm": return x.marked != null;
            case "text_i.htm": return x.correction != null;
            default: return true;
        }
    }

    static String pageUrl(Domain d, Doc x, boolean cyrillic, String file) {
        return d.baseUrl + "/lex/" + (cyrillic ? "cyr" : "lat") + "/" + x.id + "/" + file;
    }

    /** The document's fields as the client's document bean names them, without null values. */
    Map<String, Object> fields(Domain d, User u, Doc x) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", x.id);
        m.put("title", x.title);
        m.put("type", x.type);
        m.put("scope", x.scope != null ? x.scope : typeNames.getOrDefault(String.valueOf(x.type), "-"));
        m.put("date", String.format("%02d.%02d.%d.", x.day.getDayOfMonth(), x.day.getMonthValue(), x.day.getYear()));
        m.put("style", style(d, u, x));
        for (String[] page : PAGES) {
            if (hasPage(x, page[1])) {
                m.put(page[0], pageUrl(d, x, false, page[1]));
                m.put(page[0] + "Alt", pageUrl(d, x, true, page[1]));
            }
        }
        return m;
    }
}
