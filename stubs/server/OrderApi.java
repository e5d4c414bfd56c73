// Stand-in backend (stubs/server): the receiving side of orders (the orders tab: list, grab, bid, deliver, sign off, detail).
package server;

class OrderApi {
	static void register(final StubServer s) {
	}
}
