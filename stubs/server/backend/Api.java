/*
 * Dispatches each endpoint name through the routes map to a handler that reads and edits the
 * shared State object, then returns a reply map. No handler sends an SMS, reaches a payment
 * service or opens a database.
 */
package backend;

import backend.BackendServer.Raw;
import backend.BackendServer.Req;
import backend.BackendServer.Upload;
import backend.State.Ad;
import backend.State.Addr;
import backend.State.Agent;
import backend.State.AgentCollect;
import backend.State.AgentProduct;
import backend.State.Collect;
import backend.State.Commun;
import backend.State.Item;
import backend.State.Order;
import backend.State.Service;
import backend.State.User;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the EasyFarmer backend's API under /EasyFarmer/: each endpoint the app calls, answered from the
 * in-memory {@link State} with the parameters, keys, status codes and rules the app's callers read.
 * Envelope {status, message, data}; edits answer 201; a wrong or old token answers 10004. chatCallback stands in
 * for the chat service's message callback, which the chat stand-in (com.easemob) posts each text message to.
 */
class Api {

    static final String SUPPLY = "供给";
    static final String REQUIRE = "需求";
    static final int OK = 200, EDITED = 201, BAD = 10003, TOKEN = 10004, NOT_TOP = 10015, USED_UP = 10017,
            NO_TOP_COUNT = 10026, PAY_TOP = 11000, PAY_PUBLISH = 11001, NEED_PAY = 11005, PAY_PLANT_RAISE = 11014,
            PAY_CONTACT = 11015;

    /** The app's price table (pay screens): productType:countMonth and orderType:agentCount to yuan. */
    static final Map<String, Integer> USER_PRICES = new HashMap<>();
    static final Map<String, Integer> AGENT_PRICES = new HashMap<>();
    static {
        USER_PRICES.put("3:1", 5);
        USER_PRICES.put("1:6", 150);
        USER_PRICES.put("1:12", 400);
        USER_PRICES.put("0:1", 1);
        USER_PRICES.put("0:12", 10);
        USER_PRICES.put("0:32", 25);
        USER_PRICES.put("0:65", 50);
        AGENT_PRICES.put("1:1", 5);
        AGENT_PRICES.put("5:1", 5);
        AGENT_PRICES.put("2:1", 99);
        AGENT_PRICES.put("2:3", 259);
        AGENT_PRICES.put("2:6", 499);
        AGENT_PRICES.put("3:2", 15);
        AGENT_PRICES.put("3:5", 35);
        AGENT_PRICES.put("3:10", 59);
        AGENT_PRICES.put("4:3", 10);
        AGENT_PRICES.put("4:90", 85);
        AGENT_PRICES.put("4:180", 480);
        AGENT_PRICES.put("40:2", 10);
        AGENT_PRICES.put("40:30", 130);
    }

    private final State st;
    private final String base;
    private final SecureRandom random = new SecureRandom();
    private final byte[] signKey = new byte[32];
    final Map<String, Function<Req, Object>> routes = new HashMap<>();

    Api(State st, String base) {
        this.st = st;
        this.base = base;
        random.nextBytes(signKey);
        // account & user
        routes.put("login", this::login);
        routes.put("checkPhoneNumForget", this::checkPhoneNumForget);
        routes.put("checkPhoneNum", this::checkPhoneNum);
        routes.put("getValidateCode", this::getValidateCode);
        routes.put("checkValidateCode", this::checkValidateCode);
        routes.put("register", this::register);
        routes.put("resetPassword", this::resetPassword);
        routes.put("showUserInfo", this::showUserInfo);
        routes.put("alertUserInfo", this::alertUserInfo);
        routes.put("showUserInfoAgent", this::showUserInfoAgent);
        routes.put("cancelAccount", this::cancelAccount);
        routes.put("getTotalCount", this::getTotalCount);
        // ads, domestic
        routes.put("showAD", r -> ad("showAD", r));
        routes.put("agentShowAD", r -> ad("agentShowAD", r));
        routes.put("supplyShowList", this::supplyShowList);
        routes.put("getSupplyByCondition", r -> byCondition(r, SUPPLY, "supplyList"));
        routes.put("getRequireByCondition", r -> byCondition(r, REQUIRE, "requirementList"));
        routes.put("supplyRelease", this::supplyRelease);
        routes.put("requireRelease", this::requireRelease);
        routes.put("updatePublish", this::updatePublish);
        routes.put("countReleaseAuthority", this::countReleaseAuthority);
        // international
        routes.put("exImSupplyShowList", this::exImSupplyShowList);
        routes.put("getExImSupplyByCondition", r -> exImByCondition(r, SUPPLY, "exImSupplyList"));
        routes.put("exImGetRequireByCondition", r -> exImByCondition(r, REQUIRE, "exImRequirementList"));
        routes.put("exImSupplyRelease", r -> exImRelease(r, SUPPLY));
        routes.put("exImRequireRelease", r -> exImRelease(r, REQUIRE));
        routes.put("updateExImPublish", this::updateExImPublish);
        // my publishes, top, collections, messages
        routes.put("exImMyPublish", this::exImMyPublish);
        routes.put("delPublish", r -> delPublish(r, false, "supplyId", "requirementId"));
        routes.put("delExImPublish", r -> delPublish(r, true, "exImSupplyId", "exImRequirementId"));
        routes.put("checkPlaceTop", r -> top(r, false));
        routes.put("topPublish", r -> top(r, true));
        routes.put("addCollection", r -> addCollection(r, false, "productId"));
        routes.put("addCollectionExIm", r -> addCollection(r, true, "exImProductId"));
        routes.put("exImCollectionShowList", this::exImCollectionShowList);
        routes.put("delCollection", this::delCollection);
        routes.put("checkMsg", this::checkMsg);
        routes.put("msgShowList", this::msgShowList);
        routes.put("chatCallback", this::chatCallback);
        // wholesalers / agents
        routes.put("getAgentInfoByCondition", this::getAgentInfoByCondition);
        routes.put("getAgentProductInfoDetail", this::getAgentProductInfoDetail);
        routes.put("addCollectionAgent", this::addCollectionAgent);
        routes.put("checkAgentViewTime", this::checkAgentViewTime);
        routes.put("agentCollectionMember", this::agentCollectionMember);
        routes.put("myPublishAgent", this::myPublishAgent);
        routes.put("agentInfoRelease", this::agentInfoRelease);
        routes.put("agentProductRelease", this::agentProductRelease);
        routes.put("delAgentProductInfo", this::delAgentProductInfo);
        routes.put("agentCollectionShowList", this::agentCollectionShowList);
        routes.put("delAgentCollection", this::delAgentCollection);
        // payments
        routes.put("alipayPayRequest", r -> userOrder(r, r.p("totalFee"), true));
        routes.put("payRequest", r -> userOrder(r, r.p("total_fee"), false));
        routes.put("alipayPayAgent", r -> agentOrder(r, true));
        routes.put("payRequestAgent", r -> agentOrder(r, false));
        // address data (no envelope)
        routes.put("queryProvinces", r -> m("provinceList", addrs(st.provinces)));
        routes.put("queryCitys", r -> m("cityList", children(r.p("provincesAddressCode"))));
        routes.put("queryDistricts", r -> m("districtList", children(r.p("cityAddressCode"))));
        routes.put("queryTowns", r -> m("townList", children(r.p("districtsAddressCode"))));
        routes.put("privacy.jsp", r -> new Raw("text/html;charset=UTF-8", st.privacy.getBytes(StandardCharsets.UTF_8)));
    }

