/*
 * Stand-in for the clinic's web API (CommonData.SERVER, ".../api/babyhealthy/"), which can't be had
 * here. A small working server on the JDK's com.sun.net.httpserver: its state lives in memory,
 * loaded at start from clinic.json beside this file, and every answer is computed from that state
 * and the request. It answers only the actions that the app sends.
 *
 * Tests start it in-process on a free port; alone it starts with
 *   mvn -q test-compile exec:java -Dexec.args=8361 [-Dclinic.version=2.0]
 * and the app reaches it with -Dwubaby.server=http://127.0.0.1:8361/api/babyhealthy/
 */
package clinic;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every request goes through the synchronized handle, so calls run one at a time over the shared
 * State. handle reads the URL-encoded form body and picks an action method by the last path
 * segment and the action field; the returned object goes out as Gson JSON with status 200, while
 * null, from an unknown file or action, gives a 404. Paths under /download/ instead return a short
 * text naming the version, taken from clinic.version or else the manifest's versionName. caller
 * accepts a user only when uid, username and the MD5 hex of the stored password all match, and
 * changes are never written back to clinic.json.
 */
public class ClinicServer {

	static final String DATA = "stubs/server/clinic/clinic.json";
	static final String MANIFEST = "src/main/AndroidManifest.xml";

	static class User {
		int uid;
		String username;
		String password;
		String email;
		int score;
		int type;
		String real_name;
		int gender;
		String hospital_name;
		String position_title;
		String expert_field;
		String hospital_section;
		String location;
		int admin_level;
		int fans;
	}

	static class Follow {
		int uid;
		int target_uid;

		Follow(int uid, int target_uid) {
			this.uid = uid;
			this.target_uid = target_uid;
		}
	}

	static class Category {
		int categoryID;
		String name;
		int parentid;
		int level;
	}

	static class Question {
		int qid;
		int uid;
		int to_uid;
		int to_type;
		int anonymous;
		String time_limit;
		long dateline;
		int category_id;
		String subject;
		String content;
		int viewCnt;
		int replyCnt;
	}

	static class Answer {
		int aid;
		int qid;
		int uid;
		String username;
		String content;
		long dateline;
		int isBest;
		int userType;
		int userGender;
	}

	static class BaoDian {
		int bid;
		int uid;
		String agency;
		String author;
		int category;
		int viewCnt;
		String subject;
		String content;
	}

	static class State {
		List<User> users;
		List<Follow> follows;
		List<String> sections;
		List<Category> categories;
		List<Question> questions;
		List<Answer> answers;
		List<BaoDian> baodian;
		List<String> feedback;
	}

	private final Gson gson = new Gson();
	private final State state;
	private final String version;

	ClinicServer(State state, String version) {
		this.state = state;
		this.version = version;
	}

