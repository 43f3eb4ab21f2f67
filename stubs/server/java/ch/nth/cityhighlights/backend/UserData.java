// Stand-in for the backend's per-user data endpoints (tours, postcards, diaries, locations, favourites groups,
// highlight and coupon vars, comments, secret tips), kept in memory per user and returned by the next download.
//
// One description for both sides (the app side is util/FragmentUtils, the loaders and the adapters). Paths are
// /api/<settings key>; writes need a real session (401 otherwise), reads also accept defaultSession. Write
// answers are 200 with the stored object as the element its download returns.
//   toursGet              GET  cityId                      -> <tours><tour tourId=N><name/><id/><cityID/><order/>
//                              <start><lat/><lon/></start><end>..</end><highlights><tourHighlightID id=numId>highlightId
//   toursUpdate           POST id, name, cityID, order, start_lat, start_lon, end_lat, end_lon,
//                              highlights ("numId:highlightId,...")                   -> <tour> (tourId assigned once)
//   toursDelete           DELETE id                                                   -> 200 ""
//   getPostcardsUrl       GET  cityId -> <postcards><postcard id=N layout=..> postcardId text address cityId country
//                              layoutType weatherType moodType postcardThumb order originCity originCountry
//                              <photos><photo id order><image/><uploaded/></photo></photos> firstName lastName street
//                              zip postcardCity company
//   postcardsUpdateUrl    POST postcardId and the fields above (city = postcardCity), files postcardPhoto_<order> or
//                              text postcardPhotoUrl_<order>, file postcardThumb, generatePdf 0|1
//                              -> <postcard>; with generatePdf=1 the URL of a generated PDF as plain text
//   postcardsDeleteUrl    DELETE postcardId -> 200 ""
//   postcardsSendOnEmail  POST postcardId, email, lang -> 200 "" (404 for an unknown postcard)
//   smsPaymentUrl         POST postcard fields, lang, mcc, mnc -> <res><resultCode>100</resultCode>..<message><text/>
//                              <businessNumber/></message></res>
//   diaryGetUrl           GET  -> <diaries><diary><id/><diaryId/><title/><cityRefId/><order/></diary></diaries>
//   diaryUpdateUrl        POST diaryId, title, cityId, order [delete=true] -> <diary> (id assigned once) / 200 ""
//   diaryEntryGetUrl      GET  -> <diaryEntries><diaryEntry> order realId title text address lat lon diaryId
//                              <photos><photo><photoUrl/><photoThumbUrl/><photoIndex/><uploaded/></photo></photos>
//                              weatherType moodType date diaryEntryId
//                         POST (create) diaryId, diaryEntryId, title, text, address, weatherType, moodType, order,
//                              latitude, longitude, cityId, date, files photo, texts photoUrl
//                              -> <diaryEntry> as above plus <id>realId</id> and inline <diary_entry_images> photos
//   diaryEntryUpdateUrl   POST as the create, or diaryEntryId + delete=true -> as the create / 200 ""
//   userLocationsGetUrl   GET  cityId -> <userLocations><userLocation> userLocationId title address lat lon cityId
//                              timeCreated
//   userLocationsUpdateUrl POST the same fields -> <userLocation>;  userLocationsDeleteUrl DELETE userLocationId
//   favoritesGroups/get   GET  cityId -> <favorites><favorites favoritesGroupId=N> id name type token purchased
//                              (the city managers' COLLECTION groups of seed favoritesGroups_<cityId>.xml first)
//                              lastModified cityId <highlights><favoritesHighlightID id=numId>highlightId
//   favoritesGroups/update POST id, name, type, cityId, highlights ("numId:highlightId,..."), lastModified
//   favoritesGroups/delete DELETE id;  /free GET -> <favorites/> (no free collections here)
//   favoritesGroups/store GET -> <favoritesPurchases><favorites favoritesGroupPurchaseId=N> favoritesGroupId
//                              purchased_on token;  POST platform, deleteOther, purchasedCityId, tokens -> 200 ""
//   highlightVarsUrl      GET  cityId -> <highlights><highlight highlightId isFav rate avgRate commentCount
//                              secretTipCount/></highlights> (the user's values, counts of everyone's)
//   highlightsUpdate2Url  POST highlightId, favorite 1|0, usersRate -> <highlight/>
//   couponVarsUrl         GET  cityId -> <coupons><coupon couponId isFav activated couponNumber remainingCount/>
//                              (one for every coupon of the city)
//   couponUpdate          POST couponId, favorite 1|0 -> <coupon/>
//   couponActivate        POST couponId -> <activation><statusCode>OK|CONFLICT|NOT_ACCEPTABLE</statusCode>
//                              <couponNumber/><remainingCount/></activation> (CONFLICT: this user already has one;
//                              NOT_ACCEPTABLE: none left of the coupon's totalCoupons)
//   comments              GET  highlightId, pageSize -> <comments><count/><HComment> dateCreated highlightRefId
//                              userName userId userImageUrl commentBody commentId (newest first)
//   commentUpdate         POST commentId, commentBody, highlightId, dateCreated; or commentId + inappropriate=1
//                              (flagged comments are no longer listed) -> <HComment>
//   secretTips            GET  highlightId, pageSize -> <tips><count/><HTip> .. like ("true"|"false"|"" for the
//                              caller) numberOfLikes numberOfDislikes
//   secretTipsUpdate      GET or POST secretTipId, secretTipBody, highlightId, dateCreated (create); like 1|0|-1;
//                              inappropriate=1 (flag) -> <HTip>
package ch.nth.cityhighlights.backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import static ch.nth.cityhighlights.backend.Backend.esc;
import static ch.nth.cityhighlights.backend.Backend.params;
import static ch.nth.cityhighlights.backend.Backend.send;

