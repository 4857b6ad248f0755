/*
 * Stand-in for the app's server, written from the client's expectations: the REST endpoints under
 * /webservice/lexsecure/rest (the user's lists, their documents, e-press years and numbers, and the
 * push token). JSON carries only the keys the client's beans accept.
 */
package lexserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import lexserver.Store.Doc;
import lexserver.Store.Domain;
import lexserver.Store.MyList;
import lexserver.Store.User;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.stream.Collectors;

final class Rest {

    /** An answer: status, JSON body (or null for none) and the Rows-Count header (or null). */
    static final class Reply {
        final int status;
        final Object json;
        final Integer rowsCount;

        Reply(int status, Object json, Integer rowsCount) {
            this.status = status;
            this.json = json;
            this.rowsCount = rowsCount;
        }
    }

    static final ObjectMapper JSON = new ObjectMapper();
    private static final Reply OK = new Reply(200, null, null);

    private final Store store;
    private final Domain d;
    private final User user;
    private final Map<String, List<String>> params;

    Rest(Store store, Domain d, User user, Map<String, List<String>> params) {
        this.store = store;
        this.d = d;
        this.user = user;
        this.params = params;
    }

    /** Parameters of a query string or form body: repeated keys and comma-separated values both add values. */
    static Map<String, List<String>> parse(String encoded, Map<String, List<String>> into) {
        if (encoded == null || encoded.isEmpty()) return into;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return into;
    }

    /** path is what follows /webservice/lexsecure/rest */
    Reply handle(String method, String path) {
        String[] p = path.replaceAll("^/+|/+$", "").split("/");
        String route = method + " " + (p.length > 0 ? p[0] : "") + "/" + p.length;
        switch (route) {
            case "GET mylist/1": return new Reply(200, listsJson(store.lists(d, user.username), "true".equals(param("c"))), null);
            case "PUT mylist/1": return createList(param("t"));
            case "GET mylist/2":
                if (p[1].equals("all")) return allLists(param("t"));
                break;
            case "POST mylist/2": return renameList(id(p[1]), param("t"));
            case "DELETE mylist/2": return deleteList(id(p[1]));
            case "POST document/1": return addDocuments(ints("ids"), ints("lids"));
            case "DELETE document/1": return removeDocuments(ints("ids"), ints("lid"));
            case "GET document/2":
                if (p[1].equals("listids")) return new Reply(200, listIds(ints("id")), null);
                if (p[1].equals("inlist")) return inList();
                break;
            case "POST document/2": return addDocuments(List.of(id(p[1])), ints("lid"));
            case "DELETE document/2": return removeDocuments(List.of(id(p[1])), ints("lid"));
            case "GET document/3":
                if (p[2].equals("listids")) return new Reply(200, listIds(List.of(id(p[1]))), null);
                break;
            case "GET documentType/3":
                if (p[2].equals("year")) return new Reply(200, publisherValues(id(p[1]), null), null);
                break;
            case "GET documentType/4":
                if (p[3].equals("number")) return new Reply(200, publisherValues(id(p[1]), p[2]), null);
                break;
            case "POST fcm/1":
                user.fcmToken = param("token");
                return OK;
            default:
                break;
        }
        return new Reply(404, null, null);
    }

    // ---- lists ----

    private List<Map<String, Object>> listsJson(List<MyList> lists, boolean counts) {
        return lists.stream().map(l -> listJson(l, counts)).collect(Collectors.toList());
    }

