/*
 * Stands in for the app's REST server (not available here). A small in-memory replacement written from
 * the app's callers (net/WebServiceUtils, net/HttpUtils and the screens that read the replies). It
 * listens on 127.0.0.1 (port from the system property "ereturn.port", else a free one), reads
 * stubs/host/seed.json and src/main/assets/district.csv relative to the working directory (the project
 * root), and computes every reply from what it holds.
 *
 * Java calls for tests and the launcher (one server per JVM; all static):
 *   start() -> base URL; url(); startAndPoint(): start() and System.setProperty("ereturn.url", url)
 *     (call it before touching any app class: URLTools reads the property once); stop().
 *   addUser(phone, password); issueToken(phone) -> an access token, as a log-in gives;
 *   lastCode(phone) -> the last verification code "sent" to that phone (also printed to System.out).
 *   addAddress(phone, contact, telephone, districtCode, street, isDefault) -> address id.
 *   addOrder(phone, addressId, serviceCenterId, orderType ("maintain"/"recovery"), productList, memo)
 *     -> order unique_id; orderIds(phone) -> the user's unique_ids, newest first; order(uniqueId) -> the order.
 * The service centre's side:
 *   moveOrder(uniqueId, state) sets state and chinese_state;
 *   setQuote(uniqueId, total, backMemo, confirmDeadline) fills what wait_affirm shows (deadline in epoch s);
 *   setBackMailNo(uniqueId, mailNo) fills back_mail_no for wait_receiving and starts that parcel's route;
 *   addRouteEvent(mailNo, remark) adds a tracking event stamped now.
 */