/**
 * Serves each /api/<key> endpoint from in-memory maps, with every handler run under one lock on
 * this object, and persists nothing; reset() empties all maps and restarts ids at 100, so the
 * first id handed out afterwards is 101. Per-user objects are kept by user, kind and client id;
 * save gives an object a serverId once and merges each later post's parameters over its stored
 * fields. Comments, tips, likes and coupon activations are shared by all users.
 * postcardsSendOnEmail sends no mail, and smsPayment always answers result code 100 without
 * charging anything.
 */
public class UserData {
	private interface Handler {
		void handle(HttpExchange ex) throws Exception;
	}

	private final Backend backend;
	/** user -> kind -> id -> fields, in insertion order. */
	private final Map<String, Map<String, Map<String, Map<String, String>>>> data = new HashMap<>();
	/** Shared by all users: comments and tips (id -> fields), tip likes (tipId -> user -> 1|0), activations. */
	private final Map<String, Map<String, String>> comments = new LinkedHashMap<>();
	private final Map<String, Map<String, String>> tips = new LinkedHashMap<>();
	private final Map<String, Map<String, String>> likes = new HashMap<>();
	private final Map<String, Integer> activations = new HashMap<>();
	private final AtomicInteger ids = new AtomicInteger();

	public UserData(Backend b) {
		backend = b;
	}

	synchronized void reset() {
		data.clear();
		comments.clear();
		tips.clear();
		likes.clear();
		activations.clear();
		ids.set(100);
	}

