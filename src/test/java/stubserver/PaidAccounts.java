// Test-only switch of the stand-in server's sign-in service: the server answers every account
// unpaid, and only test code (this class, beside the tests) can make one paid.
package stubserver;

public final class PaidAccounts {
    private PaidAccounts() {
    }

    /** Makes the account of email (created if new) paid, or unpaid again. */
    public static void setPaid(StubServer server, String email, boolean paid) {
        server.accounts.account(email).paid = paid;
    }
}
