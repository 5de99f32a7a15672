package backend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the EasyFarmer backend's database: the in-memory state of the backend replacement
 * (users, validate codes, listings, collections, agents, messages, ads, pay orders, address tree, files)
 * and the data it ships in stubs/server/data (address.txt, ads.txt, privacy.jsp, ad.png), read from the classpath.
 */
class State {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static class User {
        int loginId;
        String phoneNum, loginName, loginPwd, token;
        String role = "1";          // base role; "2" = international member
        long roleUntil;             // paid role "2" until then
        int totalCount;             // top credits
        int publishCredits;         // paid domestic publishes (productType 3)
        int agentPublishCredits;    // paid agent product publishes (orderType 1 / 5)
        String address = "", sex = "", imageUrl = "";
        List<Long> publishes = new ArrayList<>();       // domestic supply publishes
        List<Long> agentPublishes = new ArrayList<>();  // agent product publishes and edits
        Map<String, Service> services = new LinkedHashMap<>(); // key kind + ":" + type

        String roleId(long now) {
            return roleUntil > now ? "2" : role;
        }

        boolean active(String kind, String type, long now) {
            Service s = services.get(kind + ":" + type);
            return s != null && s.end > now;
        }
    }

    /** A paid service: kind is PayActivity's orderType 2 (agent member), 3 (top), 4 / 40 (view contact). */
    static class Service {
        String kind, type;
        long begin, end;
    }

    /** A domestic (exIm false) or international (exIm true) supply / requirement. */
    static class Item {
        int id, owner;
        boolean exIm, top;
        String sub, type, name, count, mutureDate;
        String provinces = "", citys = "", countys = "", towns = "", mark = "", country = "", companyName = "";
        List<String> imgs = new ArrayList<>(), certs = new ArrayList<>();
        long time, topTime;
    }

    static class Collect {
        int id, userId, itemId;
    }

    static class Agent {
        int id, userId;
        String type, identity = "1", province = "", city = "", towns = "", productName = "", remark = "", topFlag = "";
        List<String> imgs = new ArrayList<>();
        long time;
    }

    static class AgentProduct {
        int id, userId;
        String type, content = "", topFlag = "";
        List<String> imgs = new ArrayList<>();
        long time;
    }

    static class AgentCollect {
        int id, userId, collectLoginId, agentId;
        String type;
    }

    static class Commun {
        int id, a, b;
        String content = "";    // latest chat text, from the chat service's callback
        long time;
        Map<Integer, Integer> status = new HashMap<>();
    }

    static class Ad {
        String endpoint, adType, region, imageURL, sellerURL;
    }

    static class Order {
        String id;
        int userId;
        boolean agent, paid;
        String productType, orderType, type, agentProductId;
        int count, fee;
        long time;
    }

    static class Addr {
        String code, name;
        List<Addr> children = new ArrayList<>();
    }

    static class Stored {
        byte[] data;
        String contentType;
    }

    int nextId = 1;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, String[]> codes = new HashMap<>();     // phone -> {code, expiry millis}
    final Map<String, Boolean> verified = new HashMap<>();   // phone whose code was checked
    final List<Item> items = new ArrayList<>();
    final List<Collect> collects = new ArrayList<>();
    final List<Agent> agents = new ArrayList<>();
    final List<AgentProduct> agentProducts = new ArrayList<>();
    final List<AgentCollect> agentCollects = new ArrayList<>();
    final List<Commun> communs = new ArrayList<>();
    final List<Ad> ads = new ArrayList<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final List<Addr> provinces = new ArrayList<>();
    final Map<String, Addr> addrByCode = new HashMap<>();
    final Map<String, Stored> files = new HashMap<>();
    String privacy = "";

    State() {
        loadAddress();
        loadAds();
        privacy = new String(resource("privacy.jsp"), StandardCharsets.UTF_8);
    }

    int id() {
        return nextId++;
    }

