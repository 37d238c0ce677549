// Stand-in for the app's REST server: the state kept while it runs (seeded from data.json) and one
// handler for each call of the app's EndpointsURL, named after it. Field names follow the app's
// parsers (rest/objects and the callers of rest/Endpoints).
package com.allavia.server;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Api {

	/** Calls that check no session: the app may still send an old one with them. */
	static final Set<String> OPEN = Set.of("EmailLogin", "EmailSignup", "FBLogin", "GoogleLogin", "UserCheck",
			"PasswordReset", "ReportError", "VersionCheck");
	/** Calls that need a user; the others check a session only when one is sent. */
	static final Set<String> NEED_USER = Set.of("Like", "UnLike", "AddComment", "DeleteComment", "ReportUser",
			"FollowPerson", "UnfollowPerson", "DeleteImage", "FBUploadToken", "TwitterUploadToken", "UploadTwitter",
			"ShareFBImage", "ShareTwitterImage", "UserProfile", "UpdateUserProfile", "UploadUserProfileImage",
			"ChangePassword", "DisconnectGoogle", "GetMailbox", "UploadImagePrepare", "UploadImage",
			"UploadImageDetails", "GetAutoFollow", "AutoFollow", "GetFBFriends", "InvitedFBFriend", "InviteSent");
	static final Set<String> COMMON = Set.of("cur_user_id", "cur_user_secret", "cur_user_latitude",
			"cur_user_longitude", "app_version", "currency", "UUID", "screen_width", "screen_density");
	/** Search filter parameters: each is a snap field whose value must be one of those sent. */
	static final String[] FILTERS = {"imageType", "brand_name", "store_name"};
	static final String[][] PRICES = {{"0 - 50", "0,50"}, {"50 - 100", "50,100"}, {"100 - 250", "100,250"},
			{"250 - 1000", "250,1000"}, {"1000 +", "1000,1000000"}};
	static final double NEAR_KM = 50;

	static class Req {
		final Map<String, List<String>> params = new LinkedHashMap<>();
		byte[] file;
		JSONObject me;

		void add(String k, String v) {
			params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
		}

		boolean has(String k) {
			return params.containsKey(k);
		}

		String p(String k) {
			List<String> v = params.get(k);
			return v == null ? "" : v.get(0);
		}

		List<String> all(String k) {
			return params.getOrDefault(k, List.of());
		}

		int num(String k, int def) {
			try {
				return Integer.parseInt(p(k).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		Double dbl(String k) {
			try {
				return Double.valueOf(p(k).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}

		String meId() {
			return me == null ? "" : me.optString("id");
		}
	}

	private final StubServer http;
	private final JSONObject data;
	private final Map<String, Method> handlers = new HashMap<>();
	/** Users and stores, by id: a store is a person with is_store "1", a name and locations. */
	private final Map<String, JSONObject> people = new LinkedHashMap<>();
	private final Map<String, JSONObject> snaps = new LinkedHashMap<>();
	/** snap id → liker id → time; follower id → followed id → time. */
	private final Map<String, Map<String, Long>> likes = new HashMap<>(), follows = new HashMap<>();
	private final List<JSONObject> comments = new ArrayList<>();
	/** Everything only recorded: invites, shares, reports, error reports, password resets. */
	private final List<JSONObject> log = new ArrayList<>();
	private final Map<String, JSONObject> pushConfigs = new LinkedHashMap<>();
	private int nextId = 1;

	Api(StubServer http, JSONObject data) throws Exception {
		this.http = http;
		this.data = data;
		for (Method m : Api.class.getDeclaredMethods())
			if (Character.isUpperCase(m.getName().charAt(0)) && Arrays.equals(m.getParameterTypes(), new Class<?>[] {Req.class}))
				handlers.put(m.getName(), m);
		long now = System.currentTimeMillis();
		for (JSONObject u : objects(data.optJSONArray("users"))) {
			put(u, "secret", secretOf(u.optString("password"))).remove("password");
			addPerson(u);
		}
		for (JSONObject s : objects(data.optJSONArray("stores"))) {
			addPerson(put(s, "is_store", "1", "user_name", s.optString("name")));
			for (JSONObject l : objects(s.optJSONArray("locations")))
				seen(l.optString("id"));
		}
		List<JSONObject> seedSnaps = objects(data.optJSONArray("snaps"));
		for (int i = 0; i < seedSnaps.size(); i++) {
			JSONObject s = seedSnaps.get(i), owner = people.get(s.optString("user_id"));
			if (isStore(owner) && !s.has("store_name"))
				storeFields(s, owner, location(owner, s.optString("location")));
			seen(s.optString("id"));
			http.saveImage("snap" + id(s), null, s.optString("color", "#999999"));
			for (int a = 0; a < alternates(s).length(); a++)
				http.saveImage("snap" + id(s) + "alt" + a, null, alternates(s).optString(a));
			snaps.put(id(s), put(s, "time", now - (seedSnaps.size() - i) * 3600_000L, "has_image", true));
		}
		for (JSONObject l : objects(data.optJSONArray("likes")))
			likes.computeIfAbsent(l.optString("image"), k -> new LinkedHashMap<>()).put(l.optString("user"), now - 60_000L * (l.optInt("minutes_ago", 30)));
		for (JSONObject f : objects(data.optJSONArray("follows")))
			follows.computeIfAbsent(f.optString("user"), k -> new LinkedHashMap<>()).put(f.optString("follows"), now - 60_000L * (f.optInt("minutes_ago", 60)));
		for (JSONObject c : objects(data.optJSONArray("comments"))) {
			seen(c.optString("id"));
			comments.add(put(c, "time", now - 60_000L * c.optInt("minutes_ago", 20)));
		}
		for (JSONObject o : objects(data.optJSONArray("offers")))
			http.saveImage("offer" + id(o), null, o.optString("color", "#999999"));
		JSONObject contest = data.optJSONObject("contest");
		if (contest != null && contest.has("color"))
			http.saveImage("contest", null, contest.optString("color"));
	}

	JSONObject call(String name, Req r) throws Exception {
		Method m = handlers.get(name);
		if (m == null)
			return err("unknown call");
		synchronized (this) {
			if (!OPEN.contains(name) && (r.has("cur_user_id") && !r.p("cur_user_id").isEmpty() || NEED_USER.contains(name))) {
				JSONObject u = people.get(r.p("cur_user_id"));
				String secret = r.p("cur_user_secret");
				if (u == null || secret.isEmpty() || !(secret.equals(u.optString("secret")) || secret.equals(u.optString("facebook_token"))
						|| secret.equals(u.optString("google_token"))))
					return err("authentication required");
				r.me = u;
			}
			return (JSONObject) m.invoke(this, r);
		}
	}

	// ---------------------------------------------------------------- accounts

	JSONObject UserCheck(Req r) {
		JSONObject taken = taken(r.p("email"), r.p("user_name"), null);
		return taken != null ? taken : ok();
	}

	JSONObject EmailSignup(Req r) {
		if (r.p("email").isEmpty() || r.p("user_name").isEmpty() || r.p("password").isEmpty())
			return err("E-mail, user name and password are required");
		JSONObject taken = taken(r.p("email"), r.p("user_name"), null);
		if (taken != null)
			return taken;
		JSONObject u = put(newUser(r.p("user_name"), r.p("email")), "secret", secretOf(r.p("password")));
		setProfile(u, r);
		return res("Signup successful", "user_id", id(u));
	}

	JSONObject EmailLogin(Req r) {
		JSONObject u = findUser("email", r.p("email"));
		if (u == null)
			u = findUser("user_name", r.p("email"));
		if (u == null || r.p("password").isEmpty() || !secretOf(r.p("password")).equals(u.optString("secret")))
			return err("Wrong e-mail, user name or password");
		return res("login success", "user_id", id(u), "user_name", u.optString("user_name"), "user_image_url", image(u));
	}

	JSONObject FBLogin(Req r) {
		return socialLogin(r, "facebook", "Facebook", "user_image");
	}

	JSONObject GoogleLogin(Req r) {
		return socialLogin(r, "google", "Google", "user_image_url");
	}

	JSONObject PasswordReset(Req r) {
		if (findUser("email", r.p("user_email")) == null)
			return err("No account uses this e-mail");
		record("password_reset", r);
		return ok();
	}

	JSONObject ChangePassword(Req r) {
		if (r.p("new_user_password").isEmpty())
			return err("The new password is empty");
		put(r.me, "secret", secretOf(r.p("new_user_password")));
		return res("Password changed");
	}

	JSONObject UserProfile(Req r) {
		JSONObject u = r.me;
		return ok("data", obj("user_id", id(u), "user_name", u.optString("user_name"), "email", u.optString("email"),
				"real_name", u.optString("real_name"), "description", u.optString("description"), "url", u.optString("url"),
				"city", u.optString("city"), "user_image_url", image(u)));
	}

	JSONObject UpdateUserProfile(Req r) {
		JSONObject taken = taken(r.p("email"), r.p("user_name"), r.me);
		if (taken != null)
			return taken;
		for (String k : new String[] {"email", "user_name"})
			if (!r.p(k).isEmpty())
				put(r.me, k, r.p(k));
		setProfile(r.me, r);
		return ok();
	}

	JSONObject UploadUserProfileImage(Req r) throws Exception {
		if (r.file == null || r.file.length == 0)
			return err("No picture was sent");
		String name = "user" + id(r.me) + "_" + nextId++;
		http.saveImage(name, r.file, null);
		if (!r.me.optString("image").isEmpty())
			http.deleteImage(r.me.optString("image").replace(".jpg", ""));
		put(r.me, "image", name + ".jpg");
		return res("Picture uploaded successfully.", "profile_url", image(r.me));
	}

	JSONObject FBUploadToken(Req r) {
		for (String k : new String[] {"id", "link", "username"})
			put(r.me, "facebook_" + k, r.p("facebook_" + k));
		put(r.me, "facebook_token", r.p("facebook_access_token"));
		return res("ok");
	}

	JSONObject UploadTwitter(Req r) {
		put(r.me, "twitter_token", r.p("twitter_access_token"), "twitter_token_secret", r.p("twitter_access_token_secret"));
		return ok();
	}

	JSONObject TwitterUploadToken(Req r) {
		JSONObject info = new JSONObject();
		for (String k : r.params.keySet())
			if (!COMMON.contains(k))
				put(info, k, r.p(k));
		put(r.me, "twitter_info", info);
		return ok();
	}

	JSONObject DisconnectGoogle(Req r) {
		r.me.remove("google_id");
		r.me.remove("google_token");
		return ok();
	}

	/** With a time zone or text config it stores the device's push config; with the token alone it deletes it. */
	JSONObject UploadToken(Req r) {
		String token = r.p("push_device_token");
		if (token.isEmpty())
			return err("No device token");
		if (!r.has("push_device_timezone") && !r.has("push_text_config"))
			return pushConfigs.remove(token) != null ? res("deleted") : err("Unknown device token");
		pushConfigs.put(token, obj("user_id", r.meId(), "timezone", r.p("push_device_timezone"), "config", r.p("push_text_config")));
		return ok();
	}

	JSONObject AutoFollow(Req r) {
		put(r.me, "auto_follow_fb", flag(r.p("follow").equalsIgnoreCase("true")));
		if (r.me.optString("auto_follow_fb").equals("1"))
			for (JSONObject f : fbFriends(r.me, ""))
				if (f.has("user_id"))
					follows.computeIfAbsent(id(r.me), k -> new LinkedHashMap<>()).putIfAbsent(f.optString("user_id"), System.currentTimeMillis());
		return ok();
	}

	JSONObject GetAutoFollow(Req r) {
		return ok("auto_follow_fb", r.me.optString("auto_follow_fb", "0"));
	}

	// ---------------------------------------------------------------- snaps

	JSONObject UploadImagePrepare(Req r) {
		String sid = String.valueOf(nextId++);
		snaps.put(sid, obj("id", sid, "user_id", id(r.me), "lat", r.p("user_latitude"), "lon", r.p("user_longitude"),
				"time", System.currentTimeMillis(), "has_image", false));
		return ok("image_id", sid);
	}

	JSONObject UploadImage(Req r) throws Exception {
		JSONObject s = ownSnap(r);
		if (s == null)
			return err("Unknown image");
		if (r.file == null || r.file.length == 0)
			return err("No picture was sent");
		http.saveImage("snap" + id(s), r.file, null);
		put(s, "has_image", true);
		JSONObject out = ok("image_id", id(s));
		for (String k : new String[] {"url_200", "url_400", "url_600", "url"})
			put(out, k, snapUrl(s, k));
		return out;
	}

	JSONObject UploadImageDetails(Req r) {
		JSONObject s = ownSnap(r);
		if (s == null)
			return err("Unknown image");
		for (String k : new String[] {"brand_name", "description", "currency", "price", "imageType", "store_name",
				"store_address", "store_latitude", "store_longitude", "store_country", "store_state", "store_city"})
			if (r.has(k))
				put(s, k, r.p(k).trim());
		addBrand(s.optString("brand_name"));
		if (r.p("shareFaceBook").equals("1"))
			record("share_facebook", r);
		if (r.p("shareTwitter").equals("1"))
			record("share_twitter", r);
		return ok("image_id", id(s));
	}

	JSONObject ImageDetails(Req r) {
		JSONObject s = listed(snaps.get(r.p("image_id")));
		if (s == null)
			return err("This snap no longer exists");
		JSONObject owner = owner(s);
		List<JSONObject> more = listedSnaps().filter(o -> o.optString("user_id").equals(id(owner)) && o != s).limit(12).collect(Collectors.toList());
		JSONObject d = minSnap(s, r);
		for (String k : new String[] {"brand_name", "store_name", "store_address", "description", "price", "currency",
				"imageType", "store_latitude", "store_longitude"})
			put(d, k, s.optString(k));
		JSONObject near = nearbyStore(s, r);
		JSONArray images = new JSONArray();
		for (int a = 0; a < alternates(s).length(); a++)
			images.put(obj("img400", http.imageUrl("snap" + id(s) + "alt" + a + "_400.jpg"), "img600", http.imageUrl("snap" + id(s) + "alt" + a + "_600.jpg"),
					"img1000", http.imageUrl("snap" + id(s) + "alt" + a + ".jpg")));
		if (s.has("instock"))
			put(d, "instock", s.optString("instock"));
		put(d, "images", images, "user_id", id(owner), "user_name", owner.optString("user_name"),
				"user_image_url", image(owner), "is_store", flag(isStore(owner)), "city", s.optString("store_city", owner.optString("city")),
				"like_count", String.valueOf(likesOf(id(s)).size()), "cur_user_followed", flag(follows(r.meId(), id(owner))),
				"cur_user_owns", flag(id(owner).equals(r.meId())), "ecommerce_url", s.optString("ecommerce_url"),
				"distance", distance(r, s.optString("store_latitude"), s.optString("store_longitude")),
				"moreTitle", owner.optString("user_name"), "more", array(more, o -> minSnap(o, r)),
				"hasNearby", flag(near != null), "nearbyUserId", near == null ? "" : id(near), "time", time(s.optLong("time")));
		return ok("data", d);
	}

	JSONObject DeleteImage(Req r) {
		JSONObject s = ownSnap(r);
		if (s == null)
			return err("You can only delete your own snaps");
		snaps.remove(id(s));
		likes.remove(id(s));
		comments.removeIf(c -> c.optString("image").equals(id(s)));
		http.deleteImage("snap" + id(s));
		return res("successful");
	}

	JSONObject Like(Req r) {
		return like(r, true);
	}

	JSONObject UnLike(Req r) {
		return like(r, false);
	}

	JSONObject AddComment(Req r) {
		if (listed(snaps.get(r.p("image_id"))) == null)
			return err("This snap no longer exists");
		if (r.p("comment_text").trim().isEmpty())
			return err("The comment is empty");
		JSONObject c = obj("id", String.valueOf(nextId++), "user", id(r.me), "image", r.p("image_id"), "text", r.p("comment_text").trim(),
				"time", System.currentTimeMillis());
		comments.add(c);
		return ok("comment_id", id(c));
	}

	JSONObject DeleteComment(Req r) {
		boolean removed = comments.removeIf(c -> id(c).equals(r.p("comment_id")) && c.optString("image").equals(r.p("image_id"))
				&& (c.optString("user").equals(r.meId()) || snaps.containsKey(r.p("image_id")) && snaps.get(r.p("image_id")).optString("user_id").equals(r.meId())));
		return removed ? ok() : err("You can't delete this comment");
	}

	JSONObject ReportUser(Req r) {
		record("report", r);
		return ok();
	}

	JSONObject ShareFBImage(Req r) {
		return share(r, "share_facebook");
	}

	JSONObject ShareTwitterImage(Req r) {
		return share(r, "share_twitter");
	}

	// ---------------------------------------------------------------- feeds

	JSONObject HomeFeed(Req r) {
		List<JSONObject> cats = objects(data.optJSONArray("categories"));
		cats.sort(Comparator.comparing(c -> !c.optBoolean("home")));
		JSONObject home = categoryPage(cats.get(0), categoryFeed(cats.get(0), r), 0, r.num("count", 30), r);
		return ok("categories", array(cats, c -> obj("id", id(c), "name", c.optString("name"))), "homeCat", home);
	}

	/** A category by id, or with user_id one of that user's feeds: loves, snaps or shops (snaps of the stores followed). */
	JSONObject DownloadFeed(Req r) {
		JSONObject cat;
		List<JSONObject> list;
		if (r.has("user_id")) {
			JSONObject u = people.get(r.p("user_id"));
			if (u == null)
				return err("Unknown user");
			cat = obj("id", r.p("id"), "name", r.p("id"));
			list = userFeed(u, r.p("id"));
		} else {
			cat = objects(data.optJSONArray("categories")).stream().filter(c -> id(c).equals(r.p("id"))).findFirst().orElse(null);
			if (cat == null)
				return err("Unknown category");
			list = categoryFeed(cat, r);
		}
		return ok("categories", new JSONArray().put(categoryPage(cat, list, r.num("start", 0), r.num("count", 30), r)));
	}

	// ---------------------------------------------------------------- people

	JSONObject FollowPerson(Req r) {
		JSONObject p = people.get(r.p("user_id"));
		if (p == null || p == r.me)
			return err("You can't follow this user");
		follows.computeIfAbsent(id(r.me), k -> new LinkedHashMap<>()).putIfAbsent(id(p), System.currentTimeMillis());
		return ok("followers_count", String.valueOf(followersOf(id(p)).size()));
	}

	JSONObject UnfollowPerson(Req r) {
		JSONObject p = people.get(r.p("user_id"));
		if (p == null)
			return err("Unknown user");
		follows.getOrDefault(id(r.me), new HashMap<>()).remove(id(p));
		return ok("followers_count", String.valueOf(followersOf(id(p)).size()));
	}

	JSONObject GetFollowData(Req r) {
		JSONObject u = people.get(r.p("user_id"));
		if (u == null)
			return err("Unknown user");
		List<String> ids = r.p("feed").equals("followings") ? new ArrayList<>(follows.getOrDefault(id(u), Map.of()).keySet()) : followersOf(id(u));
		List<JSONObject> list = ids.stream().map(people::get).filter(p -> p != null).collect(Collectors.toList());
		return ok("data", page(list, r.num("start", 0), r.num("count", 30), p -> userItem(p, r)), "max_item_num", String.valueOf(list.size()));
	}

	JSONObject LoadProfile(Req r) {
		JSONObject u = people.get(r.p("user_id"));
		if (u == null)
			return err("This user doesn't exist");
		JSONObject d = userItem(u, r);
		JSONArray cats = new JSONArray();
		for (String[] c : new String[][] {{"loves", "My Loves"}, {"snaps", "My Snaps"}, {"shops", "My Stores' Snaps"}}) {
			List<JSONObject> list = userFeed(u, c[0]);
			cats.put(obj("id", c[0], "name", c[1], "max_items", String.valueOf(list.size()), "items", page(list, 0, 30, s -> minSnap(s, r))));
		}
		List<JSONObject> stores = follows.getOrDefault(id(u), Map.of()).keySet().stream().map(people::get).filter(Api::isStore).collect(Collectors.toList());
		put(d, "description", u.optString("description"), "url", u.optString("url"), "real_name", u.optString("real_name"),
				"city", u.optString("city"), "is_store", flag(isStore(u)),
				"followers_count", String.valueOf(followersOf(id(u)).size()),
				"followings_count", String.valueOf(follows.getOrDefault(id(u), Map.of()).size()),
				"snaps", cats, "stores", array(stores, s -> storeLocation(s, nearest(s, r), r)));
		return ok("data", new JSONArray().put(d));
	}

	JSONObject FindFriends(Req r) {
		List<JSONObject> list = people.values().stream().filter(p -> !isStore(p) && p != r.me
				&& matches(r.p("keyword"), p.optString("user_name"), p.optString("real_name"), p.optString("city")))
				.sorted(Comparator.comparing(p -> p.optString("user_name").toLowerCase())).collect(Collectors.toList());
		return ok("data", page(list, r.num("start", 0), r.num("count", 30), p -> userItem(p, r)), "max_item_num", String.valueOf(list.size()));
	}

	JSONObject GetFBFriends(Req r) {
		return ok("data", new JSONArray(fbFriends(r.me, r.p("facebook_id"))));
	}

	JSONObject InvitedFBFriend(Req r) {
		record("facebook_invite", r);
		return ok();
	}

	JSONObject InviteSent(Req r) {
		record("invite", r);
		return ok();
	}

	/**
	 * Texts from data.json's invite_texts, with {user}, {brand} and {url} filled in: "share" for a
	 * snap (isinvite 0 with an imageid), else "invite" (FacebookFriends sends isinvite 0 outside the
	 * contest, with no snap).
	 */
	JSONObject GetInviteText(Req r) {
		JSONObject t = data.optJSONObject("invite_texts").optJSONObject(r.p("isinvite").equals("0") && r.has("imageid") ? "share" : "invite");
		JSONObject s = listed(snaps.get(r.p("imageid")));
		String user = r.me == null ? "A friend" : r.me.optString("user_name");
		String brand = s == null ? "" : s.optString("brand_name"), url = s == null ? "" : snapUrl(s, "url");
		JSONObject out = ok();
		for (String[] k : new String[][] {{"title", "inviteTitle"}, {"body", "inviteBody"}})
			put(out, k[1], t.optString(k[0]).replace("{user}", user).replace("{brand}", brand).replace("{url}", url));
		return out;
	}

	/** Likes and comments on the caller's snaps, new followers, and comments after the caller's own, newest first. */
	JSONObject GetMailbox(Req r) {
		List<Object[]> box = new ArrayList<>();
		String me = r.meId();
		for (JSONObject s : snaps.values())
			if (s.optString("user_id").equals(me))
				likesOf(id(s)).forEach((who, t) -> {
					if (!who.equals(me))
						box.add(new Object[] {t, event("like", who, s)});
				});
		followersOf(me).forEach(who -> box.add(new Object[] {follows.get(who).get(me), event("follower", who, null)}));
		for (JSONObject c : comments) {
			JSONObject s = snaps.get(c.optString("image"));
			if (s == null || c.optString("user").equals(me))
				continue;
			boolean mine = s.optString("user_id").equals(me);
			if (mine || comments.stream().anyMatch(o -> o.optString("image").equals(id(s)) && o.optString("user").equals(me) && o.optLong("time") < c.optLong("time"))) {
				JSONObject e = put(event(mine ? "comment" : "comment2", c.optString("user"), s), "comment_text", c.optString("text"));
				if (!mine)
					put(e, "user_name2", owner(s).optString("user_name"));
				box.add(new Object[] {c.optLong("time"), e});
			}
		}
		box.sort(Comparator.comparing(e -> -(Long) e[0]));
		List<JSONObject> list = box.stream().map(e -> put((JSONObject) e[1], "time", time((Long) e[0]))).collect(Collectors.toList());
		return ok("data", page(list, r.num("start", 0), r.num("count", 30), e -> e), "max_item_num", String.valueOf(list.size()));
	}

	// ---------------------------------------------------------------- stores and offers

	JSONObject GetStores(Req r) {
		List<Object[]> locs = new ArrayList<>();
		for (JSONObject s : stores())
			for (JSONObject l : objects(s.optJSONArray("locations")))
				locs.add(new Object[] {s, l, km(r.dbl("cur_user_latitude"), r.dbl("cur_user_longitude"), l)});
		Function<Object[], JSONObject> json = o -> storeLocation((JSONObject) o[0], (JSONObject) o[1], r);
		List<Object[]> nearby = locs.stream().filter(o -> (Double) o[2] <= NEAR_KM).sorted(Comparator.comparing(o -> (Double) o[2])).collect(Collectors.toList());
		locs.sort(Comparator.comparing(o -> ((JSONObject) o[0]).optString("name").toLowerCase()));
		return ok("data", obj("all_stores", array(locs, json), "Nearby", array(nearby, json)));
	}

	JSONObject SearchNearbyStores(Req r) {
		return GetStores(r);
	}

	JSONObject GetStoreData(Req r) {
		JSONObject s = people.get(r.p("user_id"));
		if (!isStore(s))
			return err("Unknown store");
		JSONObject l = r.p("collection_id").isEmpty() ? nearest(s, r) : location(s, r.p("collection_id"));
		List<JSONObject> others = objects(s.optJSONArray("locations")).stream().filter(o -> !id(o).equals(id(l))).collect(Collectors.toList());
		return ok("data", put(storeLocation(s, l, r), "other_locations", array(others, o -> storeLocation(s, o, r))));
	}

	JSONObject GetStoreProducts(Req r) {
		JSONObject s = people.get(r.p("user_id"));
		if (!isStore(s))
			return err("Unknown store");
		List<JSONObject> list = userFeed(s, "snaps");
		return ok("data", page(list, r.num("start", 0), r.num("count", 30), o -> minSnap(o, r)), "max_item_num", String.valueOf(list.size()));
	}

	/** Stores the caller doesn't follow yet, nearest (or most followed) first. */
	JSONObject GetSuggested(Req r) {
		List<JSONObject> list = stores().stream().filter(s -> !follows(r.meId(), id(s)))
				.sorted(Comparator.comparing((JSONObject s) -> km(r.dbl("cur_user_latitude"), r.dbl("cur_user_longitude"), nearest(s, r)))
						.thenComparing(s -> -followersOf(id(s)).size()))
				.collect(Collectors.toList());
		return ok("data", array(list, s -> put(userItem(s, r), "distance", distance(r, nearest(s, r)))));
	}

	/** Venues from the stores' locations within NEAR_KM of lat/lon (all without them), matching query, nearest first. */
	JSONObject GetFoursquareStores(Req r) {
		Double lat = r.dbl("lat"), lon = r.dbl("lon");
		List<Object[]> venues = new ArrayList<>();
		for (JSONObject s : stores())
			for (JSONObject l : objects(s.optJSONArray("locations")))
				if ((lat == null || km(lat, lon, l) <= NEAR_KM) && matches(r.p("query"), s.optString("name"), l.optString("address"), l.optString("city")))
					venues.add(new Object[] {km(lat, lon, l), obj("name", s.optString("name"), "lat", l.optString("lat"), "lng", l.optString("lon"),
							"address", l.optString("address"), "city", l.optString("city"), "state", l.optString("state"), "country", l.optString("country"))});
		venues.sort(Comparator.comparing(v -> (Double) v[0]));
		return ok("data", array(venues, v -> (JSONObject) v[1]));
	}

	JSONObject DownloadOffers(Req r) {
		return ok("data", array(offers(r, o -> true), o -> offer(o, r)));
	}

	/** Offers within NEAR_KM of the caller that are not listed in offers_read (comma-separated ids). */
	JSONObject RadarOffers(Req r) {
		List<String> read = Arrays.asList(r.p("offers_read").split(","));
		return ok("data", array(offers(r, o -> !read.contains(id(o)) && km(r.dbl("cur_user_latitude"), r.dbl("cur_user_longitude"), offerLocation(o)) <= NEAR_KM), o -> offer(o, r)));
	}

	/** Brands added, edited and deleted after date (yyyy-MM-dd); without a date every brand is an add. */
	JSONObject GetBrands(Req r) {
		String since = r.p("date");
		JSONArray adds = new JSONArray(), edits = new JSONArray(), deletes = new JSONArray();
		for (JSONObject b : objects(data.optJSONArray("brands"))) {
			boolean old = !since.isEmpty() && b.optString("added").compareTo(since) <= 0, deleted = b.has("deleted");
			JSONObject j = obj("id", b.optString("id"), "brand_name", b.optString("brand_name"));
			if (!old && !deleted)
				adds.put(j);
			else if (old && deleted && b.optString("deleted").compareTo(since) > 0)
				deletes.put(j);
			else if (old && !deleted && b.optString("edited").compareTo(since) > 0)
				edits.put(j);
		}
		return ok("adds", adds, "edits", edits, "deletes", deletes);
	}

	// ---------------------------------------------------------------- search

	/**
	 * Without type: an "image" and a "store" group (five results each, with count and query). With
	 * type "image": snaps under data.results (paged, with filters and minPrice/maxPrice, filter list on
	 * the first page); with type "store": stores under data.result (paged).
	 */
	JSONObject Search(Req r) {
		String kw = r.p("keyword"), type = r.p("type");
		List<JSONObject> found = listedSnaps().filter(s -> matches(kw, s.optString("brand_name"), s.optString("store_name"),
				s.optString("description"), s.optString("imageType"), owner(s).optString("user_name"))).collect(Collectors.toList());
		List<JSONObject> stores = stores().stream().filter(s -> matches(kw, s.optString("name"), s.optString("description"),
				objects(s.optJSONArray("locations")).stream().map(l -> l.optString("city") + " " + l.optString("address")).collect(Collectors.joining(" ")),
				userFeed(s, "snaps").stream().map(p -> p.optString("brand_name")).collect(Collectors.joining(" ")))).collect(Collectors.toList());
		int start = r.num("start", 0), count = r.num("count", 30);
		if (type.equals("image")) {
			List<JSONObject> list = found.stream().filter(s -> passes(s, r)).collect(Collectors.toList());
			JSONObject d = obj("results", page(list, start, count, s -> minSnap(s, r)), "count", String.valueOf(list.size()));
			return ok("data", start == 0 ? put(d, "filters", filters(found)) : d);
		}
		if (type.equals("store"))
			return ok("data", obj("result", page(stores, start, count, s -> storeLocation(s, nearest(s, r), r)), "count", String.valueOf(stores.size())));
		return ok("data", new JSONArray()
				.put(obj("type", "image", "query", "image", "count", String.valueOf(found.size()), "results", page(found, 0, 5, s -> obj(
						"image_id", id(s), "url_200", snapUrl(s, "url_200"), "url", snapUrl(s, "url"), "brand_name", s.optString("brand_name"),
						"price", s.optString("price"), "currency", s.optString("currency")))))
				.put(obj("type", "store", "query", "store", "count", String.valueOf(stores.size()), "results", page(stores, 0, 5, s -> storeLocation(s, nearest(s, r), r)))));
	}

	// ---------------------------------------------------------------- other

	JSONObject VersionCheck(Req r) throws JSONException {
		JSONObject c = data.optJSONObject("contest");
		if (c == null)
			return ok();
		JSONObject out = new JSONObject(c.toString());
		out.remove("color");
		return ok("contest", c.has("color") ? put(out, "image", http.imageUrl("contest.jpg")) : out);
	}

	JSONObject ReportError(Req r) {
		record("error_report", r);
		return ok();
	}

	// ---------------------------------------------------------------- helpers: answers

	/** Puts key/value pairs into o (org.json's put throws a checked exception). */
	static JSONObject put(JSONObject o, Object... kv) {
		try {
			for (int i = 0; i < kv.length; i += 2)
				o.put((String) kv[i], kv[i + 1]);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	static JSONObject obj(Object... kv) {
		return put(new JSONObject(), kv);
	}

	static JSONObject res(String status, Object... kv) {
		return put(obj(kv), "status", status);
	}

	static JSONObject ok(Object... kv) {
		return res("success", kv);
	}

	static JSONObject err(String message, Object... kv) {
		return put(res("error", kv), "message", message);
	}

	static String flag(boolean b) {
		return b ? "1" : "0";
	}

	static String id(JSONObject o) {
		return o.optString("id");
	}

	static <T> JSONArray array(List<T> list, Function<T, JSONObject> f) {
		return page(list, 0, list.size(), f);
	}

	static <T> JSONArray page(List<T> list, int start, int count, Function<T, JSONObject> f) {
		JSONArray a = new JSONArray();
		for (int i = Math.max(0, start); i < Math.min(list.size(), Math.max(0, start) + (count > 0 ? count : 30)); i++)
			a.put(f.apply(list.get(i)));
		return a;
	}

	static List<JSONObject> objects(JSONArray a) {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++)
			list.add(a.optJSONObject(i));
		return list;
	}

	static String time(long t) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(t));
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** The stored secret: SHA-1 of the password as 40 upper-case hex digits (a password already hashed is kept). */
	static String secretOf(String password) {
		if (password.matches("[0-9A-Fa-f]{40}"))
			return password.toUpperCase();
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02X", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** True when every word of keyword appears in one of the texts (case ignored); an empty keyword matches all. */
	static boolean matches(String keyword, String... texts) {
		String all = String.join(" ", texts).toLowerCase();
		return Arrays.stream(keyword.toLowerCase().trim().split("\\s+")).allMatch(all::contains);
	}

	/** Kilometres between a lat/lon and a location's lat/lon (haversine); infinite when one is unknown. */
	static double km(Double lat, Double lon, JSONObject l) {
		double lat2 = l == null ? Double.NaN : l.optDouble("lat"), lon2 = l == null ? Double.NaN : l.optDouble("lon");
		if (lat == null || lon == null || Double.isNaN(lat2) || Double.isNaN(lon2))
			return Double.POSITIVE_INFINITY;
		double dLat = Math.toRadians(lat2 - lat), dLon = Math.toRadians(lon2 - lon);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The caller's distance in km as "x.xx", "" when either place is unknown. */
	static String distance(Req r, JSONObject l) {
		double d = km(r.dbl("cur_user_latitude"), r.dbl("cur_user_longitude"), l);
		return Double.isInfinite(d) ? "" : String.format(Locale.US, "%.2f", d);
	}

	static String distance(Req r, String lat, String lon) {
		return distance(r, obj("lat", lat, "lon", lon));
	}

	// ---------------------------------------------------------------- helpers: state

	private void seen(String id) {
		try {
			nextId = Math.max(nextId, Integer.parseInt(id) + 1);
		} catch (NumberFormatException e) {
			// not numeric: no effect on new ids
		}
	}

	private void addPerson(JSONObject p) throws Exception {
		seen(id(p));
		if (p.has("color")) {
			http.saveImage((isStore(p) ? "store" : "user") + id(p), null, p.optString("color"));
			put(p, "image", (isStore(p) ? "store" : "user") + id(p) + ".jpg");
		}
		people.put(id(p), p);
	}

	private JSONObject newUser(String userName, String email) {
		String name = userName.isEmpty() ? email.replaceAll("@.*", "") : userName, unique = name;
		for (int i = 2; findUser("user_name", unique) != null; i++)
			unique = name + i;
		JSONObject u = obj("id", String.valueOf(nextId++), "user_name", unique, "email", email);
		people.put(id(u), u);
		return u;
	}

	private void setProfile(JSONObject u, Req r) {
		for (String[] k : new String[][] {{"real_name", "real_name"}, {"descr", "description"}, {"url", "url"}, {"city", "city"}})
			if (r.has(k[0]))
				put(u, k[1], r.p(k[0]));
	}

	private JSONObject findUser(String key, String value) {
		for (JSONObject u : people.values())
			if (!value.isEmpty() && !isStore(u) && u.optString(key).equalsIgnoreCase(value))
				return u;
		return null;
	}

	private JSONObject taken(String email, String userName, JSONObject self) {
		JSONObject u = findUser("email", email);
		if (u != null && u != self)
			return err("This e-mail is already registered", "type", "email");
		u = findUser("user_name", userName);
		if (u != null && u != self)
			return err("This user name is taken", "type", "username");
		return null;
	}

	private JSONObject socialLogin(Req r, String k, String label, String imageKey) {
		String sid = r.p(k + "_id"), token = r.p(k + "_access_token");
		if (sid.isEmpty() || token.isEmpty())
			return err(label + " id and access token are required");
		JSONObject u = findUser(k + "_id", sid);
		if (u == null)
			u = findUser("email", r.p(k + "_email"));
		boolean existing = u != null;
		if (u == null)
			u = newUser(r.p(k + "_username"), r.p(k + "_email"));
		put(u, k + "_id", sid, k + "_token", token, k + "_link", r.p(k + "_link"));
		return res("success", "user_id", id(u), "username", u.optString("user_name"), imageKey, image(u),
				"message", label + " login successful with " + (existing ? "existing" : "new") + " account");
	}

	private void record(String kind, Req r) {
		JSONObject e = obj("kind", kind, "user_id", r.meId(), "time", System.currentTimeMillis());
		for (String k : r.params.keySet())
			if (!COMMON.contains(k))
				put(e, k, r.p(k));
		log.add(e);
	}

	private JSONObject share(Req r, String kind) {
		if (listed(snaps.get(r.p("image_id"))) == null)
			return err("This snap no longer exists");
		record(kind, r);
		return ok();
	}

	private void addBrand(String name) {
		List<JSONObject> brands = objects(data.optJSONArray("brands"));
		if (name.isEmpty() || brands.stream().anyMatch(b -> b.optString("brand_name").equalsIgnoreCase(name) && !b.has("deleted")))
			return;
		int max = brands.stream().mapToInt(b -> b.optInt("id")).max().orElse(0);
		data.optJSONArray("brands").put(obj("id", String.valueOf(max + 1), "brand_name", name,
				"added", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())));
	}

	static boolean isStore(JSONObject p) {
		return p != null && p.optString("is_store").equals("1");
	}

	private List<JSONObject> stores() {
		return people.values().stream().filter(Api::isStore).collect(Collectors.toList());
	}

	private String image(JSONObject p) {
		return http.imageUrl(p.optString("image"));
	}

	private JSONObject owner(JSONObject s) {
		return people.getOrDefault(s.optString("user_id"), obj("id", s.optString("user_id"), "user_name", ""));
	}

	private boolean follows(String who, String whom) {
		return follows.getOrDefault(who, Map.of()).containsKey(whom);
	}

	private List<String> followersOf(String id) {
		return follows.entrySet().stream().filter(e -> e.getValue().containsKey(id)).map(Map.Entry::getKey).collect(Collectors.toList());
	}

	private Map<String, Long> likesOf(String snapId) {
		return likes.getOrDefault(snapId, Map.of());
	}

	private JSONObject like(Req r, boolean on) {
		JSONObject s = listed(snaps.get(r.p("image_id")));
		if (s == null)
			return err("This snap no longer exists");
		Map<String, Long> l = likes.computeIfAbsent(id(s), k -> new LinkedHashMap<>());
		if (on)
			l.putIfAbsent(r.meId(), System.currentTimeMillis());
		else
			l.remove(r.meId());
		return ok("like_count", String.valueOf(l.size()), "cur_user_liked", flag(on));
	}

	// ---------------------------------------------------------------- helpers: snaps

	private static JSONObject listed(JSONObject s) {
		return s != null && s.optBoolean("has_image") ? s : null;
	}

	/** Snaps with a picture, newest first. */
	private Stream<JSONObject> listedSnaps() {
		return snaps.values().stream().filter(s -> listed(s) != null).sorted(Comparator.comparing(s -> -s.optLong("time")));
	}

	private JSONObject ownSnap(Req r) {
		JSONObject s = snaps.get(r.p("image_id"));
		return s != null && s.optString("user_id").equals(r.meId()) ? s : null;
	}

	/** The colours of a seed snap's other pictures ("alternates"), shown by its detail pager. */
	private static JSONArray alternates(JSONObject s) {
		return s.has("alternates") ? s.optJSONArray("alternates") : new JSONArray();
	}

	private String snapUrl(JSONObject s, String key) {
		return http.imageUrl("snap" + id(s) + (key.equals("url") ? "" : key.substring(3)) + ".jpg");
	}

	/** ImageMin: the text fields are URL-encoded because ImageMin URL-decodes them. */
	private JSONObject minSnap(JSONObject s, Req r) {
		JSONObject o = obj("id", id(s), "url_200", snapUrl(s, "url_200"), "url_400", snapUrl(s, "url_400"),
				"url_600", snapUrl(s, "url_600"), "url", snapUrl(s, "url"), "cur_user_liked", flag(likesOf(id(s)).containsKey(r.meId())),
				"price", s.optString("price"), "currency", s.optString("currency"));
		for (String k : new String[] {"brand_name", "store_name", "store_address", "description"})
			put(o, k, enc(s.optString(k)));
		return o;
	}

	private List<JSONObject> userFeed(JSONObject u, String feed) {
		Map<String, Long> loved = new HashMap<>();
		likes.forEach((sid, who) -> {
			if (who.containsKey(id(u)))
				loved.put(sid, who.get(id(u)));
		});
		if (feed.equals("loves"))
			return listedSnaps().filter(s -> loved.containsKey(id(s))).sorted(Comparator.comparing(s -> -loved.get(id(s)))).collect(Collectors.toList());
		Predicate<JSONObject> owners = feed.equals("shops") ? s -> isStore(people.get(s.optString("user_id"))) && follows(id(u), s.optString("user_id"))
				: s -> s.optString("user_id").equals(id(u));
		return listedSnaps().filter(owners).collect(Collectors.toList());
	}

	/** A category of data.json: all snaps, or those of one "type", of people "following" is about, sorted by "likes" or "near". */
	private List<JSONObject> categoryFeed(JSONObject c, Req r) {
		Stream<JSONObject> s = listedSnaps().filter(o -> !c.has("type") || c.optString("type").equalsIgnoreCase(o.optString("imageType")))
				.filter(o -> !c.optBoolean("following") || follows(r.meId(), o.optString("user_id")));
		if (c.optString("sort").equals("likes"))
			s = s.sorted(Comparator.comparing(o -> -likesOf(id(o)).size()));
		else if (c.optString("sort").equals("near"))
			s = s.sorted(Comparator.comparing(o -> km(r.dbl("cur_user_latitude"), r.dbl("cur_user_longitude"), snapPlace(o))));
		return s.collect(Collectors.toList());
	}

	private JSONObject categoryPage(JSONObject c, List<JSONObject> list, int start, int count, Req r) {
		return obj("id", id(c), "name", c.optString("name"), "count", list.size(), "items", page(list, start, count, s -> minSnap(s, r)));
	}

	private static JSONObject snapPlace(JSONObject s) {
		return s.optString("store_latitude").isEmpty() ? obj("lat", s.optString("lat"), "lon", s.optString("lon"))
				: obj("lat", s.optString("store_latitude"), "lon", s.optString("store_longitude"));
	}

	/** A store (other than the owner) that has a product of the same brand, the nearest to the caller. */
	private JSONObject nearbyStore(JSONObject snap, Req r) {
		return stores().stream().filter(s -> !id(s).equals(snap.optString("user_id")) && !snap.optString("brand_name").isEmpty()
				&& userFeed(s, "snaps").stream().anyMatch(p -> p.optString("brand_name").equalsIgnoreCase(snap.optString("brand_name"))))
				.min(Comparator.comparing(s -> km(r.dbl("cur_user_latitude"), r.dbl("cur_user_longitude"), nearest(s, r)))).orElse(null);
	}

	/** Snaps in search results that pass the filters sent (FILTERS values, minPrice, maxPrice). */
	private static boolean passes(JSONObject s, Req r) {
		for (String f : FILTERS)
			if (!r.all(f).isEmpty() && r.all(f).stream().noneMatch(v -> v.equalsIgnoreCase(s.optString(f))))
				return false;
		if (!r.has("minPrice") && !r.has("maxPrice"))
			return true;
		double price = s.optDouble("price", -1);
		return price >= (r.dbl("minPrice") == null ? 0 : r.dbl("minPrice")) && price <= (r.dbl("maxPrice") == null ? Double.MAX_VALUE : r.dbl("maxPrice"));
	}

	/** The filters offered for a result set: Type, Brand and Store values present, and the price ranges. */
	private static JSONArray filters(List<JSONObject> found) {
		JSONArray out = new JSONArray();
		for (String[] f : new String[][] {{"Type", "imageType"}, {"Brand", "brand_name"}, {"Store", "store_name"}}) {
			List<String> values = found.stream().map(s -> s.optString(f[1])).filter(v -> !v.isEmpty()).distinct().sorted().collect(Collectors.toList());
			if (!values.isEmpty())
				out.put(obj("name", f[0], "value", f[1], "attrs", array(values, v -> obj("name", v, "value", v))));
		}
		return out.put(obj("name", "Price", "value", "price", "attrs", array(Arrays.asList(PRICES), p -> obj("name", p[0], "value", p[1]))));
	}

	// ---------------------------------------------------------------- helpers: people and stores

	/** UserItem (also the head of LoadProfile). */
	private JSONObject userItem(JSONObject p, Req r) {
		long loves = snaps.values().stream().filter(s -> s.optString("user_id").equals(id(p))).mapToLong(s -> likesOf(id(s)).size()).sum();
		return obj("user_id", id(p), "user_name", p.optString("user_name"), "user_image_url", image(p),
				"cur_user_following", flag(follows(r.meId(), id(p))), "love_received", String.valueOf(loves));
	}

	private JSONObject event(String what, String who, JSONObject snap) {
		JSONObject u = people.getOrDefault(who, obj("id", who));
		JSONObject e = obj("what", what, "user_id", who, "user_name", u.optString("user_name"), "profile_image_url", image(u));
		if (snap != null)
			put(e, "id", id(snap), "image_200_url", snapUrl(snap, "url_200"), "brand_name", snap.optString("brand_name"),
					"store_name", snap.optString("store_name"));
		return e;
	}

	private static JSONObject location(JSONObject store, String locationId) {
		List<JSONObject> locs = objects(store.optJSONArray("locations"));
		return locs.stream().filter(l -> id(l).equals(locationId)).findFirst().orElse(locs.isEmpty() ? new JSONObject() : locs.get(0));
	}

	private static JSONObject nearest(JSONObject store, Req r) {
		return objects(store.optJSONArray("locations")).stream()
				.min(Comparator.comparing(l -> km(r.dbl("cur_user_latitude"), r.dbl("cur_user_longitude"), l))).orElse(new JSONObject());
	}

	private static void storeFields(JSONObject snap, JSONObject store, JSONObject l) {
		put(snap, "store_name", store.optString("name"), "store_address", l.optString("address"), "store_city", l.optString("city"),
				"store_latitude", l.optString("lat"), "store_longitude", l.optString("lon"));
	}

	/** One location of a store, with the keys of Collection, CollectionLight, Store and StoreLight. */
	private JSONObject storeLocation(JSONObject s, JSONObject l, Req r) {
		String img = image(s);
		long week = System.currentTimeMillis() - 7 * 24 * 3600_000L;
		return obj("id", id(l), "collection_id", id(l), "store_id", id(l), "user_id", id(s), "person_user_id", id(s),
				"chain_id", id(s), "is_chain", flag(s.optJSONArray("locations").length() > 1),
				"store_name", s.optString("name"), "collection_name", s.optString("name"), "description", s.optString("description"),
				"url", s.optString("url"), "store_hours", s.optString("hours"), "store_phone", l.optString("phone"),
				"store_address", l.optString("address"), "city", l.optString("city"), "actual_city", l.optString("city"),
				"store_state", l.optString("state"), "store_zip", l.optString("zip"), "store_area", l.optString("area"),
				"store_latitude", l.optString("lat"), "store_longitude", l.optString("lon"),
				"store_profile_image_url", img, "collection_title_image_url", img, "store_image_url", img, "profile_image_url", img,
				"cur_user_following", flag(follows(r.meId(), id(s))), "followers_count", String.valueOf(followersOf(id(s)).size()),
				"love_received", userItem(s, r).optString("love_received"),
				"has_offers", flag(!offers(r, o -> o.optString("store_id").equals(id(s))).isEmpty()),
				"has_new_items", flag(userFeed(s, "snaps").stream().anyMatch(p -> p.optLong("time") > week)),
				"distance", distance(r, l));
	}

	/** Offers not expired that pass the test, nearest to the caller first. */
	private List<JSONObject> offers(Req r, Predicate<JSONObject> test) {
		String now = time(System.currentTimeMillis());
		return objects(data.optJSONArray("offers")).stream().filter(o -> o.optString("expires").compareTo(now) > 0 && test.test(o))
				.sorted(Comparator.comparing(o -> km(r.dbl("cur_user_latitude"), r.dbl("cur_user_longitude"), offerLocation(o))))
				.collect(Collectors.toList());
	}

	private JSONObject offerLocation(JSONObject o) {
		JSONObject s = people.get(o.optString("store_id"));
		return s == null ? new JSONObject() : location(s, o.optString("location_id"));
	}

	/** The keys of both Offer (DownloadOffers) and RadarItem (RadarOffers). */
	private JSONObject offer(JSONObject o, Req r) {
		JSONObject s = people.getOrDefault(o.optString("store_id"), new JSONObject()), l = offerLocation(o);
		return obj("id", id(o), "latitude", l.optString("lat"), "longitude", l.optString("lon"), "radius", o.optString("radius", "200"),
				"offer_title", o.optString("title"), "offer_subtitle", o.optString("subtitle"), "offer_description", o.optString("subtitle"),
				"offer_store", s.optString("name"), "expires", o.optString("expires"), "offer_expiration_date", o.optString("expires"),
				"store_address", o.optString("link"), "city", l.optString("city"), "top_url", http.imageUrl("offer" + id(o) + ".jpg"),
				"store_profile_image", image(s), "person_user_id", id(s), "distance", distance(r, l));
	}

	/** Facebook friends of the caller: the ids sent (comma-separated) other than the caller's own, else data.json's facebook_friends. */
	private List<JSONObject> fbFriends(JSONObject me, String ids) {
		List<JSONObject> friends = Arrays.stream(ids.split(",")).map(String::trim)
				.filter(f -> !f.isEmpty() && !f.equals(me.optString("facebook_id"))).map(f -> obj("id", f, "name", "")).collect(Collectors.toList());
		if (friends.isEmpty())
			friends = objects(me.optJSONArray("facebook_friends"));
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject f : friends) {
			JSONObject u = findUser("facebook_id", id(f));
			boolean invited = log.stream().anyMatch(e -> e.optString("kind").equals("facebook_invite") && e.optString("user_id").equals(id(me))
					&& e.optString("facebook_id").equals(id(f)));
			JSONObject j = obj("facebook_id", id(f), "name", f.optString("name"), "cur_allavia_user", flag(u != null), "invited", flag(invited));
			if (u != null)
				put(j, "user_id", id(u), "user_name", u.optString("user_name"), "image_url", image(u),
						"cur_user_following", flag(follows(id(me), id(u))));
			out.add(j);
		}
		return out;
	}
}
