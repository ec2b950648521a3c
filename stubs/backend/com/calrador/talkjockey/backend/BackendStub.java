/*
 * Stand-in for the app's backend server: the HTTP/HTTPS API that the app calls on its .example host
 * names (sign-up, PIN, login, "call me", balance, call rates, free contacts, contact updates,
 * recharge, push device token, referral e-mails, crash and failed-recharge reports). It keeps its
 * own state in memory, listens on 127.0.0.1 ports 80 and 443, and is reached through the JVM's
 * -Djdk.net.hosts.file (stubs/hosts).
 * The https key pair is made at the first start with keytool; nothing secret is committed.
 *
 * Run alone (from the project folder): java stubs/backend/com/calrador/talkjockey/backend/BackendStub.java
 * Tests and the app's start command call BackendStub.start() in-process.
 */
package com.calrador.talkjockey.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendStub {

	/** Every host name the app calls (the key pair names all of them). */
	static final String[] HOSTS = { "api.voicehub.example", "api.service.example", "api.voipservice.example",
			"api.calls.example", "api.callservice.example", "api.voiceapp.example", "api.voice-service.example",
			"api.voip-service.example", "api.prepaid-calls.example", "api.recharge-service.example",
			"api.app-backend.example", "rest.partner.example", "www.app-site.example" };

	/* The secret each caller appends to the phone number before hashing it. */
	/** UCConstants.SECRET_KEY (LoginAsyncTask), also the one behind TalkJockeyUtils.gethashCode. */
	static final String APP_SALT = "YOUR_SECRET_KEY";
	static final String FORGOT_SALT = "YOUR_HASH_SALT"; // ForgotPINAsync
	static final String VERIFY_SALT = "HASH_SALT_PLACEHOLDER"; // VerifyPinActivity
	static final String CALL_ME_SALT = "SECRET_SALT_PLACEHOLDER"; // NoPinActivity

	/** Credit per product bought in the app (BuyCreditFragment's SKUs). */
	static final Map<String, BigDecimal> CREDIT = Map.of("com.calrador.sip.usd1", new BigDecimal("1.00"),
			"com.calrador.sip.usd5", new BigDecimal("5.00"), "com.calrador.sip.usd10", new BigDecimal("10.00"));

	static final class Contact {
		String number, contId, name;
	}

	static final class Account {
		String phone, pin, deviceToken, udId, sync;
		BigDecimal balance = new BigDecimal("0.00");
		final Map<String, Contact> contacts = new LinkedHashMap<>();
	}

	static final Map<String, Account> accounts = new LinkedHashMap<>();
	static final Map<String, String> emailAccounts = new LinkedHashMap<>(); // e-mail -> password
	static final Map<String, String> purchases = new LinkedHashMap<>(); // order -> product
	static final List<String> referralEmails = new ArrayList<>();
	static final List<String> callRequests = new ArrayList<>();
	/** The report files the app uploaded (crash logs, recharges the server kept refusing). */
	static final List<String> reports = new ArrayList<>();
	static String ratesVersion;
	static final List<String[]> rates = new ArrayList<>();
	/** Bumped on every change to accounts or contacts; the free-contacts sync token is made from it. */
	static int changes = 100;

	private static final SecureRandom random = new SecureRandom();
	private static boolean started;

	private BackendStub() {
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("[backend] serving " + String.join(", ", HOSTS) + " on 127.0.0.1:80 and :443");
		Thread.currentThread().join();
	}

	/** Loads the data files, makes the key pair if needed and listens; a second call does nothing. */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		File data = new File(System.getProperty("stub.data", "stubs/backend"));
		loadRates(new File(data, "rates.csv"));
		loadAccounts(new File(data, "accounts.csv"));
		SSLContext tls = tls();
		// Another run on this machine may hold the ports for a while: wait for it.
		long until = System.currentTimeMillis() + 180_000;
		while (true) {
			HttpServer http = null;
			try {
				http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
				HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
				https.setHttpsConfigurator(new HttpsConfigurator(tls));
				for (HttpServer s : new HttpServer[] { http, https }) {
					s.createContext("/", BackendStub::handle);
					s.setExecutor(Executors.newCachedThreadPool(r -> {
						Thread t = new Thread(r, "backend-stub");
						t.setDaemon(true);
						return t;
					}));
					s.start();
				}
				break;
			} catch (BindException e) {
				if (http != null) {
					http.stop(0);
				}
				if (System.currentTimeMillis() > until) {
					throw e;
				}
				Thread.sleep(1000);
			}
		}
		started = true;
	}

	/** The PIN the service issued to this phone number, as the SMS would tell the user. */
	public static synchronized String pinOf(String phone) {
		Account a = accounts.get(phone);
		return a == null ? null : a.pin;
	}

	// ---- data files and key pair ----

	private static void loadRates(File f) throws IOException {
		rates.clear();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			String[] cols = line.split(",");
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			} else if (cols[0].equals("version")) {
				ratesVersion = cols[1].trim();
			} else {
				rates.add(new String[] { cols[0].trim(), new BigDecimal(cols[1].trim()).toPlainString() });
			}
		}
	}

	private static void loadAccounts(File f) throws IOException {
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] cols = line.split(",");
			Account a = new Account();
			a.phone = cols[0].trim();
			a.pin = cols[1].trim();
			a.balance = new BigDecimal(cols[2].trim());
			accounts.put(a.phone, a);
		}
	}

	/** Key pair for every https host (keytool), and its certificate in the JVM's trust store file. */
	private static SSLContext tls() throws Exception {
		File key = new File(System.getProperty("stub.keystore", "target/stub-key.jks"));
		File trust = new File(System.getProperty("javax.net.ssl.trustStore", "target/stub-trust.jks"));
		char[] trustPass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		char[] pass = "changeit".toCharArray();
		if (!key.exists()) {
			key.getAbsoluteFile().getParentFile().mkdirs();
			trust.delete();
			StringBuilder san = new StringBuilder("SAN=");
			for (String h : HOSTS) {
				san.append(san.length() > 4 ? ",dns:" : "dns:").append(h);
			}
			Process p = new ProcessBuilder("keytool", "-genkeypair", "-alias", "backend", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "3650", "-dname", "CN=backend stand-in", "-ext",
					san.toString(), "-keystore", key.getPath(), "-storepass", "changeit", "-keypass", "changeit")
					.inheritIO().start();
			if (p.waitFor() != 0) {
				throw new IOException("keytool -genkeypair failed");
			}
		}
		KeyStore ks = KeyStore.getInstance(key, pass);
		if (!trust.exists()) {
			trust.getAbsoluteFile().getParentFile().mkdirs();
			KeyStore ts = KeyStore.getInstance("JKS"); // its certificates read with or without the password
			ts.load(null, null);
			ts.setCertificateEntry("backend", ks.getCertificate("backend"));
			try (FileOutputStream out = new FileOutputStream(trust)) {
				ts.store(out, trustPass);
			}
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	// ---- HTTP ----

	/** A reply that ends a request early: status and message. */
	static final class Fail extends Exception {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		int status;
		String type = "application/json";
		String body;
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "")
					.toLowerCase();
			String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
			Charset cs = contentType.contains("charset=utf-8") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
			String text = new String(ex.getRequestBody().readAllBytes(), cs);
			Map<String, Object> p = form(ex.getRequestURI().getRawQuery());
			if (contentType.contains("json")) {
				Object json = Json.parse(text);
				if (!(json instanceof Map)) {
					throw new Fail(400, "JSON object expected");
				}
				p.putAll(Json.map(json));
			} else if (contentType.contains("x-www-form-urlencoded")) {
				p.putAll(form(text));
			} else if (contentType.contains("multipart/form-data")) {
				p.putAll(parts(text));
			}
			Object reply;
			synchronized (BackendStub.class) {
				reply = route(host + " " + ex.getRequestURI().getPath(), p);
			}
			if (reply instanceof Integer) { // status only
				status = (Integer) reply;
				body = Json.write(jsonObject("status", status));
			} else if (reply instanceof String) { // plain text
				status = 200;
				type = "text/plain";
				body = (String) reply;
			} else {
				status = 200;
				body = Json.write(reply);
			}
		} catch (Fail f) {
			status = f.status;
			body = Json.write(jsonObject("error", f.getMessage()));
		} catch (RuntimeException e) {
			status = 400;
			body = Json.write(jsonObject("error", String.valueOf(e.getMessage())));
		}
		System.out.println("[backend] " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host")
				+ ex.getRequestURI().getPath() + " -> " + status);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Answers one call: an Integer is a status with no data, a String plain text, else JSON. */
	static Object route(String call, Map<String, Object> p) throws Fail {
		switch (call) {
		case "api.voicehub.example /voicehub/customer/signup":
			return p.containsKey("email") ? emailSignUp(p) : signUp(p);
		case "api.voicehub.example /voicehub/customer/checkemail":
			return checkEmail(text(p, "email"));
		case "api.voicehub.example /voicehub/customer/login":
			return login(p);
		case "api.service.example /app/customer/forgotpassword":
			return forgotPin(p);
		case "api.service.example /app/customer/device":
			signed(p, APP_SALT).deviceToken = need(p, "deviceToken");
			return 200;
		case "api.voipservice.example /service/customer/verifypin":
			return signed(p, VERIFY_SALT).pin.equals(text(p, "pin")) ? 201 : fail(401, "wrong PIN");
		case "api.calls.example /service/customer/receivecall":
			return callMe(p);
		case "api.calls.example /service/customer/callrates":
			return callRates(p);
		case "api.callservice.example /app/customer/balance":
		case "api.callservice.example /service/customer/balance":
		case "api.voiceapp.example /voiceapp/customer/balance":
			return jsonObject("balance", signed(p, APP_SALT).balance.toPlainString());
		case "api.calls.example /app/customer/balance":
		case "api.voice-service.example /billing/customer/balance":
		case "api.voip-service.example /service/customer/balance":
		case "api.prepaid-calls.example /api/customer/balance":
			return byPin(need(p, "pin")).balance.toPlainString();
		case "api.callservice.example /service/customer/freecontacts":
			return uploadContacts(p);
		case "api.callservice.example /service/customer/syncfreecontacts":
			return syncFreeContacts(p);
		case "api.voiceapp.example /api/customer/updatecontacts":
			return updateContacts(p);
		case "api.callservice.example /service/customer/recharge":
		case "api.voip-service.example /service/customer/recharge":
		case "api.recharge-service.example /service/customer/recharge":
			return recharge(p);
		case "api.recharge-service.example /service/customer/": // UpLoadFileAsync's reports (its query is not read)
			reports.add(need(p, "file"));
			return 200;
		case "api.app-backend.example /app/customer/referemails":
			for (Object e : Json.list(Json.parse(need(p, "emails")))) {
				referralEmails.add(String.valueOf(e));
			}
			return 200;
		default:
			return fail(404, "no such call: " + call);
		}
	}

	// ---- accounts and PINs ----

	/** Phone sign-up: makes the account (or keeps it) and sends it a new PIN. */
	private static Object signUp(Map<String, Object> p) throws Fail {
		String phone = need(p, "phoneNo");
		if (!phone.matches("\\+\\d{7,15}")) {
			return fail(400, "phone number must be +<country code><number>");
		}
		checkHash(phone, text(p, "hash"), APP_SALT);
		Account a = accounts.get(phone);
		boolean created = a == null;
		if (created) {
			a = new Account();
			a.phone = phone;
			accounts.put(phone, a);
			changes++;
		}
		sendPin(a, "sign-up SMS");
		return created ? 201 : 200;
	}

	/** E-mail sign-up paid by an in-app purchase (CreateNewAccount). */
	private static Object emailSignUp(Map<String, Object> p) throws Fail {
		String email = need(p, "email");
		if (checkEmail(email) != 200) {
			return checkEmail(email);
		}
		product(p);
		emailAccounts.put(email.toLowerCase(), need(p, "password"));
		return 201;
	}

	private static int checkEmail(String email) {
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return 400;
		}
		return emailAccounts.containsKey(email.toLowerCase()) ? 402 : 200;
	}

	private static Object login(Map<String, Object> p) throws Fail {
		Account a = signed(p, APP_SALT);
		if (!a.pin.equals(text(p, "pin"))) {
			return fail(401, "wrong phone number or PIN");
		}
		return jsonObject("phoneNo", a.phone, "balance", a.balance.toPlainString());
	}

	private static Object forgotPin(Map<String, Object> p) throws Fail {
		sendPin(signed(p, FORGOT_SALT), "forgot-PIN SMS");
		return 200;
	}

	/** "No PIN? Call me": the service phones the number and reads the PIN out. */
	private static Object callMe(Map<String, Object> p) throws Fail {
		Account a = signed(p, CALL_ME_SALT);
		callRequests.add(a.phone);
		System.out.println("[backend] call-me request: calling " + a.phone + " to read out PIN " + a.pin);
		return 200;
	}

	private static void sendPin(Account a, String how) {
		String old = a.pin;
		do {
			a.pin = String.format("%04d", random.nextInt(10000));
		} while (a.pin.equals(old));
		System.out.println("[backend] " + how + " to " + a.phone + ": your PIN is " + a.pin);
	}

	/** The account named by phoneNo, once hash = md5 hex of phoneNo + the caller's secret. */
	private static Account signed(Map<String, Object> p, String salt) throws Fail {
		String phone = need(p, "phoneNo");
		Account a = accounts.get(phone);
		if (a == null) {
			throw new Fail(404, "no account " + phone);
		}
		checkHash(phone, text(p, "hash"), salt);
		return a;
	}

	static void checkHash(String phone, String hash, String salt) throws Fail {
		if (!md5Hex(phone + salt).equals(hash)) {
			throw new Fail(401, "bad hash");
		}
	}

	static String md5Hex(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Account by the pin field: the login phone number (a raw "+" arrives as a space) or its PIN. */
	private static Account byPin(String pin) throws Fail {
		String key = pin.trim();
		Account a = accounts.containsKey(key) ? accounts.get(key) : accounts.get("+" + key);
		for (Account each : accounts.values()) {
			if (a == null && each.pin.equals(key)) {
				a = each;
			}
		}
		if (a == null) {
			throw new Fail(404, "no account for pin " + pin);
		}
		return a;
	}

	// ---- rates ----

	private static Object callRates(Map<String, Object> p) throws Fail {
		signed(p, APP_SALT);
		List<Object> list = new ArrayList<>();
		for (String[] r : rates) {
			list.add(jsonObject("destName", r[0], "rate", new BigDecimal(r[1])));
		}
		return jsonObject("version", ratesVersion, "callRates", list);
	}

	// ---- free contacts ----

	/** Full upload of the device's contacts; answers the free ones and a sync token. */
	private static Object uploadContacts(Map<String, Object> p) throws Fail {
		Account a = account(need(p, "phoneNo"));
		a.udId = text(p, "udId");
		a.contacts.clear();
		for (Contact c : contacts(need(p, "contact"))) {
			a.contacts.put(c.contId, c);
		}
		changes++;
		return freeContactsReply(a, true);
	}

	/** Incremental sync: the free contacts again unless the token sent is the current one. */
	private static Object syncFreeContacts(Map<String, Object> p) throws Fail {
		Account a = account(need(p, "phoneNo"));
		a.udId = text(p, "udId");
		return freeContactsReply(a, !("sync" + changes).equals(text(p, "sync")));
	}

	private static Object freeContactsReply(Account a, boolean all) {
		a.sync = "sync" + changes;
		List<Object> free = new ArrayList<>();
		for (Contact c : a.contacts.values()) {
			Account m = member(c.number);
			if (all && m != null && m != a) {
				free.add(jsonObject("number", m.phone, "contId", c.contId));
			}
		}
		return jsonObject("sync", a.sync, "freecontacts", free);
	}

	/** One contact added/edited ("added") or removed ("deleted") on the device. */
	private static Object updateContacts(Map<String, Object> p) throws Fail {
		Account a = account(need(p, "phoneNo"));
		boolean added = p.containsKey("added");
		List<Object> free = new ArrayList<>();
		List<Object> gone = new ArrayList<>();
		for (Contact c : contacts(added ? need(p, "added") : need(p, "deleted"))) {
			Account m = added ? member(c.number) : null;
			if (added) {
				a.contacts.put(c.contId, c);
			} else {
				a.contacts.remove(c.contId);
			}
			if (m != null && m != a) {
				free.add(jsonObject("number", m.phone, "contId", c.contId));
			} else {
				gone.add(jsonObject("contId", c.contId));
			}
		}
		changes++;
		return free.isEmpty() ? jsonObject("deleted", gone) : jsonObject("freecontacts", free);
	}

	/** The account a contact's number belongs to: the same number, or it without the country code. */
	static Account member(String number) {
		String digits = number.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
		for (Account a : accounts.values()) {
			String own = a.phone.substring(1);
			if (number.startsWith("+") ? a.phone.equals("+" + digits)
					: digits.length() >= 7 && own.endsWith(digits) && own.length() - digits.length() <= 3) {
				return a;
			}
		}
		return null;
	}

	/** Contacts sent as a JSON array inside a string: [{"number","contId","name"}]. */
	private static List<Contact> contacts(String array) throws Fail {
		List<Contact> list = new ArrayList<>();
		for (Object o : Json.list(Json.parse(array))) {
			Map<String, Object> m = Json.map(o);
			Contact c = new Contact();
			c.number = need(m, "number");
			c.contId = need(m, "contId");
			c.name = text(m, "name");
			list.add(c);
		}
		return list;
	}

	private static Account account(String phone) throws Fail {
		Account a = accounts.get(phone);
		if (a == null) {
			throw new Fail(404, "no account " + phone);
		}
		return a;
	}

	// ---- purchases ----

	/** Credits the account by the product bought; an order already credited is not credited again. */
	private static Object recharge(Map<String, Object> p) throws Fail {
		String who = p.containsKey("phoneNo") ? need(p, "phoneNo")
				: p.containsKey("pin") ? need(p, "pin") : need(p, "pinOrmywuNo");
		Account a = accounts.containsKey(who) ? accounts.get(who) : byPin(who);
		Map<String, Object> purchase = product(p);
		String order = text(purchase, "orderId") != null ? text(purchase, "orderId") : text(purchase, "purchaseToken");
		if (order == null) {
			return fail(401, "purchase without order id");
		}
		if (!purchases.containsKey(order)) {
			String sku = text(purchase, "productId");
			purchases.put(order, sku);
			a.balance = a.balance.add(CREDIT.get(sku));
			System.out.println("[backend] " + a.phone + " bought " + sku + ", balance " + a.balance);
		}
		return 200;
	}

	/** The purchase JSON (purchasedData) of a product the service sells; 401 when it can't be read. */
	private static Map<String, Object> product(Map<String, Object> p) throws Fail {
		try {
			Map<String, Object> purchase = Json.map(Json.parse(text(p, "purchasedData")));
			if (CREDIT.containsKey(text(purchase, "productId"))) {
				return purchase;
			}
		} catch (RuntimeException e) {
			// unreadable: answered below
		}
		throw new Fail(401, "purchase data can't be read");
	}

	// ---- small helpers ----

	/** A JSON object with its keys in the order given. */
	private static Map<String, Object> jsonObject(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k < keysAndValues.length; k += 2) {
			m.put((String) keysAndValues[k], keysAndValues[k + 1]);
		}
		return m;
	}

	private static Object fail(int status, String message) throws Fail {
		throw new Fail(status, message);
	}

	static String text(Map<String, Object> p, String key) {
		Object v = p.get(key);
		return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
	}

	private static String need(Map<String, Object> p, String key) throws Fail {
		String v = text(p, key);
		if (v == null || v.isEmpty()) {
			throw new Fail(400, key + " missing");
		}
		return v;
	}

	/** Fields of a query string or form body. */
	private static Map<String, Object> form(String s) {
		Map<String, Object> m = new HashMap<>();
		if (s != null && !s.isEmpty()) {
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	/** Fields of a multipart form body: each part's name and its content (a file's too). */
	private static Map<String, Object> parts(String body) {
		Map<String, Object> m = new HashMap<>();
		String boundary = body.substring(0, body.indexOf("\r\n"));
		for (String part : body.split(Pattern.quote(boundary))) {
			int content = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (content > 0 && name.find() && name.start() < content) {
				// the part ends with the line break before the next boundary
				m.put(name.group(1), part.substring(content + 4, part.length() - 2));
			}
		}
		return m;
	}

	/** Just enough JSON: objects are maps, arrays lists, numbers BigDecimal. */
	static final class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String text) {
			Json parser = new Json(text);
			Object v = parser.value();
			parser.space();
			if (parser.i != text.length()) {
				throw new IllegalArgumentException("bad JSON at " + parser.i);
			}
			return v;
		}

		@SuppressWarnings("unchecked")
		static Map<String, Object> map(Object o) {
			if (!(o instanceof Map)) {
				throw new IllegalArgumentException("JSON object expected");
			}
			return (Map<String, Object>) o;
		}

		@SuppressWarnings("unchecked")
		static List<Object> list(Object o) {
			if (!(o instanceof List)) {
				throw new IllegalArgumentException("JSON array expected");
			}
			return (List<Object>) o;
		}

		private void space() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		private Object value() {
			space();
			char c = i < s.length() ? s.charAt(i) : '?';
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				space();
				while (s.charAt(i) != '}') {
					String k = (String) value();
					space();
					expect(':');
					m.put(k, value());
					space();
					if (s.charAt(i) == ',') {
						i++;
						space();
					}
				}
				i++;
				return m;
			} else if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				space();
				while (s.charAt(i) != ']') {
					l.add(value());
					space();
					if (s.charAt(i) == ',') {
						i++;
					}
					space();
				}
				i++;
				return l;
			} else if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char ch = s.charAt(i);
					if (ch == '\\') {
						ch = s.charAt(++i);
						switch (ch) {
						case 'n': ch = '\n'; break;
						case 't': ch = '\t'; break;
						case 'r': ch = '\r'; break;
						case 'b': ch = '\b'; break;
						case 'f': ch = '\f'; break;
						case 'u': ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; break;
						default: break; // \" \\ \/
						}
					}
					b.append(ch);
				}
				i++;
				return b.toString();
			} else if (s.startsWith("true", i) || s.startsWith("false", i) || s.startsWith("null", i)) {
				String word = s.startsWith("true", i) ? "true" : s.startsWith("false", i) ? "false" : "null";
				i += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			return new BigDecimal(s.substring(start, i));
		}

		private void expect(char c) {
			if (s.charAt(i++) != c) {
				throw new IllegalArgumentException("bad JSON at " + (i - 1));
			}
		}

		static String write(Object o) {
			StringBuilder b = new StringBuilder();
			if (o instanceof Map) {
				b.append('{');
				for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
					b.append(b.length() > 1 ? "," : "").append(write(e.getKey())).append(':').append(write(e.getValue()));
				}
				b.append('}');
			} else if (o instanceof List) {
				b.append('[');
				for (Object e : (List<?>) o) {
					b.append(b.length() > 1 ? "," : "").append(write(e));
				}
				b.append(']');
			} else if (o instanceof String) {
				b.append('"');
				for (char c : ((String) o).toCharArray()) {
					b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
				}
				b.append('"');
			} else if (o instanceof BigDecimal) {
				b.append(((BigDecimal) o).toPlainString());
			} else {
				b.append(o);
			}
			return b.toString();
		}
	}
}