    // ------------------------------------------------------------------ helpers

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            out.put((String) kv[i], v == null ? "" : v);
        }
        return out;
    }

    static Map<String, Object> ok(String message, Object data) {
        return m("status", OK, "message", message, "data", data);
    }

    static Map<String, Object> fail(int status, String message) {
        return m("status", status, "message", message, "data", m());
    }

    static Map<String, Object> badToken() {
        return fail(TOKEN, "该帐号已在其他地方登录");
    }

    /** The caller named by userId, if its token is the current one. */
    private User auth(Req r) {
        User u = st.user(r.p("userId"));
        if (u == null || u.token == null || !u.token.equals(r.p("token"))) {
            return null;
        }
        return u;
    }

    static <T> List<T> page(List<T> all, Req r) {
        int page = num(r.p("page"), 1);
        int size = num(r.p("size"), 15);
        if (page < 1 || size < 1) {
            return new ArrayList<>();
        }
        int from = (int) Math.min((long) (page - 1) * size, all.size());
        return new ArrayList<>(all.subList(from, Math.min(from + size, all.size())));
    }

    static int num(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private static final Pattern LEADING_NUMBER = Pattern.compile("^\\s*(\\d+(\\.\\d+)?)");

    static double countValue(String count) {
        Matcher mt = LEADING_NUMBER.matcher(count == null ? "" : count);
        return mt.find() ? Double.parseDouble(mt.group(1)) : Double.MAX_VALUE;
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private List<String> store(Req r, String part) {
        List<String> out = new ArrayList<>();
        for (Upload f : r.files(part)) {
            out.add(st.store(f));
        }
        return out;
    }

    private void dropAll(List<String> paths) {
        for (String p : paths) {
            st.files.remove(p);
        }
    }

    /** Listings of one kind, top first (newest top first), then newest first; or by count when asked. */
    private List<Item> find(boolean exIm, String sub, Predicate<Item> filter, boolean byCount) {
        List<Item> out = new ArrayList<>();
        for (Item i : st.items) {
            if (i.exIm == exIm && i.sub.equals(sub) && filter.test(i)) {
                out.add(i);
            }
        }
        Comparator<Item> order = Comparator.comparing((Item i) -> !i.top).thenComparing(i -> -i.topTime);
        order = byCount ? order.thenComparingDouble(i -> countValue(i.count)) : order;
        out.sort(order.thenComparing(i -> -i.time));
        return out;
    }

    static boolean matchType(Item i, String type) {
        return blank(type) || type.equals(i.type);
    }

    static boolean matchName(String have, String asked) {
        return blank(asked) || have.contains(asked.trim());
    }

    static boolean matchRegion(String have, String asked) {
        return blank(asked) || have.isEmpty() || have.equals(asked) || asked.contains(have) || have.contains(asked);
    }

    // ------------------------------------------------------------------ JSON models

    private Map<String, Object> product(Item i) {
        User o = st.users.get(i.owner);
        return m("productId", i.id, "loginId", i.owner, "productType", i.type, "productSubordinate", i.sub,
                "productName", i.name, "mark", i.mark, "count", i.count, "mutureDate", i.mutureDate,
                "topMark", i.top ? "1" : "0", "provinces", i.provinces, "citys", i.citys, "towns", i.towns,
                "countys", i.countys, "userName", o.loginName, "phoneNumber", o.phoneNum, "address", o.address,
                "imgList", i.imgs);
    }

    private Map<String, Object> exImProduct(Item i) {
        User o = st.users.get(i.owner);
        return m("exImProductId", i.id, "loginId", i.owner, "productType", i.type, "productSubordinate", i.sub,
                "productName", i.name, "remark", i.mark, "country", i.country, "count", i.count,
                "mutureDate", i.mutureDate, "userName", o.loginName, "phoneNumber", o.phoneNum,
                "companyName", i.companyName, "address", o.address, "pImageList", i.imgs, "cImageList", i.certs);
    }

    /** A row of exImMyPublish: Supply or Requirement, domestic (publishType 0) or international (1). */
    private Map<String, Object> myPublish(Item i) {
        User o = st.users.get(i.owner);
        boolean supply = SUPPLY.equals(i.sub);
        return m("supplyId", !i.exIm && supply ? i.id : 0, "exImSupplyId", i.exIm && supply ? i.id : 0,
                "requirementId", !i.exIm && !supply ? i.id : 0, "exImRequirementId", i.exIm && !supply ? i.id : 0,
                "productId", i.exIm ? 0 : i.id, "exImProductId", i.exIm ? i.id : 0,
                "loginId", i.owner, "publishType", i.exIm ? 1 : 0, "productType", i.type,
                "productSubordinate", i.sub, "productName", i.name, "mark", i.mark, "remark", i.mark,
                "country", i.country, "count", i.count, "provinces", i.provinces, "citys", i.citys,
                "towns", i.towns, "countys", i.countys, "mutureDate", i.mutureDate, "topMark", i.top ? "1" : "0",
                "userName", o.loginName, "phoneNumber", o.phoneNum, "companyName", i.companyName,
                "address", o.address, "pImageList", i.imgs, "cImageList", i.certs, "imgList", i.imgs);
    }

    private Map<String, Object> userInfo(User u, String type) {
        long now = System.currentTimeMillis();
        boolean member = false;
        for (Service s : u.services.values()) {
            member |= s.kind.equals("2") && s.end > now && (type == null || s.type.equals(type));
        }
        return m("loginId", u.loginId, "loginName", u.loginName, "address", u.address, "phoneNum", u.phoneNum,
                "sex", u.sex, "imageUrl", u.imageUrl, "agentMemberFlag", member ? "1" : "0");
    }

    static String identityName(String identity) {
        switch (identity) {
            case "2": return "代办";
            case "3": return "其它";
            default: return "批发商";
        }
    }

    static String identityCode(String identity) {
        switch (identity == null ? "" : identity.trim()) {
            case "2": case "代办": return "2";
            case "3": case "其它": return "3";
            case "1": case "批发商": return "1";
            default: return null;
        }
    }

    private String topFlag(String stored, int userId, String type) {
        User u = st.users.get(userId);
        return "1".equals(stored) && u != null && u.active("3", type, System.currentTimeMillis()) ? "1" : "0";
    }

    private Map<String, Object> agentProduct(AgentProduct p) {
        return m("agentProductId", String.valueOf(p.id), "updateDate", State.time(p.time),
                "productContent", p.content, "type", p.type, "topFlag", topFlag(p.topFlag, p.userId, p.type),
                "agentProductUrl", p.imgs);
    }

    private Map<String, Object> agentBean(Agent a) {
        User o = st.users.get(a.userId);
        return m("agentId", String.valueOf(a.id), "userId", String.valueOf(a.userId), "type", a.type,
                "identity", identityName(a.identity), "loginName", o.loginName, "imageUrl", o.imageUrl,
                "phoneNum", o.phoneNum, "province", a.province, "city", a.city, "towns", a.towns,
                "productName", a.productName, "remark", a.remark, "topFlag", topFlag(a.topFlag, a.userId, a.type),
                "agentInfoUrl", a.imgs);
    }

    private List<Map<String, Object>> agentProducts(int userId, String type) {
        List<AgentProduct> list = new ArrayList<>();
        for (AgentProduct p : st.agentProducts) {
            if (p.userId == userId && p.type.equals(type)) {
                list.add(p);
            }
        }
        list.sort(Comparator.comparing((AgentProduct p) -> -p.time));
        List<Map<String, Object>> out = new ArrayList<>();
        for (AgentProduct p : list) {
            out.add(agentProduct(p));
        }
        return out;
    }

    private Agent agent(int userId, String type) {
        for (Agent a : st.agents) {
            if (a.userId == userId && a.type.equals(type)) {
                return a;
            }
        }
        return null;
    }

    static List<Map<String, Object>> addrs(List<Addr> list) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Addr a : list) {
            out.add(m("dataCode", a.code, "dataName", a.name));
        }
        return out;
    }

    private List<Map<String, Object>> children(String code) {
        Addr a = st.addrByCode.get(code.trim());
        return addrs(a == null ? new ArrayList<>() : a.children);
    }

    // ------------------------------------------------------------------ account & user

    private Object login(Req r) {
        User u = st.userByPhone(r.p("phoneNum"));
        if (u == null || blank(r.p("loginPwd")) || !u.loginPwd.equals(r.p("loginPwd"))) {
            return fail(BAD, "手机号码或密码错误");
        }
        u.token = UUID.randomUUID().toString().replace("-", "");
        return ok("登录成功", m("loginId", u.loginId, "roleId", u.roleId(System.currentTimeMillis()),
                "totalCount", u.totalCount, "token", u.token, "loginName", u.loginName, "phoneNum", u.phoneNum,
                "address", u.address));
    }

    private Object checkPhoneNumForget(Req r) {
        return st.userByPhone(r.p("phoneNum")) != null ? ok("该手机号码已注册", m()) : fail(BAD, "该手机号码尚未注册");
    }

    private Object checkPhoneNum(Req r) {
        if (blank(r.p("phoneNum"))) {
            return fail(BAD, "请输入手机号码");
        }
        return st.userByPhone(r.p("phoneNum")) == null ? ok("该手机号码可以注册", m()) : fail(BAD, "当前号码已经注册过");
    }

    private Object getValidateCode(Req r) {
        String phone = r.p("phoneNum").trim();
        if (!phone.matches("\\d{11}")) {
            return fail(BAD, "手机号码格式不正确");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        st.codes.put(phone, new String[] {code, String.valueOf(System.currentTimeMillis() + 10 * 60 * 1000L)});
        st.verified.remove(phone);
        // Sending the SMS is a device's work; the replacement prints it.
        System.out.println("SMS " + phone + ": " + code);
        return ok("发送成功", m());
    }

    private boolean codeMatches(String phone, String code) {
        String[] kept = st.codes.get(phone);
        return kept != null && !blank(code) && kept[0].equals(code.trim())
                && Long.parseLong(kept[1]) > System.currentTimeMillis();
    }

    private Object checkValidateCode(Req r) {
        String phone = r.p("phoneNum").trim();
        if (!codeMatches(phone, r.p("validateCode"))) {
            return fail(BAD, "验证码错误或已过期");
        }
        st.verified.put(phone, true);
        return ok("验证成功", m());
    }

    private Object register(Req r) {
        String phone = r.p("phoneNum").trim();
        if (st.userByPhone(phone) != null) {
            return fail(BAD, "当前号码已经注册过");
        }
        if (!Boolean.TRUE.equals(st.verified.get(phone))) {
            return fail(BAD, "请先验证手机验证码");
        }
        if (blank(r.p("loginName")) || blank(r.p("loginPwd"))) {
            return fail(BAD, "昵称和密码不能为空");
        }
        User u = new User();
        u.loginId = st.id();
        u.phoneNum = phone;
        u.loginName = r.p("loginName").trim();
        u.loginPwd = r.p("loginPwd");
        st.users.put(u.loginId, u);
        st.verified.remove(phone);
        st.codes.remove(phone);
        return ok("注册成功", m());
    }

    /** Password reset for ResetPasswordActivity: phoneNum, password (MD5 hex, as register's loginPwd), validateCode. */
    private Object resetPassword(Req r) {
        String phone = r.p("phoneNum").trim();
        String pwd = blank(r.p("password")) ? r.p("loginPwd") : r.p("password");
        User u = st.userByPhone(phone);
        if (u == null) {
            return fail(BAD, "该手机号码尚未注册");
        }
        if (!codeMatches(phone, r.p("validateCode"))) {
            return fail(BAD, "验证码错误或已过期");
        }
        if (blank(pwd)) {
            return fail(BAD, "密码不能为空");
        }
        u.loginPwd = pwd;
        u.token = null;
        st.codes.remove(phone);
        return ok("密码重置成功", m());
    }

    private Object showUserInfo(Req r) {
        User u = st.user(r.p("loginId"));
        if (u == null || u.token == null || !u.token.equals(r.p("token"))) {
            return badToken();
        }
        return ok("成功", userInfo(u, null));
    }

    private Object alertUserInfo(Req r) {
        User u = st.userByPhone(r.p("phoneNum").trim());
        if (u == null) {
            return fail(BAD, "用户不存在");
        }
        List<Upload> files = r.files("fileUp");
        if (!files.isEmpty()) {
            st.files.remove(u.imageUrl);
            u.imageUrl = st.store(files.get(0));
        }
        if (!blank(r.p("loginName"))) {
            u.loginName = r.p("loginName").trim();
        }
        if (!blank(r.p("sex"))) {
            u.sex = r.p("sex").trim();
        }
        return ok("修改成功", userInfo(u, null));
    }

    static final String[][] TYPE_NAMES = {{"1", "一级经销商"}, {"2", "二级经销商"}, {"3", "三级经销商"}, {"4", "四级经销商"},
            {"10", "种植供给"}, {"11", "养殖供给"}, {"12", "国内需求"}, {"13", "国际种植供给"}, {"14", "国际养殖供给"}, {"15", "国际需求"}};

    static String typeName(String type) {
        for (String[] t : TYPE_NAMES) {
            if (t[0].equals(type)) {
                return t[1];
            }
        }
        return type;
    }

    private Object showUserInfoAgent(Req r) {
        User u = st.user(r.p("userId"));
        if (u == null) {
            return fail(BAD, "用户不存在");
        }
        List<Map<String, Object>> member = new ArrayList<>(), view = new ArrayList<>(), top = new ArrayList<>();
        for (Service s : u.services.values()) {
            String title, content;
            List<Map<String, Object>> to;
            switch (s.kind) {
                case "2": title = typeName(s.type) + "会员"; content = "每天一次发布、修改更新信息，使排位靠前"; to = member; break;
                case "3": title = typeName(s.type) + "置顶"; content = "置顶后您的信息降排列在列表的前面"; to = top; break;
                case "4": title = typeName(s.type) + "联系方式"; content = "获取任意商家的联系方式"; to = view; break;
                default: title = "联系农产主（" + typeName(s.type) + "）"; content = "随时拨打电话联系农产主，把握商机。"; to = view; break;
            }
            to.add(m("title", title, "beginDate", State.time(s.begin), "endDate", State.time(s.end),
                    "content", content, "type", s.type));
        }
        return ok("成功", m("agentMember", member, "viewTimeInfo", view, "topInfo", top));
    }

    private Object cancelAccount(Req r) {
        User u = auth(r);
        if (u == null) {
            return badToken();
        }
        int id = u.loginId;
        st.users.remove(id);
        dropAll(List.of(u.imageUrl));
        for (Item i : st.items) {
            if (i.owner == id) {
                dropAll(i.imgs);
                dropAll(i.certs);
            }
        }
        st.items.removeIf(i -> i.owner == id);
        st.collects.removeIf(c -> c.userId == id || st.item(String.valueOf(c.itemId), false) == null
                && st.item(String.valueOf(c.itemId), true) == null);
        st.agents.removeIf(a -> a.userId == id);
        st.agentProducts.removeIf(p -> p.userId == id);
        st.agentCollects.removeIf(c -> c.userId == id || c.collectLoginId == id);
        st.communs.removeIf(c -> c.a == id || c.b == id);
        return ok("注销成功", m());
    }

    private Object getTotalCount(Req r) {
        User u = st.userByPhone(r.p("phoneNum").trim());
        if (u == null) {
            return fail(BAD, "用户不存在");
        }
        return ok("成功", m("totalCount", u.totalCount, "roleId", u.roleId(System.currentTimeMillis())));
    }

    // ------------------------------------------------------------------ ads & domestic

    private Object ad(String endpoint, Req r) {
        Ad found = null;
        for (Ad ad : st.ads) {
            if (ad.endpoint.equals(endpoint) && ad.adType.equals(r.p("adType").trim())) {
                if (!ad.region.isEmpty() && r.p("address").contains(ad.region)) {
                    found = ad;
                    break;
                }
                if (ad.region.isEmpty() && found == null) {
                    found = ad;
                }
            }
        }
        if (found == null) {
            return fail(BAD, "暂无广告");
        }
        return ok("成功", m("imageURL", found.imageURL, "sellerURL", found.sellerURL));
    }

    private List<Map<String, Object>> products(List<Item> items) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Item i : items) {
            out.add(product(i));
        }
        return out;
    }

    private Object supplyShowList(Req r) {
        String sub = blank(r.p("productSubordinate")) ? SUPPLY : r.p("productSubordinate");
        List<Item> all = find(false, sub, i -> matchType(i, r.p("productType"))
                && matchRegion(i.provinces, r.p("provinces")), false);
        return ok("成功", m("supplyList", products(page(all, r))));
    }

    private Object byCondition(Req r, String sub, String key) {
        List<Item> all = find(false, sub, i -> matchType(i, r.p("type")) && matchName(i.name, r.p("productName"))
                && matchRegion(i.provinces, r.p("provinces")) && matchRegion(i.citys, r.p("citys")),
                "1".equals(r.p("isCountASC")));
        return ok("成功", m(key, products(page(all, r))));
    }

    /** Publish quota: one free publish a day, then a paid one each, at most three a day. */
    private Map<String, Object> quota(List<Long> times, int credits, int payCode) {
        int n = State.today(times);
        if (n >= 3) {
            return fail(USED_UP, "一天最多可发三次，今天的发布次数已用完");
        }
        if (n >= 1 && credits <= 0) {
            return fail(payCode, "会员每天可以免费发布一次信息，第二次起需支付费用5元/次");
        }
        return null;
    }

    private Item newItem(Req r, User u, boolean exIm, String sub, String type) {
        Item i = new Item();
        i.id = st.id();
        i.owner = u.loginId;
        i.exIm = exIm;
        i.sub = sub;
        i.type = type;
        i.name = r.p("productName").trim();
        i.count = r.p("number");
        i.mutureDate = r.p("mutureTime");
        i.time = System.currentTimeMillis();
        return i;
    }

    private Object release(Req r, String sub) {
        User u = auth(r);
        if (u == null) {
            return badToken();
        }
        String type = r.p("type");
        if (!"种".equals(type) && !"养".equals(type) || blank(r.p("productName"))) {
            return fail(BAD, "参数不完整");
        }
        if (REQUIRE.equals(sub) && !"2".equals(u.roleId(System.currentTimeMillis()))) {
            return fail(NEED_PAY, "开通会员后才能发布需求");
        }
        boolean paid = false;
        if (SUPPLY.equals(sub)) {
            Map<String, Object> refused = quota(u.publishes, u.publishCredits, PAY_PLANT_RAISE);
            if (refused != null) {
                return refused;
            }
            paid = State.today(u.publishes) >= 1;
        }
        Item i = newItem(r, u, false, sub, type);
        i.provinces = r.p("provinces");
        i.citys = r.p("citys");
        i.countys = r.p("countys");
        i.towns = r.p("towns");
        i.mark = r.p("mark");
        i.imgs = store(r, "fileUp");
        st.items.add(i);
        if (SUPPLY.equals(sub)) {
            u.publishes.add(i.time);
            if (paid) {
                u.publishCredits--;
            }
        }
        return ok("发布成功", m("productId", i.id));
    }

    private Object supplyRelease(Req r) {
        return release(r, SUPPLY);
    }

    private Object requireRelease(Req r) {
        return release(r, REQUIRE);
    }

    private Object updatePublish(Req r) {
        User u = auth(r);
        if (u == null) {
            return badToken();
        }
        Item i = st.item(r.p("productId"), false);
        if (i == null || i.owner != u.loginId) {
            return fail(BAD, "该信息不存在");
        }
        i.count = r.p("count");
        i.mutureDate = r.p("mutureDate");
        i.provinces = r.p("provinces");
        i.citys = r.p("citys");
        i.countys = r.p("countys");
        i.towns = r.p("towns");
        i.mark = r.p("remark");
        st.dropNamed(i.imgs, r.p("fileName"));
        i.imgs.addAll(store(r, "fileUp"));
        i.time = System.currentTimeMillis();
        return m("status", EDITED, "message", "修改成功", "data", m());
    }

    private Object countReleaseAuthority(Req r) {
        User u = auth(r);
        if (u == null) {
            return badToken();
        }
        Map<String, Object> refused = quota(u.publishes, u.publishCredits, PAY_PLANT_RAISE);
        return refused != null ? refused : ok("可以发布", m());
    }

    // ------------------------------------------------------------------ international

    private List<Map<String, Object>> exImProducts(List<Item> items) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Item i : items) {
            out.add(exImProduct(i));
        }
        return out;
    }

    private Object exImSupplyShowList(Req r) {
        String sub = blank(r.p("productSubordinate")) ? SUPPLY : r.p("productSubordinate");
        List<Item> all = find(true, sub, i -> matchType(i, r.p("productType")), false);
        return ok("成功", m("exImSupplyList", exImProducts(page(all, r))));
    }

    private Object exImByCondition(Req r, String sub, String key) {
        List<Item> all = find(true, sub, i -> matchType(i, r.p("productType")) && matchName(i.name, r.p("productName"))
                && (blank(r.p("country")) || i.country.contains(r.p("country").trim())), "1".equals(r.p("isCountASC")));
        return ok("成功", m(key, exImProducts(page(all, r))));
    }

    private Object exImRelease(Req r, String sub) {
        User u = auth(r);
        if (u == null) {
            return badToken();
        }
        String type = r.p("productType");
        if (!"种".equals(type) && !"养".equals(type) || blank(r.p("productName"))) {
            return fail(BAD, "参数不完整");
        }
        if (!"2".equals(u.roleId(System.currentTimeMillis()))) {
            return fail(NEED_PAY, "开通国际会员后才能发布");
        }
        Item i = newItem(r, u, true, sub, type);
        i.country = r.p("country");
        i.companyName = r.p("companyName");
        i.mark = r.p("remark");
        i.imgs = store(r, "fileUp");
        i.certs = store(r, "cerFileUp");
        st.items.add(i);
        return ok("发布成功", m("exImProductId", i.id));
    }

    private Object updateExImPublish(Req r) {
        User u = auth(r);
        if (u == null) {
            return badToken();
        }
        Item i = st.item(r.p("exImProductId"), true);
        if (i == null || i.owner != u.loginId) {
            return fail(BAD, "该信息不存在");
        }
        i.count = r.p("count");
        i.mark = r.p("remark");
        i.country = r.p("country");
        i.mutureDate = r.p("mutureDate");
        if (r.params.containsKey("companyName")) {
            i.companyName = r.p("companyName");
        }
        st.dropNamed(i.imgs, r.p("pFileName"));
        st.dropNamed(i.certs, r.p("cFileName"));
        i.imgs.addAll(store(r, "proFileUp"));
        i.certs.addAll(store(r, "cerFileUp"));
        i.time = System.currentTimeMillis();
        return m("status", EDITED, "message", "修改成功", "data", m());
    }

    // ------------------------------------------------------------------ my publishes, top, collections, messages

    private Object exImMyPublish(Req r) {
        User u = auth(r);
        if (u == null) {
            return badToken();
        }
        String sub = blank(r.p("productSubordinate")) ? SUPPLY : r.p("productSubordinate");
        List<Item> mine = new ArrayList<>();
        for (Item i : st.items) {
            if (i.owner == u.loginId && i.sub.equals(sub)) {
                mine.add(i);
            }
        }
        mine.sort(Comparator.comparing((Item i) -> -i.time));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Item i : page(mine, r)) {
            out.add(myPublish(i));
        }
        return ok("成功", m("publishList", out));
    }

    private Object delPublish(Req r, boolean exIm, String supplyKey, String requireKey) {
        User u = auth(r);
        if (u == null) {
            return badToken();
        }
        String id = num(r.p(supplyKey), 0) != 0 ? r.p(supplyKey) : r.p(requireKey);
        Item i = st.item(id, exIm);
        if (i == null || i.owner != u.loginId) {
            return fail(BAD, "该信息不存在");
        }
        st.items.remove(i);
        dropAll(i.imgs);
        dropAll(i.certs);
        st.collects.removeIf(c -> c.itemId == i.id);
        return ok("删除成功", m());
    }

    /** checkPlaceTop (may it be topped) and topPublish (top it with one top credit). */
    private Object top(Req r, boolean doTop) {
        User u = auth(r);
        if (u == null) {
            return badToken();
        }
        Item i = st.item(r.p("productId"), false);
        if (i == null || i.owner != u.loginId) {
            return fail(NOT_TOP, "该信息不存在");
        }
        if (i.top) {
            return fail(NOT_TOP, "该信息已经置顶");
        }
        if (!doTop) {
            return ok("可以置顶", m());
        }
        if (u.totalCount <= 0) {
            return fail(NO_TOP_COUNT, "置顶次数不足，请先购买");
        }
        u.totalCount--;
        i.top = true;
        i.topTime = System.currentTimeMillis();
        return ok("置顶成功", m("totalCount", u.totalCount));
    }

    private Object addCollection(Req r, boolean exIm, String idKey) {
        User u = auth(r);
        if (u == null) {
            return badToken();
        }
        Item i = st.item(r.p(idKey), exIm);
        if (i == null) {
            return fail(BAD, "该信息不存在");
        }
        for (Collect c : st.collects) {
            if (c.userId == u.loginId && c.itemId == i.id) {
                return fail(BAD, "该条信息已被收藏");
            }
        }
        Collect c = new Collect();
        c.id = st.id();
        c.userId = u.loginId;
        c.itemId = i.id;
        st.collects.add(c);
        return ok("收藏成功", m("collectId", c.id));
    }

    private Object exImCollectionShowList(Req r) {
        User u = auth(r);
        if (u == null) {
            return badToken();
        }
        String sub = blank(r.p("productSubordinate")) ? SUPPLY : r.p("productSubordinate");
        List<Map<String, Object>> all = new ArrayList<>();
        for (int k = st.collects.size() - 1; k >= 0; k--) {
            Collect c = st.collects.get(k);
            Item i = st.item(String.valueOf(c.itemId), false);
            i = i != null ? i : st.item(String.valueOf(c.itemId), true);
            if (c.userId != u.loginId || i == null || !i.sub.equals(sub)) {
                continue;
            }
            User o = st.users.get(i.owner);
            all.add(m("collectId", c.id, "loginId", i.owner, "collectType", i.exIm ? 1 : 0, "productType", i.type,
                    "productSubordinate", i.sub, "productId", i.exIm ? 0 : i.id, "exImProductId", i.exIm ? i.id : 0,
                    "productName", i.name, "mark", i.mark, "country", i.country, "count", i.count,
                    "provinces", i.provinces, "citys", i.citys, "towns", i.towns, "countys", i.countys,
                    "mutureDate", i.mutureDate, "userName", o.loginName, "phoneNumber", o.phoneNum,
                    "companyName", i.companyName, "address", o.address, "imageList", i.imgs, "cImageList", i.certs));
        }
        return ok("成功", m("collectionList", page(all, r)));
    }

    private Object delCollection(Req r) {
        User u = auth(r);
        if (u == null) {
            return badToken();
        }
        boolean removed = st.collects.removeIf(c -> c.userId == u.loginId
                && String.valueOf(c.id).equals(r.p("collectionId").trim()));
        return removed ? ok("删除成功", m()) : fail(BAD, "该收藏不存在");
    }

    private Object checkMsg(Req r) {
        User u = auth(r);
        if (u == null) {
            return badToken();
        }
        User other = st.user(r.p("msgUserId"));
        if (other == null) {
            return fail(BAD, "该用户不存在");
        }
        if (other.loginId == u.loginId) {
            return fail(BAD, "不能给自己留言");
        }
        Commun found = commun(u.loginId, other.loginId);
        found.time = System.currentTimeMillis();
        found.status.put(other.loginId, 1);
        found.status.put(u.loginId, 0);
        return ok("成功", m("loginName", other.loginName, "phoneNum", other.phoneNum, "address", other.address));
    }

    /** The conversation of two users, made when they have none yet. */
    private Commun commun(int a, int b) {
        for (Commun c : st.communs) {
            if (c.a == a && c.b == b || c.b == a && c.a == b) {
                return c;
            }
        }
        Commun c = new Commun();
        c.id = st.id();
        c.a = a;
        c.b = b;
        st.communs.add(c);
        return c;
    }

    /**
     * Stands in for the chat service's message callback (sent by the chat stand-in, from and to are chat usernames,
     * that is loginIds): the text and time become the conversation's latest content and comDate, new for the receiver.
     */
    private Object chatCallback(Req r) {
        User from = st.user(r.p("from"));
        User to = st.user(r.p("to"));
        if (from == null || to == null) {
            return fail(BAD, "该用户不存在");
        }
        Commun c = commun(from.loginId, to.loginId);
        c.content = r.p("content");
        c.time = Long.parseLong(r.p("time"));
        c.status.put(to.loginId, 1);
        return ok("成功", m());
    }

    private Object msgShowList(Req r) {
        User u = auth(r);
        if (u == null) {
            return badToken();
        }
        List<Commun> mine = new ArrayList<>();
        for (Commun c : st.communs) {
            if (c.a == u.loginId || c.b == u.loginId) {
                mine.add(c);
            }
        }
        mine.sort(Comparator.comparing((Commun c) -> -c.time));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Commun c : page(mine, r)) {
            User o = st.users.get(c.a == u.loginId ? c.b : c.a);
            out.add(m("comUserId", o.loginId, "loginName", o.loginName, "phoneNum", o.phoneNum, "communId", c.id,
                    "status", c.status.getOrDefault(u.loginId, 0), "address", o.address, "content", c.content,
                    "comDate", State.time(c.time)));
            c.status.put(u.loginId, 0); // shown once as new
        }
        return ok("成功", m("comList", out));
    }

    // ------------------------------------------------------------------ wholesalers / agents

    private Object getAgentInfoByCondition(Req r) {
        List<Agent> list = new ArrayList<>();
        for (Agent a : st.agents) {
            if (a.type.equals(r.p("type").trim()) && matchName(a.productName, r.p("productName"))) {
                list.add(a);
            }
        }
        list.sort(Comparator.comparing((Agent a) -> !"1".equals(topFlag(a.topFlag, a.userId, a.type)))
                .thenComparing(a -> -a.time));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Agent a : page(list, r)) {
            User o = st.users.get(a.userId);
            out.add(m("userId", String.valueOf(a.userId), "imageUrl", o.imageUrl, "loginName", o.loginName,
                    "identity", identityName(a.identity), "province", a.province, "city", a.city,
                    "productName", a.productName, "topFlag", topFlag(a.topFlag, a.userId, a.type)));
        }
        return ok("成功", m("agentInfoList", out));
    }

    private Object getAgentProductInfoDetail(Req r) {
        User owner = st.user(r.p("userId"));
        Agent a = owner == null ? null : agent(owner.loginId, r.p("type").trim());
        if (a == null) {
            return fail(BAD, "该信息不存在");
        }
        User viewer = st.user(r.p("loginUserId"));
        boolean collected = false;
        for (AgentCollect c : st.agentCollects) {
            collected |= viewer != null && c.userId == viewer.loginId && c.agentId == a.id;
        }
        Map<String, Object> info = agentBean(a);
        info.put("collectFlag", collected ? "1" : "0");
        return ok("成功", m("agentInfo", info, "agentProduct", agentProducts(a.userId, a.type)));
    }

    private Object addCollectionAgent(Req r) {
        User u = auth(r);
        if (u == null) {
            return badToken();
        }
        String type = r.p("type").trim();
        Agent a = null;
        for (Agent x : st.agents) {
            if (String.valueOf(x.id).equals(r.p("collectAgentId").trim())) {
                a = x;
            }
        }
        if (a == null || !String.valueOf(a.userId).equals(r.p("collectLoginId").trim())) {
            return fail(BAD, "该信息不存在");
        }
        if (!u.active("4", type, System.currentTimeMillis())) {
            return fail(PAY_CONTACT, "开通会员后才能收藏");
        }
        for (AgentCollect c : st.agentCollects) {
            if (c.userId == u.loginId && c.agentId == a.id) {
                return fail(BAD, "该条信息已被收藏");
            }
        }
        AgentCollect c = new AgentCollect();
        c.id = st.id();
        c.userId = u.loginId;
        c.collectLoginId = a.userId;
        c.agentId = a.id;
        c.type = a.type;
        st.agentCollects.add(c);
        return ok("收藏成功", m("collectId", String.valueOf(c.id)));
    }

    private Object checkAgentViewTime(Req r) {
        User u = auth(r);
        if (u == null) {
            return badToken();
        }
        String type = r.p("type").trim();
        long now = System.currentTimeMillis();
        boolean farmer = num(type, 0) >= 10;
        if (String.valueOf(u.loginId).equals(r.p("viewUserId").trim()) || u.active("4", type, now)
                || farmer && u.active("40", type, now)) {
            return ok("在服务期限内", m());
        }
        return fail(PAY_CONTACT, "开通服务后才能查看联系方式");
    }

    /** Not the envelope's data: the app reads the top-level userInfo. */
    private Object agentCollectionMember(Req r) {
        User u = auth(r);
        if (u == null) {
            return badToken();
        }
        return m("status", OK, "message", "成功", "userInfo", userInfo(u, r.p("type").trim()));
    }

    private Object myPublishAgent(Req r) {
        User u = auth(r);
        if (u == null) {
            return badToken();
        }
        List<Agent> mine = new ArrayList<>();
        for (Agent a : st.agents) {
            if (a.userId == u.loginId) {
                mine.add(a);
            }
        }
        mine.sort(Comparator.comparing((Agent a) -> a.type));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Agent a : blank(r.p("page")) ? mine : page(mine, r)) {
            Map<String, Object> bean = agentBean(a);
            bean.put("agentProduct", agentProducts(a.userId, a.type));
            out.add(bean);
        }
        return ok("成功", m("agentPublishList", out));
    }

    /** The agent gates: membership for the type (11005), a top service when topFlag is "1" (11000). */
    private Map<String, Object> agentGate(User u, String type, String topFlag) {
        long now = System.currentTimeMillis();
        if (!u.active("2", type, now)) {
            return fail(NEED_PAY, "开通会员后才能发布信息");
        }
        if ("1".equals(topFlag) && !u.active("3", type, now)) {
            return fail(PAY_TOP, "开通置顶服务后才能置顶");
        }
        return null;
    }

    private Object agentInfoRelease(Req r) {
        User u = auth(r);
        if (u == null) {
            return badToken();
        }
        String type = r.p("type").trim();
        String identity = identityCode(r.p("identity"));
        if (num(type, 0) < 1 || num(type, 0) > 4 || identity == null) {
            return fail(BAD, "参数不完整");
        }
        Map<String, Object> refused = agentGate(u, type, r.p("topFlag"));
        if (refused != null) {
            return refused;
        }
        Agent a = agent(u.loginId, type);
        if (a == null) {
            a = new Agent();
            a.id = st.id();
            a.userId = u.loginId;
            a.type = type;
            st.agents.add(a);
        }
        a.identity = identity;
        a.province = r.p("provinces");
        a.city = r.p("citys");
        a.towns = r.p("towns");
        a.productName = r.p("productName");
        a.remark = r.p("remark");
        a.topFlag = r.p("topFlag");
        st.dropNamed(a.imgs, r.p("fileName"));
        a.imgs.addAll(store(r, "fileUp"));
        a.time = System.currentTimeMillis();
        return ok("发布成功", m("agentId", String.valueOf(a.id)));
    }

    private Object agentProductRelease(Req r) {
        User u = auth(r);
        if (u == null) {
            return badToken();
        }
        String type = r.p("type").trim();
        if (num(type, 0) < 1 || num(type, 0) > 4 || blank(r.p("productContent"))) {
            return fail(BAD, "参数不完整");
        }
        AgentProduct p = null;
        if (!blank(r.p("agentProductId"))) {
            for (AgentProduct x : st.agentProducts) {
                if (String.valueOf(x.id).equals(r.p("agentProductId").trim()) && x.userId == u.loginId) {
                    p = x;
                }
            }
            if (p == null) {
                return fail(BAD, "该信息不存在");
            }
        }
        Map<String, Object> refused = agentGate(u, type, r.p("topFlag"));
        refused = refused != null ? refused : quota(u.agentPublishes, u.agentPublishCredits, PAY_PUBLISH);
        if (refused != null) {
            return refused;
        }
        if (State.today(u.agentPublishes) >= 1) {
            u.agentPublishCredits--;
        }
        if (p == null) {
            p = new AgentProduct();
            p.id = st.id();
            p.userId = u.loginId;
            st.agentProducts.add(p);
        }
        p.type = type;
        p.content = r.p("productContent");
        p.topFlag = r.p("topFlag");
        st.dropNamed(p.imgs, r.p("fileName"));
        p.imgs.addAll(store(r, "fileUp"));
        p.time = System.currentTimeMillis();
        u.agentPublishes.add(p.time);
        return ok("发布成功", m("agentProductId", String.valueOf(p.id)));
    }

    private Object delAgentProductInfo(Req r) {
        User u = auth(r);
        if (u == null) {
            return badToken();
        }
        for (AgentProduct p : st.agentProducts) {
            if (String.valueOf(p.id).equals(r.p("agentProductId").trim()) && p.userId == u.loginId) {
                st.agentProducts.remove(p);
                dropAll(p.imgs);
                return ok("删除成功", m());
            }
        }
        return fail(BAD, "该信息不存在");
    }

    private Object agentCollectionShowList(Req r) {
        User u = auth(r);
        if (u == null) {
            return badToken();
        }
        List<Map<String, Object>> all = new ArrayList<>();
        for (int k = st.agentCollects.size() - 1; k >= 0; k--) {
            AgentCollect c = st.agentCollects.get(k);
            Agent a = null;
            for (Agent x : st.agents) {
                if (x.id == c.agentId) {
                    a = x;
                }
            }
            if (c.userId != u.loginId || a == null) {
                continue;
            }
            User o = st.users.get(a.userId);
            all.add(m("collectId", String.valueOf(c.id), "collectLoginId", String.valueOf(a.userId), "type", a.type,
                    "imageUrl", o.imageUrl, "productName", a.productName, "province", a.province, "city", a.city,
                    "loginName", o.loginName));
        }
        return ok("成功", m("agentCollectionList", page(all, r)));
    }

    private Object delAgentCollection(Req r) {
        User u = auth(r);
        if (u == null) {
            return badToken();
        }
        boolean removed = st.agentCollects.removeIf(c -> c.userId == u.loginId
                && String.valueOf(c.collectLoginId).equals(r.p("collectLoginId").trim()));
        return removed ? ok("删除成功", m()) : fail(BAD, "该收藏不存在");
    }

    // ------------------------------------------------------------------ payments (orders stay unpaid)

    private Order newOrder(User u) {
        Order o = new Order();
        o.id = "EF" + System.currentTimeMillis() + st.id();
        o.userId = u.loginId;
        o.time = System.currentTimeMillis();
        st.orders.put(o.id, o);
        return o;
    }

    /**
     * Signs with HMAC-SHA256 keyed by the 32 random bytes drawn into signKey when this Api is
     * built. The signatures therefore match only within one instance and change on every start.
     * Neither Alipay nor WeChat Pay knows this key, so their SDKs would reject an order signed
     * this way.
     */
    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signKey, "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The order data the pay screens read: AlipayModel fields, or WechatPayModel's (package as "package"). */
    private Object orderData(Order o, String subject, String fee, boolean alipay) {
        if (alipay) {
            String info = "out_trade_no=" + o.id + "&total_fee=" + fee + "&subject=" + subject;
            // partner, seller_id, appid and partnerid are fixed text, not account ids issued by
            // Alipay or WeChat Pay. Their pay SDKs would not accept them.
            return ok("订单已生成", m("partner", "easyfarmer", "seller_id", "easyfarmer", "out_trade_no", o.id,
                    "subject", subject, "body", subject, "total_fee", fee, "notify_url", base,
                    "service", "mobile.securitypay.pay", "payment_type", "1", "_input_charset", "utf-8",
                    "it_b_pay", "30m", "sign", sign(info)));
        }
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String timestamp = String.valueOf(o.time / 1000);
        // The signed string lists the WeChat Pay app fields in alphabetical key order, as WeChat
        // Pay signing expects. It is keyed with signKey, not a merchant API key registered with
        // WeChat Pay.
        String info = "appid=easyfarmer&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=easyfarmer&prepayid="
                + o.id + "&timestamp=" + timestamp;
        // prepayid is the local order id built in newOrder. With WeChat Pay, the prepay id comes
        // from WeChat's own unified-order call instead.
        return ok("订单已生成", m("appid", "easyfarmer", "partnerid", "easyfarmer", "prepayid", o.id,
                "package", "Sign=WXPay", "noncestr", nonce, "timestamp", timestamp, "sign", sign(info),
                "out_trade_no", o.id));
    }

    private Object userOrder(Req r, String fee, boolean alipay) {
        User u = st.userByPhone(r.p("phoneNum").trim());
        if (u == null) {
            return fail(BAD, "用户不存在");
        }
        String productType = r.p("productType").trim();
        int count = num(r.p("countMonth"), 0);
        Integer price = USER_PRICES.get(productType + ":" + count);
        if (price == null || num(fee, -1) != price) {
            return fail(BAD, "订单参数错误");
        }
        Order o = newOrder(u);
        o.productType = productType;
        o.count = count;
        o.fee = price;
        String subject = productType.equals("1") ? "国际会员" + count + "个月"
                : productType.equals("3") ? "发布产品信息1次" : "置顶" + count + "次";
        return orderData(o, subject, String.valueOf(price), alipay);
    }

    private Object agentOrder(Req r, boolean alipay) {
        User u = st.user(r.p("userId"));
        if (u == null) {
            return fail(BAD, "用户不存在");
        }
        String orderType = r.p("orderType").trim();
        int count = num(r.p("agentCount"), 0);
        Integer price = AGENT_PRICES.get(orderType + ":" + count);
        int fee = num(r.p("payFee"), -1);
        if (price == null || fee != (alipay ? price : price * 100) || blank(r.p("type"))) {
            return fail(BAD, "订单参数错误");
        }
        Order o = newOrder(u);
        o.agent = true;
        o.orderType = orderType;
        o.type = r.p("type").trim();
        o.count = count;
        o.fee = price;
        o.agentProductId = r.p("agentProductId");
        return orderData(o, typeName(o.type) + "服务" + orderType, String.valueOf(fee), alipay);
    }
}