	void register(HttpServer s) {
		on(s, "toursGet", ex -> list(ex, "tours", "tours", true, this::tour));
		on(s, "toursUpdate", ex -> save(ex, "tours", "id", this::tour));
		on(s, "toursDelete", ex -> remove(ex, "tours", "id"));
		on(s, "getPostcardsUrl", ex -> list(ex, "postcards", "postcards", true, this::postcard));
		on(s, "postcardsUpdateUrl", this::postcardUpdate);
		on(s, "postcardsDeleteUrl", ex -> remove(ex, "postcards", "postcardId"));
		on(s, "postcardsSendOnEmail", this::postcardEmail);
		on(s, "smsPaymentUrl", this::smsPayment);
		on(s, "diaryGetUrl", ex -> list(ex, "diaries", "diaries", false, this::diary));
		on(s, "diaryUpdateUrl", ex -> save(ex, "diaries", "diaryId", this::diary));
		on(s, "diaryEntryGetUrl", this::diaryEntries);
		on(s, "diaryEntryUpdateUrl", this::diaryEntrySave);
		on(s, "userLocationsGetUrl", ex -> list(ex, "locations", "userLocations", true, this::location));
		on(s, "userLocationsUpdateUrl", ex -> save(ex, "locations", "userLocationId", this::location));
		on(s, "userLocationsDeleteUrl", ex -> remove(ex, "locations", "userLocationId"));
		on(s, "favoritesGroups/get", this::groups);
		on(s, "favoritesGroups/update", ex -> save(ex, "groups", "id", this::group));
		on(s, "favoritesGroups/delete", ex -> remove(ex, "groups", "id"));
		on(s, "favoritesGroups/free", ex -> { if (backend.user(ex, false) != null) send(ex, 200, "<favorites/>"); });
		on(s, "favoritesGroups/store", this::store);
		on(s, "highlightVarsUrl", this::highlightVars);
		on(s, "highlightsUpdate2Url", ex -> save(ex, "highlightVars", "highlightId", this::highlightVar));
		on(s, "couponVarsUrl", this::couponVars);
		on(s, "couponUpdate", ex -> save(ex, "couponVars", "couponId", this::couponVar));
		on(s, "couponActivate", this::couponActivate);
		on(s, "comments", ex -> page(ex, comments, "comments", this::comment));
		on(s, "commentUpdate", this::commentUpdate);
		on(s, "secretTips", ex -> page(ex, tips, "tips", this::tip));
		on(s, "secretTipsUpdate", this::tipUpdate);
	}

	private void on(HttpServer s, String key, Handler h) {
		s.createContext("/api/" + key, ex -> {
			try {
				synchronized (this) {
					h.handle(ex);
				}
			} catch (Throwable t) {
				t.printStackTrace();
				send(ex, 500, "");
			}
		});
	}

	private Map<String, Map<String, String>> store(String user, String kind) {
		return data.computeIfAbsent(user, u -> new HashMap<>()).computeIfAbsent(kind, k -> new LinkedHashMap<>());
	}

	private boolean isRead(HttpExchange ex) {
		return "GET".equals(ex.getRequestMethod());
	}

	// ---------------------------------------------------------------- generic list / save / remove

	private interface Render {
		String xml(String user, Map<String, String> o);
	}

	private void list(HttpExchange ex, String kind, String root, boolean byCity, Render r) throws IOException {
		String user = backend.user(ex, false);
		if (user == null) return;
		String city = params(ex).get("cityId");
		StringBuilder sb = new StringBuilder("<" + root + ">");
		for (Map<String, String> o : store(user, kind).values()) {
			if (!byCity || city == null || city.equals(o.get("cityId"))) sb.append(r.xml(user, o));
		}
		send(ex, 200, sb.append("</" + root + ">").toString());
	}

	/** Creates or updates the object keyed by the idKey field; delete=true removes it. */
	private void save(HttpExchange ex, String kind, String idKey, Render r) throws IOException {
		String user = backend.user(ex, true);
		if (user == null) return;
		Map<String, String> p = params(ex);
		String id = p.get(idKey);
		if (id == null || id.isEmpty()) {
			send(ex, 400, "");
			return;
		}
		if ("true".equals(p.get("delete"))) {
			store(user, kind).remove(id);
			send(ex, 200, "");
			return;
		}
		Map<String, String> o = store(user, kind).computeIfAbsent(id, k -> {
			Map<String, String> n = new LinkedHashMap<>();
			n.put("serverId", String.valueOf(ids.incrementAndGet()));
			return n;
		});
		o.putAll(p);
		if (p.containsKey("cityID")) o.put("cityId", p.get("cityID"));
		send(ex, 200, r.xml(user, o));
	}