	/**
	 * Starts a server on this machine's loopback address; port 0 takes a free one.
	 */
	public static HttpServer start(int port) throws IOException {
		State state;
		try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get(DATA)), StandardCharsets.UTF_8)) {
			state = new Gson().fromJson(in, State.class);
		}
		String version = System.getProperty("clinic.version");
		if (version == null) {
			Matcher m = Pattern.compile("android:versionName=\"([^\"]*)\"")
					.matcher(new String(Files.readAllBytes(Paths.get(MANIFEST)), StandardCharsets.UTF_8));
			version = m.find() ? m.group(1) : "";
		}
		final ClinicServer clinic = new ClinicServer(state, version);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", clinic::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("clinic stub: http://127.0.0.1:" + server.getAddress().getPort() + "/api/babyhealthy/");
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> p = form(exchange);
		byte[] body = null;
		if (path.startsWith("/download/")) {
			body = ("stand-in update package, version " + version + "\n").getBytes(StandardCharsets.UTF_8);
		} else {
			String action = p.getOrDefault("action", "");
			Object answer;
			switch (path.substring(path.lastIndexOf('/') + 1)) {
			case "edition.php":
				answer = edition(exchange);
				break;
			case "public_new.php":
				answer = publicAction(action, p);
				break;
			case "QA_new.php":
				answer = qaAction(action, p);
				break;
			case "user_new.php":
				answer = userAction(action, p);
				break;
			case "bd_new.php":
				answer = baodianAction(action, p);
				break;
			default:
				answer = null;
			}
			if (answer != null) {
				body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
			}
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<>();
		String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	private Object edition(HttpExchange exchange) {
		JsonObject o = new JsonObject();
		o.addProperty("version", version);
		o.addProperty("url", "http://" + exchange.getRequestHeaders().getFirst("Host")
				+ "/download/wubaby-" + version + ".apk");
		return o;
	}

	/* ------------------------------ public_new.php ------------------------------ */

	private Object publicAction(String action, Map<String, String> p) {
		switch (action) {
		case "Get_Hot_List": {
			List<JsonObject> hot = new ArrayList<>();
			for (Question q : state.questions) {
				hot.add(questionJson(q));
			}
			for (BaoDian b : state.baodian) {
				hot.add(baodianAsQuestion(b));
			}
			hot.sort(Comparator.comparingInt((JsonObject o) -> o.get("viewCnt").getAsInt()).reversed());
			return page(hot, p);
		}
		case "Get_Category_List": {
			if (!p.containsKey("parentid")) {
				return state.categories;
			}
			int parent = num(p, "parentid");
			int level = num(p, "level");
			List<Category> tree = new ArrayList<>();
			for (Category c : state.categories) {
				if (c.level <= level && (parent == 0 || within(c.categoryID, parent))) {
					tree.add(c);
				}
			}
			return tree;
		}
		case "Get_Doctor_Category": {
			List<JsonObject> sections = new ArrayList<>();
			for (String s : state.sections) {
				JsonObject o = new JsonObject();
				o.addProperty("name", s);
				sections.add(o);
			}
			return sections;
		}
		case "Search": {
			List<JsonObject> found = new ArrayList<>();
			if (p.containsKey("keyword")) {
				String keyword = p.get("keyword");
				for (Question q : state.questions) {
					if (holds(q.subject, q.content, keyword)) {
						found.add(questionJson(q));
					}
				}
				for (BaoDian b : state.baodian) {
					if (holds(b.subject, b.content, keyword)) {
						found.add(baodianAsQuestion(b));
					}
				}
			} else {
				int target = num(p, "target_uid");
				for (Question q : newestFirst(state.questions)) {
					if (q.to_uid == target) {
						found.add(questionJson(q));
					}
				}
			}
			return page(found, p);
		}
		case "Submit_Feedback": {
			String content = p.getOrDefault("content", "").trim();
			if (content.isEmpty()) {
				return ret(0);
			}
			state.feedback.add(content);
			return ret(1);
		}
		default:
			return null;
		}
	}

	/* -------------------------------- QA_new.php -------------------------------- */

	private Object qaAction(String action, Map<String, String> p) {
		User caller = caller(p);
		switch (action) {
		case "Get_My_Questions": {
			List<JsonObject> mine = new ArrayList<>();
			if (caller != null) {
				for (Question q : newestFirst(state.questions)) {
					if (q.uid == caller.uid) {
						mine.add(questionJson(q));
					}
				}
			}
			return page(mine, p);
		}
		case "Search_Question": {
			List<JsonObject> found = new ArrayList<>();
			for (Question q : state.questions) {
				if (holds(q.subject, q.content, p.getOrDefault("keyword", ""))) {
					found.add(questionJson(q));
				}
			}
			return found;
		}
		case "Get_Question_List": {
			int category = num(p, "category_id");
			List<JsonObject> list = new ArrayList<>();
			for (Question q : newestFirst(state.questions)) {
				if (within(q.category_id, category)) {
					list.add(questionJson(q));
				}
			}
			return page(list, p);
		}
		case "Get_All_Answers": {
			Question q = question(num(p, "qid"));
			List<Answer> list = new ArrayList<>();
			if (q != null) {
				q.viewCnt++;
				for (Answer a : state.answers) {
					if (a.qid == q.qid) {
						list.add(a);
					}
				}
				list.sort(Comparator.comparingLong((Answer a) -> a.dateline).thenComparingInt(a -> a.aid));
			}
			return list;
		}
		case "Answer_Question": {
			Question q = question(num(p, "qid"));
			String content = p.getOrDefault("content", "").trim();
			JsonObject o = new JsonObject();
			if (caller == null || q == null || content.isEmpty()) {
				o.addProperty("aid", 0);
				return o;
			}
			Answer a = new Answer();
			for (Answer other : state.answers) {
				a.aid = Math.max(a.aid, other.aid);
			}
			a.aid++;
			a.qid = q.qid;
			a.uid = caller.uid;
			a.username = caller.username;
			a.content = content;
			a.dateline = now();
			a.userType = caller.type;
			a.userGender = caller.gender;
			state.answers.add(a);
			q.replyCnt++;
			o.addProperty("aid", a.aid);
			return o;
		}
		case "Choose_Best_Answer": {
			Answer best = null;
			for (Answer a : state.answers) {
				if (a.aid == num(p, "aid")) {
					best = a;
				}
			}
			if (caller == null || best == null || question(best.qid).uid != caller.uid) {
				return ret(0);
			}
			for (Answer a : state.answers) {
				if (a.qid == best.qid && a.isBest == 1) {
					return ret(0);
				}
			}
			best.isBest = 1;
			return ret(1);
		}
		case "Post_Question": {
			String subject = p.getOrDefault("subject", "").trim();
			String content = p.getOrDefault("content", "").trim();
			int category = num(p, "category_id");
			if (caller == null || subject.isEmpty() || content.isEmpty() || category(category) == null) {
				return ret(0);
			}
			Question q = new Question();
			for (Question other : state.questions) {
				q.qid = Math.max(q.qid, other.qid);
			}
			q.qid++;
			q.uid = caller.uid;
			q.to_uid = num(p, "to_uid");
			q.to_type = num(p, "to_type");
			q.anonymous = num(p, "anonymous");
			q.time_limit = p.getOrDefault("time_limit", "0");
			q.dateline = now();
			q.category_id = category;
			q.subject = subject;
			q.content = content;
			state.questions.add(q);
			return ret(1);
		}
		default:
			return null;
		}
	}

	/* ------------------------------- user_new.php ------------------------------- */

	private Object userAction(String action, Map<String, String> p) {
		User caller = caller(p);
		switch (action) {
		case "Regist": {
			String name = p.getOrDefault("username", "").trim();
			String email = p.getOrDefault("email", "").trim();
			JsonObject o = new JsonObject();
			if (name.isEmpty()) {
				o.addProperty("uid", -1);
			} else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				o.addProperty("uid", -4);
			} else if (state.users.stream().anyMatch(u -> u.username.equals(name))) {
				o.addProperty("uid", -3);
			} else if (state.users.stream().anyMatch(u -> email.equalsIgnoreCase(u.email))) {
				o.addProperty("uid", -6);
			} else {
				User u = new User();
				u.uid = state.users.stream().mapToInt(x -> x.uid).max().orElse(0) + 1;
				u.username = name;
				u.password = p.getOrDefault("password", "");
				u.email = email;
				u.type = num(p, "type");
				state.users.add(u);
				o.addProperty("uid", u.uid);
			}
			return o;
		}
		case "Login": {
			User u = null;
			for (User x : state.users) {
				if (x.username.equals(p.get("username"))) {
					u = x;
				}
			}
			if (u == null) {
				return ret(-1);
			}
			return ret(u.password.equals(p.get("password")) ? u.uid : -2);
		}
		case "Get_Score": {
			JsonObject o = new JsonObject();
			o.addProperty("score", caller == null ? 0 : caller.score);
			return o;
		}
		case "Search": {
			List<JsonObject> doctors = new ArrayList<>();
			List<String[]> clauses = clauses(p.getOrDefault("search_pattern", ""));
			for (User u : state.users) {
				if (u.type == 1 && clauses != null && matches(u, clauses)) {
					doctors.add(userJson(u, caller));
				}
			}
			return page(doctors, p);
		}
		case "Get_My_Follow": {
			List<JsonObject> doctors = new ArrayList<>();
			if (caller != null) {
				for (User u : state.users) {
					if (follows(caller, u)) {
						doctors.add(userJson(u, caller));
					}
				}
			}
			return doctors;
		}
		case "Follow":
		case "UnFollow": {
			User target = user(num(p, "target_uid"));
			if (caller == null || target == null || target.type != 1) {
				return ret(0);
			}
			boolean following = follows(caller, target);
			if (action.equals("Follow") && !following) {
				state.follows.add(new Follow(caller.uid, target.uid));
				target.fans++;
			} else if (action.equals("UnFollow") && following) {
				state.follows.removeIf(f -> f.uid == caller.uid && f.target_uid == target.uid);
				target.fans--;
			}
			return ret(1);
		}
		case "Get_Detail": {
			User target = user(num(p, "target_uid"));
			return target == null ? new JsonObject() : userJson(target, caller);
		}
		default:
			return null;
		}
	}

	/* -------------------------------- bd_new.php -------------------------------- */

	private Object baodianAction(String action, Map<String, String> p) {
		switch (action) {
		case "Get_Baodian_List": {
			List<JsonObject> list = new ArrayList<>();
			for (BaoDian b : state.baodian) {
				if (b.category == num(p, "category_id")) {
					list.add(baodianJson(b));
				}
			}
			return page(list, p);
		}
		case "Search": {
			List<JsonObject> list = new ArrayList<>();
			for (BaoDian b : state.baodian) {
				if (holds(b.subject, b.content, p.getOrDefault("keyword", ""))) {
					list.add(baodianJson(b));
				}
			}
			return list;
		}
		case "Get_Baodian_Detail": {
			JsonObject o = new JsonObject();
			for (BaoDian b : state.baodian) {
				if (b.bid == num(p, "bid")) {
					b.viewCnt++;
					o.addProperty("content", b.content);
				}
			}
			return o;
		}
		default:
			return null;
		}
	}

	/* --------------------------------- helpers ---------------------------------- */

	private static int num(Map<String, String> p, String name) {
		try {
			return Integer.parseInt(p.getOrDefault(name, "0").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	private static JsonObject ret(int value) {
		JsonObject o = new JsonObject();
		o.addProperty("ret", value);
		return o;
	}

	/** Without page, the whole list; else that page of num_per_page rows, counted from 1. */
	private static <T> List<T> page(List<T> list, Map<String, String> p) {
		if (!p.containsKey("page")) {
			return list;
		}
		int size = Math.max(1, num(p, "num_per_page"));
		int from = Math.max(0, (num(p, "page") - 1) * size);
		return new ArrayList<>(list.subList(Math.min(from, list.size()), Math.min(from + size, list.size())));
	}

	private static boolean holds(String subject, String content, String keyword) {
		return (subject != null && subject.contains(keyword)) || (content != null && content.contains(keyword));
	}

	private List<Question> newestFirst(List<Question> questions) {
		List<Question> sorted = new ArrayList<>(questions);
		sorted.sort(Comparator.comparingLong((Question q) -> q.dateline).thenComparingInt(q -> q.qid).reversed());
		return sorted;
	}

	/** Whether category id is root itself or lies under it. */
	private boolean within(int id, int root) {
		for (Category c = category(id); c != null; c = category(c.parentid)) {
			if (c.categoryID == root) {
				return true;
			}
		}
		return false;
	}

	private Category category(int id) {
		for (Category c : state.categories) {
			if (c.categoryID == id) {
				return c;
			}
		}
		return null;
	}

	private Question question(int qid) {
		for (Question q : state.questions) {
			if (q.qid == qid) {
				return q;
			}
		}
		return null;
	}

	private User user(int uid) {
		for (User u : state.users) {
			if (u.uid == uid) {
				return u;
			}
		}
		return null;
	}

	/** The user that the call's uid, username and MD5 password name, or null when they don't check. */
	private User caller(Map<String, String> p) {
		User u = user(num(p, "uid"));
		if (u == null || !u.username.equals(p.get("username")) || !md5(u.password).equals(p.get("password"))) {
			return null;
		}
		return u;
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private boolean follows(User fan, User doctor) {
		for (Follow f : state.follows) {
			if (f.uid == fan.uid && f.target_uid == doctor.uid) {
				return true;
			}
		}
		return false;
	}

	private JsonObject questionJson(Question q) {
		JsonObject o = gson.toJsonTree(q).getAsJsonObject();
		User asker = user(q.uid);
		o.addProperty("username", asker == null ? "" : asker.username);
		o.addProperty("dateline", String.valueOf(q.dateline));
		return o;
	}

	private static JsonObject baodianJson(BaoDian b) {
		JsonObject o = new JsonObject();
		o.addProperty("bid", b.bid);
		o.addProperty("uid", b.uid);
		o.addProperty("agency", b.agency);
		o.addProperty("author", b.author);
		o.addProperty("subject", b.subject);
		o.addProperty("viewCnt", b.viewCnt);
		return o;
	}

	/** A baodian entry in a list of questions: qid 0, its bid set, and no content. */
	private static JsonObject baodianAsQuestion(BaoDian b) {
		JsonObject o = new JsonObject();
		o.addProperty("qid", 0);
		o.addProperty("bid", b.bid);
		o.addProperty("uid", b.uid);
		o.addProperty("username", b.agency + b.author);
		o.addProperty("subject", b.subject);
		o.addProperty("viewCnt", b.viewCnt);
		return o;
	}

	private JsonObject userJson(User u, User caller) {
		JsonObject o = new JsonObject();
		o.addProperty("uid", u.uid);
		o.addProperty("username", u.username);
		o.addProperty("real_name", u.real_name);
		o.addProperty("gender", u.gender);
		o.addProperty("hospital_name", u.hospital_name);
		o.addProperty("position_title", u.position_title);
		o.addProperty("expert_field", u.expert_field);
		o.addProperty("fans_count", u.fans);
		o.addProperty("is_fan", caller != null && follows(caller, u) ? 1 : 0);
		String[] place = u.location == null ? new String[0] : u.location.split(" ", 2);
		o.addProperty("location_province", place.length > 0 ? place[0] : null);
		o.addProperty("location_city", place.length > 1 ? place[1] : null);
		o.addProperty("type", u.type);
		return o;
	}

	/* ------------------------- search_pattern of the app ------------------------ */

	private static final Pattern CLAUSE = Pattern.compile(
			"\\s*(\\w+)\\s*(=|LIKE)\\s*(?:'((?:[^']|'')*)'|(-?\\d+))\\s*(?:AND\\b|$)", Pattern.CASE_INSENSITIVE);

	/**
	 * Reads the condition that DoctorListActivity builds: clauses field = number, field = 'text'
	 * and field LIKE 'pattern', joined by AND, with '' for a quote inside a value. Each clause is
	 * {field, operator, value}; null when the text is not such a condition. No SQL is run.
	 */
	static List<String[]> clauses(String pattern) {
		List<String[]> clauses = new ArrayList<>();
		Matcher m = CLAUSE.matcher(pattern);
		int at = 0;
		while (at < pattern.length()) {
			m.region(at, pattern.length());
			if (!m.lookingAt()) {
				return null;
			}
			String value = m.group(3) != null ? m.group(3).replace("''", "'") : m.group(4);
			clauses.add(new String[] { m.group(1), m.group(2).toUpperCase(), value });
			at = m.end();
		}
		return clauses.isEmpty() ? null : clauses;
	}

	private boolean matches(User u, List<String[]> clauses) {
		JsonObject record = gson.toJsonTree(u).getAsJsonObject();
		for (String[] c : clauses) {
			JsonElement field = record.get(c[0]);
			String actual = field == null || field.isJsonNull() ? null : field.getAsString();
			if (actual == null) {
				return false;
			}
			if (c[1].equals("=") ? !actual.equals(c[2]) : !actual.matches(like(c[2]))) {
				return false;
			}
		}
		return true;
	}

	/** The regular expression of a LIKE pattern: % any text, _ one character. */
	private static String like(String pattern) {
		StringBuilder regex = new StringBuilder();
		for (char ch : pattern.toCharArray()) {
			regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
		}
		return regex.toString();
	}
}
