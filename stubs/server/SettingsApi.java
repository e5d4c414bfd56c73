// Stand-in backend (stubs/server): the settings and store profile endpoints (member, avatar, log out, store editors, photos).
package server;

import java.util.ArrayList;
import java.util.List;

class SettingsApi {
	/** How much of the profile is filled in, a whole percentage: ten items of 10% each. */
	static int degree(Shop h) {
		int n = h.photos.size();
		for (String v : new String[] { h.storeName, h.realName, h.regiona.isEmpty() ? "" : h.address, h.qq, h.weixin,
				h.licence, h.avatar })
			if (!v.trim().isEmpty())
				n++;
		return n * 10;
	}

	/** The stored setters of the one-field editors: 000 saved, 002 empty value. */
	interface Setter {
		void set(Shop h, String v);
	}

	private static void field(final StubServer s, String name, final String param, final Setter set) {
		s.route(name, r -> {
			Shop h = r.shop();
			String g = s.guard(h, "001");
			if (g != null)
				return g;
			String v = r.p(param).trim();
			if (v.isEmpty())
				return "002";
			set.set(h, v);
			return "000";
		});
	}

	static void register(final StubServer s) {
		// SetFragment (getdata, toRefresh): "{}" for an unknown userid ("没有店铺信息"), 100 blacklisted.
		// url is the download address the share sends; rating is a whole number of stars 0-5.
		s.route("member", r -> {
			Shop h = r.shop();
			String g = s.guard(h, "{}");
			if (g != null)
				return g;
			long stars = Math.round(Math.max(0, Math.min(5, h.rating)));
			return StubServer.obj("url", s.downloadUrl, "store_name", h.storeName, "real_name", h.realName, "avatar",
					StubServer.imageUrl(h.avatar), "degree", String.valueOf(degree(h)), "is_cert", h.certified ? "1" : "0",
					"is_deposit", h.deposit ? "1" : "0", "rating", String.valueOf(stars));
		});

		// SetFragment toExit (regid, userid): 000 logged out (the push id dropped), 001 unknown, 100 blacklisted
		s.route("loginout", r -> {
			Shop h = r.shop();
			String g = s.guard(h, "001");
			if (g != null)
				return g;
			if (h.regid.equals(r.p("regid")))
				h.regid = "";
			return "000";
		});

		// SetFragment toUp (multipart avatar): JSON status 000 with url, 001 unknown, 002 no or empty file; 100 blacklisted
		s.route("updateavatar", r -> {
			Shop h = r.shop();
			if (h != null && s.blacklisted(h))
				return "100";
			byte[] img = r.files.get("avatar");
			String status = h == null ? "001" : img == null || img.length == 0 ? "002" : "000";
			if (status.equals("000"))
				h.avatar = s.putImage(img);
			return StubServer.obj("status", status, "url", status.equals("000") ? StubServer.imageUrl(h.avatar) : "");
		});

		// StoreInforActivity: the profile; imagea the number of store photos, imageb 1 with a licence
		s.route("store", r -> {
			Shop h = r.shop();
			String g = s.guard(h, "{}");
			if (g != null)
				return g;
			return StubServer.obj("store_name", h.storeName, "region_aid", h.regiona, "region_bid", h.regionb,
					"region_cid", h.regionc, "address", h.address, "real_name", h.realName, "qq", h.qq, "weixin", h.weixin,
					"imagea", String.valueOf(h.photos.size()), "imageb", h.licence.isEmpty() ? "0" : "1", "is_deposit",
					h.deposit ? "1" : "0", "isbank", h.accType.isEmpty() ? "0" : "1");
		});

		field(s, "updatestorename", "storename", (h, v) -> h.storeName = v);
		field(s, "updaterealname", "realname", (h, v) -> h.realName = v);
		field(s, "updateqq", "qq", (h, v) -> h.qq = v);
		field(s, "updateweixin", "weixin", (h, v) -> h.weixin = v);

		// StoreAddressActivity: 000 saved, 002 no street or no province, 001 unknown, 100 blacklisted
		s.route("updateaddress", r -> {
			Shop h = r.shop();
			String g = s.guard(h, "001");
			if (g != null)
				return g;
			if (r.p("address").trim().isEmpty() || r.p("regiona").isEmpty())
				return "002";
			h.address = r.p("address").trim();
			h.regiona = r.p("regiona");
			h.regionb = r.p("regionb");
			h.regionc = r.p("regionc");
			return "000";
		});

		// StorePicActivity (type=0) and StoreLicenseActivity (type=1): image and image_id of each
		// photo; none is "{}" for the photos and "[]" for the licence, as each screen reads it.
		s.route("onimage", r -> {
			Shop h = r.shop();
			String g = s.guard(h, "{}");
			if (g != null)
				return g;
			List<String> ids = r.p("type").equals("1") ? (h.licence.isEmpty() ? new ArrayList<String>()
					: List.of(h.licence)) : h.photos;
			List<String> items = new ArrayList<String>();
			for (String id : ids)
				items.add(StubServer.obj("image", StubServer.imageUrl(id), "image_id", id));
			return items.isEmpty() ? (r.p("type").equals("1") ? "[]" : "{}") : StubServer.arr(items);
		});

		// updateimage: id the store photo ids in slot order, comma-separated, empty slots skipped
		// (type=0, one to three uploaded images), or the licence id (type=1). 000 saved, 002 no
		// or unknown image, 001 unknown shop, 100 blacklisted.
		s.route("updateimage", r -> {
			Shop h = r.shop();
			String g = s.guard(h, "001");
			if (g != null)
				return g;
			List<String> ids = new ArrayList<String>();
			for (String id : r.p("id").split(","))
				if (!id.trim().isEmpty())
					ids.add(id.trim());
			boolean licence = r.p("type").equals("1");
			if (ids.isEmpty() || ids.size() > (licence ? 1 : 3))
				return "002";
			for (String id : ids)
				if (!s.images.containsKey(id))
					return "002";
			if (licence)
				h.licence = ids.get(0);
			else
				h.photos = ids;
			return "000";
		});
	}

	private SettingsApi() {
	}
}