	private void remove(HttpExchange ex, String kind, String idKey) throws IOException {
		String user = backend.user(ex, true);
		if (user == null) return;
		Map<String, String> p = params(ex);
		send(ex, store(user, kind).remove(p.get(idKey)) != null ? 200 : 404, "");
	}

	private static String el(String name, String value) {
		return "<" + name + ">" + esc(value == null ? "" : value) + "</" + name + ">";
	}

	private static String els(Map<String, String> o, String... names) {
		StringBuilder sb = new StringBuilder();
		for (String n : names) {
			if (o.get(n) != null) sb.append(el(n, o.get(n)));
		}
		return sb.toString();
	}

	private static String highlightIds(String list, String entry) {
		StringBuilder sb = new StringBuilder("<highlights>");
		if (list != null) {
			for (String pair : list.split(",")) {
				int colon = pair.indexOf(':');
				if (colon > 0) {
					sb.append("<" + entry + " id=\"" + esc(pair.substring(0, colon)) + "\">" + esc(pair.substring(colon + 1)) + "</" + entry + ">");
				}
			}
		}
		return sb.append("</highlights>").toString();
	}

	// ---------------------------------------------------------------- renders

	private String tour(String user, Map<String, String> o) {
		return "<tour tourId=\"" + o.get("serverId") + "\">" + els(o, "name", "id") + el("cityID", o.get("cityId")) + els(o, "order")
				+ "<start>" + el("lat", o.get("start_lat")) + el("lon", o.get("start_lon")) + "</start>"
				+ "<end>" + el("lat", o.get("end_lat")) + el("lon", o.get("end_lon")) + "</end>"
				+ highlightIds(o.get("highlights"), "tourHighlightID") + "</tour>";
	}

	private String postcard(String user, Map<String, String> o) {
		StringBuilder photos = new StringBuilder("<photos>");
		for (int i = 0; i < 3; i++) {
			if (o.get("image_" + i) != null) {
				photos.append("<photo id=\"" + i + "\" order=\"" + i + "\">" + el("image", o.get("image_" + i)) + el("uploaded", "true") + "</photo>");
			}
		}
		return "<postcard id=\"" + o.get("serverId") + "\" layout=\"" + esc(o.get("layoutType")) + "\">"
				+ els(o, "postcardId", "text", "address", "cityId", "country", "layoutType", "weatherType", "moodType", "postcardThumb",
						"order", "originCity", "originCountry")
				+ photos + "</photos>" + els(o, "firstName", "lastName", "street", "zip", "postcardCity", "company") + "</postcard>";
	}

	private String diary(String user, Map<String, String> o) {
		return "<diary>" + el("id", o.get("serverId")) + els(o, "diaryId", "title") + el("cityRefId", o.get("cityId")) + els(o, "order") + "</diary>";
	}

	private String diaryEntry(String user, Map<String, String> o) {
		return "<diaryEntry>" + els(o, "order") + el("realId", o.get("serverId")) + els(o, "title", "text", "address")
				+ el("lat", o.get("latitude")) + el("lon", o.get("longitude")) + els(o, "diaryId") + "<photos>" + photos(o, "photo")
				+ "</photos>" + els(o, "weatherType", "moodType", "date", "diaryEntryId") + "</diaryEntry>";
	}

