// Stand-in backend (stubs/server): the sending side of orders (the transfer tab: publish, bids, pay, cancel, confirm, detail).
package server;

class SendApi {
	static void register(final StubServer s) {
	}
}
