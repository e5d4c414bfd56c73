// Stand-in backend (stubs/server): the account endpoints (login, register, password, articles,
// feedback, app version), each answering the codes its screen reads.
package server;

class AccountApi {
	static void register(final StubServer s) {
		// LoginActivity: 001 unregistered, 100 blacklisted, 002 wrong password, else the userid
		s.route("login", r -> {
			Shop shop = s.byMobile(r.p("mobile"));
			if (shop == null)
				return "001";
			if (s.blacklisted(shop))
				return "100";
			if (!shop.password.equals(r.p("password")))
				return "002";
			if (!r.p("regid").isEmpty())
				shop.regid = r.p("regid");
			return shop.userid;
		});

		// SMS codes. RegisterActivity (no todo): 000 sent, 001 bad number, 002 too soon, 004 already
		// registered, 100 blacklisted. ChangeActivity (todo=getpwd): 003 unregistered instead of 004.
		// WithdrawalActivity (todo=withdrawal, with userid): 001 not the shop's own number.
		s.route("code", r -> {
			String mobile = r.p("mobile"), todo = r.p("todo");
			if (!StubServer.isMobile(mobile))
				return "001";
			if (s.blacklist.contains(mobile))
				return "100";
			Shop shop = s.byMobile(mobile);
			String purpose;
			if (todo.isEmpty()) {
				if (shop != null)
					return "004";
				purpose = "register";
			} else if (todo.equals("getpwd")) {
				if (shop == null)
					return "003";
				purpose = "getpwd";
			} else if (todo.equals("withdrawal")) {
				Shop me = r.shop();
				if (s.blacklisted(me))
					return "100";
				if (me == null || !me.mobile.equals(mobile))
					return "001";
				purpose = "withdrawal";
			} else {
				return "null";
			}
			return s.sendCode(mobile, purpose) == null ? "002" : "000";
		});

		// RegisterActivity's codes in its order; imagea (store) and imageb (licence) must be uploaded
		// images, imagec (owner) may be empty. Success: the new userid.
		s.route("reg", r -> {
			String mobile = r.p("mobile");
			if (!StubServer.isMobile(mobile))
				return "001";
			if (s.blacklist.contains(mobile))
				return "100";
			if (s.byMobile(mobile) != null)
				return "002";
			if (r.p("password").length() < 6)
				return "003";
			if (!s.checkCode(mobile, "register", r.p("code")))
				return "004";
			if (r.p("realname").trim().isEmpty())
				return "005";
			if (r.p("storename").trim().isEmpty())
				return "006";
			if (r.p("address").trim().isEmpty())
				return "007";
			if (r.p("regiona").isEmpty() || r.p("regionb").isEmpty() || r.p("regionc").isEmpty())
				return "008";
			if (!s.images.containsKey(r.p("imagea")) || !s.images.containsKey(r.p("imageb")))
				return "009";
			Shop shop = s.addShop(mobile, r.p("password"));
			shop.realName = r.p("realname");
			shop.storeName = r.p("storename");
			shop.address = r.p("address");
			shop.regiona = r.p("regiona");
			shop.regionb = r.p("regionb");
			shop.regionc = r.p("regionc");
			shop.photos.add(r.p("imagea"));
			shop.licence = r.p("imageb");
			shop.owner = s.images.containsKey(r.p("imagec")) ? r.p("imagec") : "";
			shop.regid = r.p("regid");
			return shop.userid;
		});

		// Uploads (Register, store photos, licence): 001 no image part, 002 empty file,
		// 100 blacklisted (when a userid is sent), else the new image id.
		s.route("image", r -> {
			if (s.blacklisted(r.shop()))
				return "100";
			byte[] img = r.files.get("image");
			if (img == null)
				return "001";
			if (img.length == 0)
				return "002";
			return s.putImage(img);
		});

		// ChangeActivity: 000 changed, 001 bad number, 002 unregistered, 100 blacklisted,
		// 003 no new password (shorter than 6), 004 wrong code
		s.route("getpwd", r -> {
			String mobile = r.p("mobile");
			if (!StubServer.isMobile(mobile))
				return "001";
			Shop shop = s.byMobile(mobile);
			if (shop == null)
				return "002";
			if (s.blacklisted(shop))
				return "100";
			if (r.p("password").length() < 6)
				return "003";
			if (!s.checkCode(mobile, "getpwd", r.p("code")))
				return "004";
			shop.password = r.p("password");
			return "000";
		});

		// TermsActivity (todo service, help, aboutus, disputes, program): the HTML; "{}" for others
		s.route("artile", r -> {
			if (s.blacklisted(r.shop()))
				return "100";
			String html = s.articles.get(r.p("todo").isEmpty() ? r.p("type") : r.p("todo"));
			return html == null ? "{}" : html;
		});

		// FeedbackActivity: 000 kept, 001 not logged in, 002 empty, 100 blacklisted
		s.route("feedback", r -> {
			Shop shop = r.shop();
			String g = s.guard(shop, "001");
			if (g != null)
				return g;
			if (r.p("feedback").trim().isEmpty())
				return "002";
			s.feedbacks.add(new String[] { shop.userid, r.p("feedback"), r.p("contact") });
			return "000";
		});

		// MainActivity (no userid) and SetFragment (userid; 100 blacklisted): app_version, app_url
		s.route("app", r -> {
			if (s.blacklisted(r.shop()))
				return "100";
			return StubServer.obj("app_version", s.appVersion, "app_url", s.downloadUrl);
		});
	}

	private AccountApi() {
	}
}
