package com.calrador.talkjockey.backend;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/** The backend stand-in's own rules, by HTTP on the app's host names. */
public class BackendStubTest {

	/**
	 * One stub serves the whole class, and its accounts are shared. Each test therefore signs up a
	 * number of its own.
	 */
	@BeforeClass
	public static void up() throws Exception {
		BackendStub.start();
	}

	@Test
	public void pinIsCheckedAndForgotPinIssuesANewOne() throws Exception {
		String phone = signUp("+15555550111");
		String pin = BackendStub.pinOf(phone);
		String verify = "http://api.voipservice.example/service/customer/verifypin";
		// A wrong pin (the right one with a 9 appended) gets 401; the right one gets 201.
		assertEquals("401", post(verify, pinJson(phone, "HASH_SALT_PLACEHOLDER", pin + "9"))[0]);
		assertEquals("201", post(verify, pinJson(phone, "HASH_SALT_PLACEHOLDER", pin))[0]);

		// forgotpassword issues a new pin, so the login below reads pinOf again instead of reusing
		// pin.
		assertEquals("200", post("http://api.service.example/app/customer/forgotpassword",
				pinJson(phone, "YOUR_HASH_SALT", null))[0]);
		String login = "http://api.voicehub.example/voicehub/customer/login";
		assertEquals("401", post(login, pinJson(phone, "YOUR_SECRET_KEY", "wrong"))[0]);
		assertEquals("200", post(login, pinJson(phone, "YOUR_SECRET_KEY", BackendStub.pinOf(phone)))[0]);
	}

	@Test
	public void hashMustUseTheCallersSecret() throws Exception {
		String phone = "+447700900123";
		String balance = "https://api.callservice.example/app/customer/balance?phoneNo=%2B447700900123&hash=";
		// The hash is md5 of the phone followed by a secret. This endpoint accepts only the one
		// made with YOUR_SECRET_KEY.
		assertEquals("401", get(balance + BackendStub.md5Hex(phone + "YOUR_HASH_SALT"))[0]);
		assertEquals("{\"balance\":\"5.00\"}", get(balance + BackendStub.md5Hex(phone + "YOUR_SECRET_KEY"))[1]);
		// the same path on the other host answers plain text by pin
		assertEquals("5.00", get("http://api.calls.example/app/customer/balance?pin=" + phone)[1]);
	}

	@Test
	public void freeContactsAreTheUploadedNumbersOfMembers() throws Exception {
		String me = signUp("+15555550122");
		signUp("+4915112345678");
		String contacts = "[{\"number\":\"015112345678\",\"contId\":7,\"name\":\"Member\"},"
				+ "{\"number\":\"+15555559999\",\"contId\":8,\"name\":\"Stranger\"},"
				+ "{\"number\":\"+15555550122\",\"contId\":9,\"name\":\"Me\"}]";
		String[] r = post("http://api.callservice.example/service/customer/freecontacts",
				"{\"phoneNo\":\"" + me + "\",\"udId\":\"d1\",\"contact\":" + quote(contacts) + "}");
		// The regex keeps only the array's contents. The member alone is free, its local
		// 015112345678 returned as +4915112345678 with contId as a string. The stranger and the
		// caller's own number are left out.
		assertEquals("{\"number\":\"+4915112345678\",\"contId\":\"7\"}", r[1].replaceAll(".*\\[(.*)\\].*", "$1"));

		String update = "https://api.voiceapp.example/api/customer/updatecontacts";
		// Re-adding contId 8 under a number of no member removes that id from the free list.
		assertEquals("{\"deleted\":[{\"contId\":\"8\"}]}", post(update, "{\"phoneNo\":\"" + me
				+ "\",\"added\":" + quote("[{\"number\":\"+15555559998\",\"name\":\"S\",\"contId\":\"8\"}]") + "}")[1]);
	}

	@Test
	public void rechargeCreditsByProductOnce() throws Exception {
		String phone = signUp("+15555550133");
		String recharge = "https://api.callservice.example/service/customer/recharge";
		// Repeating order o1 still gets 200 but credits once, so 5 + 10 = 15.00. An unknown
		// product and unparseable purchasedData both get 401.
		assertEquals("200", post(recharge, purchase(phone, "com.calrador.sip.usd5", "o1"))[0]);
		assertEquals("200", post(recharge, purchase(phone, "com.calrador.sip.usd5", "o1"))[0]);
		assertEquals("200", post(recharge, purchase(phone, "com.calrador.sip.usd10", "o2"))[0]);
		assertEquals("401", post(recharge, purchase(phone, "com.calrador.sip.usd99", "o3"))[0]);
		assertEquals("401", post(recharge, "{\"phoneNo\":\"" + phone + "\",\"signature\":\"s\",\"purchasedData\":\"{\"}")[0]);
		assertEquals("15.00", get("http://api.calls.example/app/customer/balance?pin=" + phone)[1]);
	}

	private static String signUp(String phone) throws Exception {
		assertEquals("201", post("http://api.voicehub.example/voicehub/customer/signup",
				pinJson(phone, "YOUR_SECRET_KEY", null))[0]);
		return phone;
	}

	/**
	 * A null pin leaves the field out, as signup and forgotpassword send it.
	 */
	private static String pinJson(String phone, String salt, String pin) {
		return "{\"hash\":\"" + BackendStub.md5Hex(phone + salt) + "\",\"phoneNo\":\"" + phone + "\""
				+ (pin == null ? "" : ",\"pin\":\"" + pin + "\"") + "}";
	}

	private static String purchase(String phone, String sku, String order) {
		return "{\"phoneNo\":\"" + phone + "\",\"signature\":\"sig\",\"purchasedData\":"
				+ quote("{\"orderId\":\"" + order + "\",\"productId\":\"" + sku + "\",\"purchaseState\":0}") + "}";
	}

	private static String quote(String s) {
		// Escapes only double quotes, which is enough for the JSON nested in string fields here.
		return "\"" + s.replace("\"", "\\\"") + "\"";
	}

	private static String[] get(String url) throws Exception {
		return post(url, null);
	}

	/** Status and body of one request: a GET, or a POST of the JSON given. */
	private static String[] post(String url, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				// Bodies here are ASCII; characters outside Latin-1 would not survive this
				// encoding.
				out.write(json.getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		int status = c.getResponseCode();
		// For status 400 and up, the body is on the error stream.
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String[] { String.valueOf(status), new String(in.readAllBytes(), StandardCharsets.UTF_8) };
		}
	}
}