package com.dorrovio.ereturn.host;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FakeServer {

	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Map<String, String> STATES = new LinkedHashMap<>();
	static {
		String[] s = {"wait_pay", "待付款", "sending", "寄送中", "receiving", "待签收", "handling", "处理中",
				"maintaining", "维修中", "wait_affirm", "待确认", "wait_receiving", "待收货", "finish", "已完成",
				"canceled", "已取消", "timeout", "已超时"};
		for (int i = 0; i < s.length; i += 2) STATES.put(s[i], s[i + 1]);
	}

	private static HttpServer server;
	private static String url;
	private static int seq;

	/** code -> {level, code, name, parentCode} */
	private static final Map<String, String[]> districts = new HashMap<>();
	private static Seed seed;
	/** centre id -> centre in the address shape */
	private static final Map<String, Map<String, Object>> centres = new LinkedHashMap<>();
	private static final Map<String, User> users = new HashMap<>();
	private static final Map<String, User> tokens = new HashMap<>();
	private static final Map<String, String> codes = new HashMap<>();
	private static final Map<String, Map<String, Object>> orders = new HashMap<>();
	/** mail number -> events {remark, accept_time}, oldest first */
	private static final Map<String, List<String[]>> routes = new HashMap<>();
	/** a payment number that was replaced -> the number that replaced it */
	private static final Map<String, String> replacedPaymentNumbers = new HashMap<>();

	private static final class Seed {
		Map<String, String> brands;
		Map<String, List<Map<String, String>>> service_centers;
		Map<String, List<Map<String, String>>> products;
	}

	private static final class User {
		String phone, password;
		final List<Map<String, Object>> addresses = new ArrayList<>();
		final List<Map<String, Object>> orders = new ArrayList<>(); // oldest first
	}

	private FakeServer() {
	}

	// ---------------------------------------------------------------- start

	public static synchronized String start() {
		if (server != null) return url;
		try {
			for (String line : Files.readAllLines(Path.of("src/main/assets/district.csv"))) {
				String[] r = line.split(",", -1);
				if (!r[0].equals("level")) districts.put(r[1], r);
			}
			seed = GSON.fromJson(Files.readString(Path.of("stubs/host/seed.json")), Seed.class);
			for (List<Map<String, String>> list : seed.service_centers.values()) {
				for (Map<String, String> c : list) {
					Map<String, Object> a = address(c.get("id"));
					fill(a, c.get("contact"), c.get("telephone"), c.get("district_code"), c.get("street"));
					a.put("is_default", "false");
					centres.put(c.get("id"), a);
				}
			}
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
					Integer.getInteger("ereturn.port", 0)), 0);
			server.createContext("/", FakeServer::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "fake-server");
				t.setDaemon(true);
				return t;
			}));
			// Started from a daemon thread so that the dispatcher thread (which inherits it) is a
			// daemon too and does not keep the JVM alive.
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		System.out.println("[FakeServer] listening on " + url);
		return url;
	}

	public static synchronized String url() {
		return url;
	}

	public static String startAndPoint() {
		String u = start();
		System.setProperty("ereturn.url", u);
		return u;
	}

	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	// ---------------------------------------------------------------- Java calls

	public static synchronized void addUser(String phone, String password) {
		User u = new User();
		u.phone = phone;
		u.password = password;
		users.put(phone, u);
	}

	public static synchronized String issueToken(String phone) {
		return (String) token(users.get(phone)).get("access_token");
	}

	public static synchronized String lastCode(String phone) {
		return codes.get(phone);
	}

	public static synchronized String addAddress(String phone, String contact, String telephone,
			String districtCode, String street, boolean isDefault) {
		Map<String, String> p = new HashMap<>();
		p.put("contact", contact);
		p.put("telephone", telephone);
		p.put("district_code", districtCode);
		p.put("street", street);
		p.put("is_default", String.valueOf(isDefault));
		Map<?, ?> r = body(saveAddress(users.get(phone), null, p));
		if (r.get("data") == null) throw new IllegalArgumentException(String.valueOf(r.get("error")));
		return (String) ((Map<?, ?>) r.get("data")).get("id");
	}

	public static synchronized String addOrder(String phone, String addressId, String serviceCenterId,
			String orderType, String productList, String memo) {
		Map<String, String> p = new HashMap<>();
		p.put("address_id", addressId);
		p.put("service_center_id", serviceCenterId);
		p.put("order_type", orderType);
		p.put("product_list", productList);
		p.put("memo", memo);
		Map<?, ?> r = body(createOrder(users.get(phone), p));
		if (r.get("data") == null) throw new IllegalArgumentException(String.valueOf(r.get("error")));
		return (String) ((Map<?, ?>) r.get("data")).get("unique_id");
	}

	public static synchronized List<String> orderIds(String phone) {
		List<String> ids = new ArrayList<>();
		for (Map<String, Object> o : users.get(phone).orders) ids.add(0, (String) o.get("unique_id"));
		return ids;
	}

	public static synchronized Map<String, Object> order(String uniqueId) {
		return refresh(orders.get(uniqueId));
	}

	public static synchronized void moveOrder(String uniqueId, String state) {
		if (!STATES.containsKey(state)) throw new IllegalArgumentException(state);
		Map<String, Object> o = orders.get(uniqueId);
		o.put("state", state);
		o.put("chinese_state", STATES.get(state));
	}

	public static synchronized void setQuote(String uniqueId, float total, String backMemo, long confirmDeadline) {
		Map<String, Object> o = orders.get(uniqueId);
		o.put("total", total);
		o.put("back_memo", backMemo);
		o.put("confirm_deadline", confirmDeadline);
	}

	public static synchronized void setBackMailNo(String uniqueId, String mailNo) {
		orders.get(uniqueId).put("back_mail_no", mailNo);
		if (!routes.containsKey(mailNo)) addRouteEvent(mailNo, "服务中心已寄出快件，快递员已揽收");
	}

	public static synchronized void addRouteEvent(String mailNo, String remark) {
		routes.computeIfAbsent(mailNo, k -> new ArrayList<>())
				.add(new String[]{remark, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())});
	}

	// ---------------------------------------------------------------- HTTP

	private static void handle(HttpExchange ex) throws IOException {
		Object[] r;
		try {
			Map<String, String> p = new HashMap<>();
			parse(ex.getRequestURI().getRawQuery(), p);
			parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
			synchronized (FakeServer.class) {
				r = route(ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), p, token);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			r = reply(500, map("error", "server_error"));
		}
		byte[] b = GSON.toJson(r[1]).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		// One request per connection: a kept-alive connection that the server has since closed made
		// loopj's next request on it fail ("Connection has been shut down").
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders((Integer) r[0], b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	private static void parse(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i < 0) p.put(URLDecoder.decode(kv, StandardCharsets.UTF_8), "");
			else p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
					URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	private static Object[] route(String call, Map<String, String> p, String token) {
		Matcher m;
		String phone = p.get("telephone");
		switch (call) {
			case "POST /oauth/token": {
				User u = users.get(phone);
				if (!"password".equals(p.get("grant_type")) || u == null || !u.password.equals(p.get("password")))
					return reply(401, map("error", "invalid_grant"));
				return ok(token(u));
			}
			case "POST /verifications.json":
				if (users.containsKey(phone)) return fail("该手机号已注册");
				return sendCode(phone);
			case "POST /users.json":
				if (users.containsKey(phone)) return fail("该手机号已注册");
				if (!codeMatches(phone, p.get("code"))) return fail("验证码错误");
				addUser(phone, p.get("password"));
				return ok(map("status", true));
			case "POST /verifications/modify.json": {
				User owner = users.get(phone);
				if (owner != null && owner != tokens.get(token)) return fail("该手机号已被其他用户使用");
				return sendCode(phone);
			}
			case "GET /brands.json": {
				List<Object> list = new ArrayList<>();
				seed.brands.forEach((id, name) -> list.add(map("id", id, "name", name)));
				return ok(map("status", true, "data", list));
			}
		}
		if ((m = match("GET /service_centers/([^/]+)\\.json", call)) != null) {
			List<Object> list = new ArrayList<>();
			for (Map<String, String> c : seed.service_centers.getOrDefault(m.group(1), List.of()))
				list.add(centres.get(c.get("id")));
			return ok(map("status", true, "data", list));
		}
		if ((m = match("GET /products/([^/]+)/in_warranty\\.json", call)) != null) {
			Object data = null;
			for (Map<String, String> d : seed.products.getOrDefault(m.group(1), List.of())) {
				if (d.get("model_number").equalsIgnoreCase(String.valueOf(p.get("model_number")))
						&& d.get("series_number").equalsIgnoreCase(String.valueOf(p.get("series_number")))
						&& LocalDateTime.parse(d.get("expiration_date")).isAfter(LocalDateTime.now()))
					data = d;
			}
			return ok(map("status", true, "data", data));
		}
		if ((m = match("GET /orders/tracking_info/([^/]+)\\.json", call)) != null) {
			List<Object> list = new ArrayList<>();
			for (String[] e : routes.getOrDefault(m.group(1), List.of()))
				list.add(0, map("remark", e[0], "accept_time", e[1]));
			return ok(map("Body", map("RouteResponse", map("mailno", m.group(1), "Route", list))));
		}

		// ------------------------------------------------ [user] calls
		User u = token == null ? null : tokens.get(token);
		if (u == null) return reply(401, map("error", "invalid_token"));
		switch (call) {
			case "POST /verifications/old_telephone.json":
				return sendCode(u.phone);
			case "POST /users/verify_old_telephone.json":
				return codeMatches(u.phone, p.get("code")) ? ok(map("status", true)) : fail("验证码错误");
			case "POST /users/modify_password.json":
				if (!codeMatches(u.phone, p.get("code"))) return fail("验证码错误");
				u.password = p.get("password");
				return ok(map("status", true));
			case "POST /users/modify_telephone.json":
				if (users.containsKey(phone)) return fail("该手机号已被其他用户使用");
				if (!codeMatches(phone, p.get("code"))) return fail("验证码错误");
				users.remove(u.phone);
				u.phone = phone;
				users.put(phone, u);
				return ok(map("status", true));
			case "GET /addresses.json": {
				List<Object> list = new ArrayList<>();
				for (Map<String, Object> a : u.addresses) {
					if ("true".equals(a.get("is_default"))) list.add(0, a);
					else list.add(a);
				}
				return ok(map("status", true, "data", list));
			}
			case "POST /addresses.json":
				return saveAddress(u, null, p);
			case "GET /orders/express_fee.json": {
				Object fee = fee(u, p.get("address_id"), p.get("service_center_id"), p.get("product_unique_id_list"));
				return fee instanceof String ? fail((String) fee) : ok(map("status", true, "fee", fee));
			}
			case "POST /orders.json":
				return createOrder(u, p);
			case "GET /orders.json": {
				String state = p.get("state");
				List<Object> list = new ArrayList<>();
				for (int i = u.orders.size() - 1; i >= 0; i--) {
					Map<String, Object> o = refresh(u.orders.get(i));
					if (state == null || state.isEmpty() || state.equals(o.get("state"))) list.add(o);
				}
				int perPage = Integer.parseInt(p.getOrDefault("per_page", "10"));
				int from = Math.min(list.size(), (Integer.parseInt(p.getOrDefault("page", "1")) - 1) * perPage);
				return ok(map("status", true, "data", list.subList(from, Math.min(list.size(), from + perPage))));
			}
			case "POST /payments/payment_number.json": {
				String number = p.get("payment_number");
				while (replacedPaymentNumbers.containsKey(number)) number = replacedPaymentNumbers.get(number);
				for (Map<String, Object> o : u.orders) {
					for (String key : new String[]{"express_payment_number", "recovery_payment_number"}) {
						if (o.get(key) != null && o.get(key).equals(number)) {
							o.put(key, paymentNumber());
							replacedPaymentNumbers.put(number, (String) o.get(key));
							return ok(map("status", true, "payment_number", o.get(key)));
						}
					}
				}
				return fail("支付单号不存在");
			}
		}
		if ((m = match("(PUT|DELETE) /addresses/([^/]+)\\.json", call)) != null) {
			Map<String, Object> a = null;
			for (Map<String, Object> x : u.addresses) if (x.get("id").equals(m.group(2))) a = x;
			if (a == null) return fail("地址不存在");
			if (m.group(1).equals("PUT")) return saveAddress(u, a, p);
			u.addresses.remove(a);
			return ok(map("status", true));
		}
		if ((m = match("(\\w+) /orders/([^/]+?)(/finish|/cancle)?\\.json", call)) != null) {
			Map<String, Object> o = refresh(orders.get(m.group(2)));
			if (o == null || !u.orders.contains(o)) return fail("订单不存在");
			Object state = o.get("state");
			switch (m.group(1) + (m.group(3) == null ? "" : m.group(3))) {
				case "DELETE":
					if (!state.equals("finish") && !state.equals("canceled")) return fail("只能删除已完成或已取消的订单");
					u.orders.remove(o);
					orders.remove(m.group(2));
					return ok(map("status", true));
				case "POST":
					String mailNo = p.get("send_mail_no");
					if (mailNo == null || mailNo.isEmpty()) return fail("请输入运单号");
					o.put("send_mail_no", mailNo);
					if (!routes.containsKey(mailNo)) addRouteEvent(mailNo, "快递员已揽收快件");
					return ok(map("status", true, "data", o));
				case "PUT/finish":
					if (!state.equals("wait_receiving")) return fail("订单当前状态不能确认收货");
					moveOrder(m.group(2), "finish");
					return ok(map("status", true, "data", o));
				case "PUT/cancle":
					if (!state.equals("wait_pay") && !state.equals("wait_affirm")) return fail("订单当前状态不能取消");
					moveOrder(m.group(2), "canceled");
					return ok(map("status", true, "data", o));
			}
		}
		return reply(404, map("error", "not_found"));
	}

	// ---------------------------------------------------------------- helpers

	private static Map<String, Object> token(User u) {
		String t = String.format("%032x", new java.math.BigInteger(128, RANDOM));
		tokens.put(t, u);
		return map("access_token", t, "token_type", "bearer", "expires_in", 86400,
				"created_at", System.currentTimeMillis() / 1000);
	}

	private static Object[] sendCode(String phone) {
		if (phone == null || phone.isEmpty()) return fail("请输入手机号");
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		codes.put(phone, code);
		System.out.println("[FakeServer] 验证码 " + phone + ": " + code);
		return ok(map("status", true));
	}

	private static boolean codeMatches(String phone, String code) {
		return code != null && code.equals(codes.get(phone));
	}

	private static Map<String, Object> address(String id) {
		return map("id", id, "contact", null, "telephone", null, "street", null, "district_code", null,
				"province_name", null, "city_name", null, "district_name", null, "is_default", "false");
	}

	/** Fills contact fields and the names from district_code; returns an error text or null. */
	private static String fill(Map<String, Object> a, String contact, String telephone, String code, String street) {
		String[] r = code == null ? null : districts.get(code);
		if (r == null || r[0].equals("2")) return "请选择正确的地区";
		String[] parent = districts.get(r[3]);
		if (r[0].equals("4")) {
			a.put("province_name", districts.get(parent[3])[2]);
			a.put("city_name", parent[2]);
		} else {
			a.put("province_name", parent[2]);
			a.put("city_name", null);
		}
		a.put("district_name", r[2]);
		a.put("district_code", code);
		a.put("contact", contact);
		a.put("telephone", telephone);
		a.put("street", street);
		return null;
	}

	/** New address when a is null; the first address, or one sent with "true", becomes the only default. */
	private static Object[] saveAddress(User u, Map<String, Object> a, Map<String, String> p) {
		Map<String, Object> target = a != null ? a : address(String.valueOf(++seq));
		String err = fill(target, p.get("contact"), p.get("telephone"), p.get("district_code"), p.get("street"));
		if (err != null) return fail(err);
		if (a == null) u.addresses.add(target);
		boolean isDefault = "true".equals(p.get("is_default")) || u.addresses.size() == 1;
		if (isDefault) for (Map<String, Object> x : u.addresses) x.put("is_default", "false");
		target.put("is_default", String.valueOf(isDefault));
		return ok(map("status", true, "data", target));
	}

	private static List<String> split(String list) {
		List<String> r = new ArrayList<>();
		if (list != null) for (String s : list.split(",")) if (!s.trim().isEmpty()) r.add(s.trim());
		return r;
	}

	/** The fee as an Integer, or an error text. */
	private static Object fee(User u, String addressId, String centreId, String products) {
		Map<String, Object> a = null;
		for (Map<String, Object> x : u.addresses) if (x.get("id").equals(addressId)) a = x;
		if (a == null) return "收货地址不存在";
		Map<String, Object> c = centres.get(centreId);
		if (c == null) return "服务中心不存在";
		int n = split(products).size();
		if (n == 0) return "请选择产品";
		return (a.get("province_name").equals(c.get("province_name")) ? 12 : 20) + 5 * (n - 1);
	}

	private static Map<String, String> product(String uniqueId) {
		for (List<Map<String, String>> list : seed.products.values())
			for (Map<String, String> d : list) if (d.get("unique_id").equals(uniqueId)) return d;
		return null;
	}

	private static Object[] createOrder(User u, Map<String, String> p) {
		Object fee = fee(u, p.get("address_id"), p.get("service_center_id"), p.get("product_list"));
		if (fee instanceof String) return fail((String) fee);
		boolean recovery = "recovery".equals(p.get("order_type"));
		List<Object> items = new ArrayList<>();
		for (String s : split(p.get("product_list"))) {
			if (recovery) {
				items.add(map("chinese_category", "数据恢复", "product",
						map("brand_id", "3", "series_number", s, "model_number", null, "unique_id", null)));
			} else {
				Map<String, String> d = product(s);
				if (d == null) return fail("产品不存在：" + s);
				items.add(map("chinese_category", "维修", "product", map("brand_id", "2",
						"series_number", d.get("series_number"), "model_number", d.get("model_number"), "unique_id", s)));
			}
		}
		Map<String, Object> a = null;
		for (Map<String, Object> x : u.addresses) if (x.get("id").equals(p.get("address_id"))) a = x;
		Map<String, Object> c = centres.get(p.get("service_center_id"));
		Date now = new Date();
		String uniqueId = java.util.UUID.randomUUID().toString().replace("-", "");
		Map<String, Object> o = map("unique_id", uniqueId,
				"number", "ER" + new SimpleDateFormat("yyyyMMddHHmmss").format(now) + String.format("%04d", ++seq),
				"state", "wait_pay", "chinese_state", STATES.get("wait_pay"), "express_fee", fee, "total", 0f,
				"express_payment_number", paymentNumber(), "recovery_payment_number", paymentNumber(),
				"memo", p.get("memo"), "back_memo", null, "confirm_deadline", 0L,
				"created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now),
				"order_type", recovery ? "recovery" : "maintain", "send_mail_no", null, "back_mail_no", null);
		for (String side : new String[]{"customer_", "service_center_"}) {
			for (String k : new String[]{"contact", "phone", "province", "city", "district", "street"}) {
				String key = k.equals("phone") ? "telephone" : k.equals("contact") || k.equals("street") ? k : k + "_name";
				o.put(side + k, (side.equals("customer_") ? a : c).get(key));
			}
		}
		o.put("order_items", items);
		u.orders.add(o);
		orders.put(uniqueId, o);
		return ok(map("status", true, "data", o));
	}

	/** A wait_affirm order whose confirm_deadline has passed is canceled, as the app's countdown shows. */
	private static Map<String, Object> refresh(Map<String, Object> o) {
		if (o != null && "wait_affirm".equals(o.get("state")) && (Long) o.get("confirm_deadline") > 0
				&& (Long) o.get("confirm_deadline") < System.currentTimeMillis() / 1000) {
			o.put("state", "canceled");
			o.put("chinese_state", STATES.get("canceled"));
		}
		return o;
	}

	private static String paymentNumber() {
		return "PN" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", ++seq);
	}

	private static Matcher match(String regex, String s) {
		Matcher m = Pattern.compile(regex).matcher(s);
		return m.matches() ? m : null;
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static Object[] reply(int code, Object body) {
		return new Object[]{code, body};
	}

	private static Object[] ok(Object body) {
		return reply(200, body);
	}

	private static Object[] fail(String error) {
		return ok(map("status", false, "error", error));
	}

	private static Map<?, ?> body(Object[] reply) {
		return (Map<?, ?>) reply[1];
	}
}