	private static String photos(Map<String, String> o, String entry) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; o.get("photo_" + i) != null; i++) {
			String url = o.get("photo_" + i);
			sb.append("<" + entry + ">" + el("photoUrl", url) + el("photoThumbUrl", url) + el("photoIndex", String.valueOf(i))
					+ el("uploaded", "true") + "</" + entry + ">");
		}
		return sb.toString();
	}

	private String location(String user, Map<String, String> o) {
		return "<userLocation>" + els(o, "userLocationId", "title", "address", "lat", "lon", "cityId", "timeCreated") + "</userLocation>";
	}

	/** The city managers' groups of the city (seed favoritesGroups_<cityId>.xml), then the user's own. */
	private void groups(HttpExchange ex) throws IOException {
		String user = backend.user(ex, false);
		if (user == null) return;
		String city = params(ex).get("cityId");
		String seed = city == null ? null : backend.seed("favoritesGroups_" + city + ".xml");
		StringBuilder sb = new StringBuilder("<favorites>");
		if (seed != null) sb.append(seed.replaceAll("(?s)<!--.*?-->", ""));
		for (Map<String, String> o : store(user, "groups").values()) {
			if (city == null || city.equals(o.get("cityId"))) sb.append(group(user, o));
		}
		send(ex, 200, sb.append("</favorites>").toString());
	}

	private String group(String user, Map<String, String> o) {
		return "<favorites favoritesGroupId=\"" + o.get("serverId") + "\">" + els(o, "id", "name", "type") + el("purchased", "false")
				+ els(o, "lastModified", "cityId") + highlightIds(o.get("highlights"), "favoritesHighlightID") + "</favorites>";
	}

	// ---------------------------------------------------------------- postcards

	private void postcardUpdate(HttpExchange ex) throws IOException {
		String user = backend.user(ex, true);
		if (user == null) return;
		Map<String, String> p = params(ex);
		String id = p.get("postcardId");
		if (id == null || id.isEmpty()) {
			send(ex, 400, "");
			return;
		}
		Map<String, String> o = store(user, "postcards").computeIfAbsent(id, k -> {
			Map<String, String> n = new LinkedHashMap<>();
			n.put("serverId", String.valueOf(ids.incrementAndGet()));
			return n;
		});
		for (Map.Entry<String, String> e : p.entrySet()) {
			String k = e.getKey();
			if (k.startsWith("postcardPhoto_")) {
				o.put("image_" + k.substring(14), backend.serveUpload(e.getValue()));
			} else if (k.startsWith("postcardPhotoUrl_")) {
				o.put("image_" + k.substring(17), e.getValue());
			} else if (k.equals("postcardThumb")) {
				o.put(k, backend.serveUpload(e.getValue()));
			} else {
				o.put(k, e.getValue());
			}
		}
		if (p.get("city") != null) o.put("postcardCity", p.get("city"));
		if ("1".equals(p.get("generatePdf"))) {
			send(ex, 200, "text/plain; charset=UTF-8", backend.saveFile(id + ".pdf", pdf(o.get("text"))).getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 200, postcard(user, o));
		}
	}

	/** A one-page PDF showing the postcard text. */
	private static byte[] pdf(String text) {
		String t = (text == null ? "" : text).replaceAll("[^ -~]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
		String stream = "BT /F1 18 Tf 40 360 Td (" + t + ") Tj ET";
		String[] objs = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 420] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<>();
		for (int i = 0; i < objs.length; i++) {
			offsets.add(sb.length());
			sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int xref = sb.length();
		sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
		for (int off : offsets) sb.append(String.format("%010d 00000 n \n", off));
		sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return sb.toString().getBytes(StandardCharsets.US_ASCII);
	}

	private void postcardEmail(HttpExchange ex) throws IOException {
		String user = backend.user(ex, true);
		if (user == null) return;
		send(ex, store(user, "postcards").containsKey(params(ex).get("postcardId")) ? 200 : 404, "");
	}

	private void smsPayment(HttpExchange ex) throws IOException {
		String user = backend.user(ex, true);
		if (user == null) return;
		String id = params(ex).get("postcardId");
		send(ex, 200, "<res><resultCode>100</resultCode><resultText>OK</resultText><trid>" + ids.incrementAndGet() + "</trid><sessionId/>"
				+ "<disclaimerText>" + esc("<p>One SMS is charged for this postcard.</p>") + "</disclaimerText><message>"
				+ el("text", "PC " + id) + el("businessNumber", "959") + "</message></res>");
	}

	// ---------------------------------------------------------------- diary entries

	private void diaryEntries(HttpExchange ex) throws IOException {
		if (isRead(ex)) {
			list(ex, "entries", "diaryEntries", false, this::diaryEntry);
		} else {
			diaryEntrySave(ex);
		}
	}

	private void diaryEntrySave(HttpExchange ex) throws IOException {
		String user = backend.user(ex, true);
		if (user == null) return;
		Map<String, List<String>> all = Backend.paramsAll(ex);
		Map<String, String> p = params(ex);
		String id = p.get("diaryEntryId");
		if (id == null || id.isEmpty()) {
			send(ex, 400, "");
			return;
		}
		if ("true".equals(p.get("delete"))) {
			store(user, "entries").remove(id);
			send(ex, 200, "");
			return;
		}
		Map<String, String> o = store(user, "entries").computeIfAbsent(id, k -> {
			Map<String, String> n = new LinkedHashMap<>();
			n.put("serverId", String.valueOf(ids.incrementAndGet()));
			return n;
		});
		o.keySet().removeIf(k -> k.startsWith("photo_"));
		o.putAll(p);
		o.remove("photo");
		o.remove("photoUrl");
		int i = 0;
		for (String url : all.getOrDefault("photoUrl", Collections.emptyList())) o.put("photo_" + i++, url);
		for (String file : all.getOrDefault("photo", Collections.emptyList())) o.put("photo_" + i++, backend.serveUpload(file));
		String entry = diaryEntry(user, o);
		send(ex, 200, entry.replace("</diaryEntry>", el("id", o.get("serverId")) + photos(o, "diary_entry_images") + "</diaryEntry>"));
	}

	// ---------------------------------------------------------------- purchases

	private void store(HttpExchange ex) throws IOException {
		if (isRead(ex)) {
			String user = backend.user(ex, false);
			if (user == null) return;
			StringBuilder sb = new StringBuilder("<favoritesPurchases>");
			for (Map<String, String> o : store(user, "purchases").values()) {
				sb.append("<favorites favoritesGroupPurchaseId=\"" + o.get("serverId") + "\">" + els(o, "favoritesGroupId", "purchased_on", "token") + "</favorites>");
			}
			send(ex, 200, sb.append("</favoritesPurchases>").toString());
			return;
		}
		String user = backend.user(ex, true);
		if (user == null) return;
		Map<String, String> p = params(ex);
		Map<String, Map<String, String>> purchases = store(user, "purchases");
		if ("true".equals(p.get("deleteOther"))) purchases.clear();
		for (String token : p.getOrDefault("tokens", "").split(",")) {
			if (token.isEmpty()) continue;
			Map<String, String> o = new LinkedHashMap<>();
			o.put("serverId", String.valueOf(ids.incrementAndGet()));
			o.put("favoritesGroupId", p.getOrDefault("purchasedCityId", ""));
			o.put("purchased_on", p.getOrDefault("platform", "ANDROID"));
			o.put("token", token);
			purchases.put(token, o);
		}
		send(ex, 200, "");
	}

	// ---------------------------------------------------------------- highlight and coupon vars

	private String highlightVar(String user, Map<String, String> o) {
		String h = o.get("highlightId");
		int sum = 0, n = 0;
		for (Map<String, Map<String, Map<String, String>>> u : data.values()) {
			Map<String, String> v = u.getOrDefault("highlightVars", Collections.emptyMap()).get(h);
			int rate = v == null ? 0 : parse(v.get("usersRate"));
			if (rate > 0) {
				sum += rate;
				n++;
			}
		}
		return "<highlight highlightId=\"" + esc(h) + "\" isFav=\"" + ("1".equals(o.get("favorite")) ? 1 : 0) + "\" rate=\""
				+ parse(o.get("usersRate")) + "\"" + (n > 0 ? " avgRate=\"" + ((float) sum / n) + "\"" : "")
				+ " commentCount=\"" + count(comments, h) + "\" secretTipCount=\"" + count(tips, h) + "\"/>";
	}

	private void highlightVars(HttpExchange ex) throws IOException {
		String user = backend.user(ex, false);
		if (user == null) return;
		Map<String, Map<String, String>> vars = new LinkedHashMap<>(store(user, "highlightVars"));
		for (Map<String, String> c : comments.values()) vars.putIfAbsent(c.get("highlightId"), Collections.singletonMap("highlightId", c.get("highlightId")));
		for (Map<String, String> t : tips.values()) vars.putIfAbsent(t.get("highlightId"), Collections.singletonMap("highlightId", t.get("highlightId")));
		StringBuilder sb = new StringBuilder("<highlights>");
		for (Map<String, String> o : vars.values()) sb.append(highlightVar(user, o));
		send(ex, 200, sb.append("</highlights>").toString());
	}

	private String couponVar(String user, Map<String, String> o) {
		String id = o.get("couponId");
		return "<coupon couponId=\"" + esc(id) + "\" isFav=\"" + ("1".equals(o.get("favorite")) ? 1 : 0) + "\" activated=\""
				+ (o.get("couponNumber") != null ? 1 : 0) + "\"" + (o.get("couponNumber") != null ? " couponNumber=\"" + o.get("couponNumber") + "\"" : "")
				+ " remainingCount=\"" + remaining(id) + "\"/>";
	}

	private void couponVars(HttpExchange ex) throws IOException {
		String user = backend.user(ex, false);
		if (user == null) return;
		// Every coupon of the city (the remaining count is everyone's), with this user's values.
		Map<String, Map<String, String>> vars = new LinkedHashMap<>();
		String seed = backend.seed("coupons_" + params(ex).get("cityId") + ".xml");
		Matcher m = Pattern.compile("<couponId>(\\d+)</couponId>").matcher(seed == null ? "" : seed);
		while (m.find()) vars.put(m.group(1), Collections.singletonMap("couponId", m.group(1)));
		vars.putAll(store(user, "couponVars"));
		StringBuilder sb = new StringBuilder("<coupons>");
		for (Map<String, String> o : vars.values()) sb.append(couponVar(user, o));
		send(ex, 200, sb.append("</coupons>").toString());
	}

	/** totalCoupons of the coupon in the seed data, less the activations so far. */
	private int remaining(String couponId) {
		int total = 0;
		try {
			for (int city = 1; city <= 2; city++) {
				String seed = backend.seed("coupons_" + city + ".xml");
				if (seed == null) continue;
				Matcher m = Pattern.compile("<couponId>" + Pattern.quote(couponId) + "</couponId>.*?<totalCoupons>(\\d+)</totalCoupons>", Pattern.DOTALL).matcher(seed);
				if (m.find()) total = Integer.parseInt(m.group(1));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return Math.max(0, total - activations.getOrDefault(couponId, 0));
	}

	private void couponActivate(HttpExchange ex) throws IOException {
		String user = backend.user(ex, true);
		if (user == null) return;
		String id = params(ex).get("couponId");
		Map<String, String> o = store(user, "couponVars").computeIfAbsent(id, k -> {
			Map<String, String> n = new LinkedHashMap<>();
			n.put("couponId", k);
			return n;
		});
		String status;
		if (o.get("couponNumber") != null) {
			status = "CONFLICT";
		} else if (remaining(id) == 0) {
			status = "NOT_ACCEPTABLE";
		} else {
			status = "OK";
			activations.merge(id, 1, Integer::sum);
			o.put("couponNumber", String.valueOf(ids.incrementAndGet()));
		}
		send(ex, 200, "<activation>" + el("statusCode", status) + (o.get("couponNumber") != null ? el("couponNumber", o.get("couponNumber")) : "")
				+ el("remainingCount", String.valueOf(remaining(id))) + "</activation>");
	}

	// ---------------------------------------------------------------- comments and tips

	private static int parse(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return 0;
		}
	}

	private static int count(Map<String, Map<String, String>> items, String highlightId) {
		int n = 0;
		for (Map<String, String> o : items.values()) {
			if (highlightId.equals(o.get("highlightId")) && !"1".equals(o.get("inappropriate"))) n++;
		}
		return n;
	}

	private void page(HttpExchange ex, Map<String, Map<String, String>> items, String root, Render r) throws IOException {
		String user = backend.user(ex, false);
		if (user == null) return;
		Map<String, String> p = params(ex);
		String h = p.getOrDefault("highlightId", "");
		int size = p.containsKey("pageSize") ? parse(p.get("pageSize")) : 10;
		List<Map<String, String>> shown = new ArrayList<>();
		for (Map<String, String> o : items.values()) {
			if (h.equals(o.get("highlightId")) && !"1".equals(o.get("inappropriate"))) shown.add(0, o);
		}
		StringBuilder sb = new StringBuilder("<" + root + ">" + el("count", String.valueOf(shown.size())));
		for (Map<String, String> o : shown.subList(0, Math.min(size, shown.size()))) sb.append(r.xml(user, o));
		send(ex, 200, sb.append("</" + root + ">").toString());
	}

	private String author(Map<String, String> o) {
		Backend.Account a = backend.account(o.get("user"));
		return el("userName", a == null ? "" : a.nickname) + el("userId", o.get("user")) + el("userImageUrl", a == null ? "" : a.photoUrl);
	}

	private String comment(String user, Map<String, String> o) {
		return "<HComment>" + els(o, "dateCreated") + el("highlightRefId", o.get("highlightId")) + author(o) + els(o, "commentBody", "commentId") + "</HComment>";
	}

	private String tip(String user, Map<String, String> o) {
		String id = o.get("secretTipId");
		Map<String, String> l = likes.getOrDefault(id, Collections.emptyMap());
		String mine = l.get(user);
		return "<HTip>" + el("highlightRefId", o.get("highlightId")) + els(o, "secretTipId", "secretTipBody", "dateCreated") + author(o)
				+ el("like", "1".equals(mine) ? "true" : "0".equals(mine) ? "false" : "")
				+ el("numberOfLikes", String.valueOf(Collections.frequency(l.values(), "1")))
				+ el("numberOfDislikes", String.valueOf(Collections.frequency(l.values(), "0"))) + "</HTip>";
	}

	/** Creates a comment or tip (a known id is left as it is, so a resend does not double it), or flags it. */
	private Map<String, String> createOrFlag(String user, Map<String, Map<String, String>> items, Map<String, String> p, String idKey, String bodyKey) {
		String id = p.get(idKey);
		Map<String, String> o = items.get(id);
		if (o == null && p.get(bodyKey) != null) {
			o = new LinkedHashMap<>();
			o.put(idKey, id);
			o.put(bodyKey, p.get(bodyKey));
			o.put("highlightId", p.get("highlightId"));
			o.put("dateCreated", p.get("dateCreated"));
			o.put("user", user);
			items.put(id, o);
		}
		if (o != null && "1".equals(p.get("inappropriate"))) o.put("inappropriate", "1");
		return o;
	}

	private void commentUpdate(HttpExchange ex) throws IOException {
		String user = backend.user(ex, true);
		if (user == null) return;
		Map<String, String> o = createOrFlag(user, comments, params(ex), "commentId", "commentBody");
		if (o == null) send(ex, 404, "");
		else send(ex, 200, comment(user, o));
	}

	private void tipUpdate(HttpExchange ex) throws IOException {
		String user = backend.user(ex, true);
		if (user == null) return;
		Map<String, String> p = params(ex);
		Map<String, String> o = createOrFlag(user, tips, p, "secretTipId", "secretTipBody");
		if (o == null) {
			send(ex, 404, "");
			return;
		}
		if (p.get("like") != null) {
			Map<String, String> l = likes.computeIfAbsent(o.get("secretTipId"), k -> new HashMap<>());
			if ("-1".equals(p.get("like"))) l.remove(user);
			else l.put(user, p.get("like"));
		}
		send(ex, 200, tip(user, o));
	}
}
