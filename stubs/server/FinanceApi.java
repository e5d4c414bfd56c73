// Stand-in backend (stubs/server): the finance endpoints (figures, history, withdrawal, recharge, deposit plan, payout account).
package server;

class FinanceApi {
	static void register(final StubServer s) {
	}
}