    User userByPhone(String phone) {
        for (User u : users.values()) {
            if (u.phoneNum.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    User user(String id) {
        try {
            return users.get(Integer.parseInt(id.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    Item item(String id, boolean exIm) {
        for (Item i : items) {
            if (String.valueOf(i.id).equals(id) && i.exIm == exIm) {
                return i;
            }
        }
        return null;
    }

    static int today(List<Long> times) {
        LocalDate d = LocalDate.now();
        int n = 0;
        for (long t : times) {
            if (LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(t), ZoneId.systemDefault()).toLocalDate().equals(d)) {
                n++;
            }
        }
        return n;
    }

    static String time(long millis) {
        return LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(TIME);
    }

    /** Adds the days (or months) of a paid service: from its end while it runs, else from now. */
    void extend(User u, String kind, String type, int amount, boolean months) {
        long now = System.currentTimeMillis();
        Service s = u.services.get(kind + ":" + type);
        if (s == null) {
            s = new Service();
            s.kind = kind;
            s.type = type;
            u.services.put(kind + ":" + type, s);
        }
        if (s.end <= now) {
            s.begin = now;
            s.end = now;
        }
        s.end = plus(s.end, amount, months);
    }

    static long plus(long from, int amount, boolean months) {
        LocalDateTime t = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(from), ZoneId.systemDefault());
        t = months ? t.plusMonths(amount) : t.plusDays(amount);
        return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Gives what a paid order bought. */
    void grant(Order o) {
        User u = users.get(o.userId);
        if (u == null) {
            return;
        }
        if (!o.agent) {
            switch (o.productType) {
                case "0": u.totalCount += o.count; break;                        // top credits
                case "1": u.roleUntil = plus(Math.max(u.roleUntil, System.currentTimeMillis()), o.count, true); break;
                case "3": u.publishCredits += o.count; break;                    // paid domestic publish
                default: break;
            }
            return;
        }
        switch (o.orderType) {
            case "1":
            case "5": u.agentPublishCredits += o.count; break;
            case "2": extend(u, "2", o.type, o.count, true); break;
            case "3": extend(u, "3", o.type, o.count, false); break;
            case "4": extend(u, "4", o.type, o.count, false); break;
            case "40": extend(u, "40", o.type, o.count, false); break;
            default: break;
        }
    }

    String store(BackendServer.Upload f) {
        String name = f.filename == null ? "" : f.filename.toLowerCase();
        String ext = name.endsWith(".png") ? ".png" : ".jpg";
        String path = "upload/" + id() + ext;
        Stored s = new Stored();
        s.data = f.data;
        s.contentType = ext.equals(".png") ? "image/png" : "image/jpeg";
        files.put(path, s);
        return path;
    }

    /** Drops the stored pictures named in a comma list (bare file names or relative paths). */
    void dropNamed(List<String> paths, String names) {
        if (names == null) {
            return;
        }
        for (String n : names.split(",")) {
            n = n.trim();
            if (n.isEmpty()) {
                continue;
            }
            for (int i = paths.size() - 1; i >= 0; i--) {
                String p = paths.get(i);
                if (p.equals(n) || p.endsWith("/" + n)) {
                    paths.remove(i);
                    files.remove(p);
                }
            }
        }
    }

    static byte[] resource(String name) {
        try (InputStream in = State.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("missing server data " + name);
            }
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<String> lines(String name) {
        List<String> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new java.io.ByteArrayInputStream(resource(name)), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    out.add(line);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** address.txt: "code name", two spaces of indent per level (province, city, district, town). */
    private void loadAddress() {
        Addr[] parents = new Addr[4];
        for (String line : lines("address.txt")) {
            int indent = 0;
            while (line.charAt(indent) == ' ') {
                indent++;
            }
            int level = indent / 2;
            String[] p = line.trim().split("\\s+", 2);
            Addr a = new Addr();
            a.code = p[0];
            a.name = p[1];
            addrByCode.put(a.code, a);
            if (level == 0) {
                provinces.add(a);
            } else {
                parents[level - 1].children.add(a);
            }
            parents[level] = a;
        }
    }

    /** ads.txt: endpoint, adType, region ("-" = any), image path, seller URL; tab separated. */
    private void loadAds() {
        for (String line : lines("ads.txt")) {
            String[] p = line.split("\t");
            Ad ad = new Ad();
            ad.endpoint = p[0];
            ad.adType = p[1];
            ad.region = p[2].equals("-") ? "" : p[2];
            ad.imageURL = p[3];
            ad.sellerURL = p[4];
            ads.add(ad);
            if (!files.containsKey(ad.imageURL)) {
                Stored s = new Stored();
                s.data = resource(ad.imageURL);
                s.contentType = "image/png";
                files.put(ad.imageURL, s);
            }
        }
    }
}
