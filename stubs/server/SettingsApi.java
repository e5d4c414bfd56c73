// Stand-in backend (stubs/server): the settings and store profile endpoints (member, avatar, log out, store editors, photos).
package server;

class SettingsApi {
	static void register(final StubServer s) {
	}
}