    /** {id, title, quantity, user}; user is null for the favourites list. */
    private static Map<String, Object> listJson(MyList l, boolean counts) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", l.id);
        m.put("title", l.title);
        if (counts) m.put("quantity", String.valueOf(l.items.size()));
        m.put("user", l.favourites ? null : l.owner);
        return m;
    }

    private Reply allLists(String title) {
        String t = Store.fold(title);
        return new Reply(200, listsJson(store.lists(d, user.username).stream()
                .filter(l -> Store.fold(l.title).contains(t)).collect(Collectors.toList()), true), null);
    }

    /** A retried create (same title) answers with the list already made. */
    private Reply createList(String title) {
        if (title == null || title.trim().isEmpty() || title.trim().length() > 100) return new Reply(400, null, null);
        for (MyList l : store.lists(d, user.username)) {
            if (l.title.equalsIgnoreCase(title.trim())) return new Reply(200, listJson(l, true), null);
        }
        return new Reply(200, listJson(store.newList(d, user.username, title.trim()), true), null);
    }

    private Reply renameList(int id, String title) {
        MyList l = store.list(d, user.username, id);
        if (l == null) return new Reply(404, null, null);
        if (l.favourites) return new Reply(403, null, null);
        if (title == null || title.trim().isEmpty() || title.trim().length() > 100) return new Reply(400, null, null);
        for (MyList other : store.lists(d, user.username)) {
            if (other != l && other.title.equalsIgnoreCase(title.trim())) return new Reply(409, null, null);
        }
        l.title = title.trim();
        return OK;
    }

    private Reply deleteList(int id) {
        MyList l = store.list(d, user.username, id);
        if (l == null) return new Reply(404, null, null);
        if (l.favourites) return new Reply(403, null, null);
        d.lists.remove(l);
        return OK;
    }

    // ---- documents in lists ----

    private Reply addDocuments(List<Integer> docIds, List<Integer> listIds) {
        List<MyList> targets = new ArrayList<>();
        for (int lid : listIds) {
            MyList l = store.list(d, user.username, lid);
            if (l == null) return new Reply(404, null, null);
            targets.add(l);
        }
        for (int id : docIds) if (!d.byId.containsKey(id)) return new Reply(404, null, null);
        for (MyList l : targets) for (int id : docIds) store.add(l, id);
        return OK;
    }

    /** From the given lists, or from all of the caller's lists when none is given. */
    private Reply removeDocuments(List<Integer> docIds, List<Integer> listIds) {
        List<MyList> from = store.lists(d, user.username);
        if (!listIds.isEmpty()) from = from.stream().filter(l -> listIds.contains(l.id)).collect(Collectors.toList());
        for (MyList l : from) for (int id : docIds) l.items.remove(id);
        return OK;
    }

    /** Ids of the caller's lists that hold any of the documents. */
    private List<Integer> listIds(List<Integer> docIds) {
        return store.lists(d, user.username).stream().filter(l -> docIds.stream().anyMatch(l.items::containsKey))
                .map(l -> l.id).collect(Collectors.toList());
    }

    /** One page of a list's documents (or of all the caller's lists), newest addition first. */
    private Reply inList() {
        List<Integer> lid = ints("lid");
        Map<Integer, Long> added = new HashMap<>();
        for (MyList l : store.lists(d, user.username)) {
            if (lid.isEmpty() || lid.contains(l.id)) l.items.forEach((id, seq) -> added.merge(id, seq, Math::max));
        }
        List<Doc> docs = added.entrySet().stream().sorted(Map.Entry.<Integer, Long>comparingByValue().reversed())
                .map(e -> d.byId.get(e.getKey())).filter(Objects::nonNull).collect(Collectors.toList());
        Store.Page page = new Store.Page(docs, num("f", 0), num("r", 25));
        List<Map<String, Object>> beans = new ArrayList<>();
        for (Doc x : page.docs) {
            Map<String, Object> m = store.fields(d, user, x);
            m.put("hierarchyRelated", store.hierarchyRelated(d, x.id));
            m.put("historyRelated", !store.history(d, x.id).isEmpty());
            m.put("documentRelated", !store.related(d, x.id).isEmpty());
            m.put("actPartRelated", !store.actParts(d, x.id).isEmpty());
            beans.add(m);
        }
        return new Reply(200, beans, page.count);
    }

    /** Distinct publisher years (newest first) or, for a year, distinct numbers (ascending) of a type family. */
    private List<String> publisherValues(int type, String year) {
        Comparator<String> numeric = Comparator.<String>comparingLong(s -> s.matches("\\d+") ? Long.parseLong(s) : Long.MAX_VALUE)
                .thenComparing(Comparator.naturalOrder());
        return d.byId.values().stream()
                .filter(x -> type != 255 && type != 0 && Store.typeMatches(type, x.type))
                .filter(x -> year == null || year.equals(x.year))
                .map(x -> year == null ? x.year : x.number).filter(Objects::nonNull).distinct()
                .sorted(year == null ? numeric.reversed() : numeric).collect(Collectors.toList());
    }

    // ---- parameters ----

    private String param(String name) {
        List<String> v = params.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private List<Integer> ints(String name) {
        List<Integer> out = new ArrayList<>();
        for (String v : params.getOrDefault(name, List.of())) {
            for (String s : v.split(",")) if (!s.trim().isEmpty()) out.add(id(s));
        }
        return out;
    }

    private int num(String name, int absent) {
        String v = param(name);
        return v == null || v.trim().isEmpty() ? absent : id(v);
    }

    private static int id(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + s);
        }
    }
}
