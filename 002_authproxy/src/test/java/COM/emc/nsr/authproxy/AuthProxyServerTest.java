/*
 * Tests AuthProxyServer through the AuthProxySession helpers. Each test starts a server thread on
 * a free loopback port with a sync file in the temporary directory. The tests cover a full
 * session, the server's checks on callers' credentials and unknown procedures, and a second server
 * taking over a port from one already running.
 */
package COM.emc.nsr.authproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Path;

import org.acplt.oncrpc.OncRpcAuthenticationException;
import org.acplt.oncrpc.OncRpcClientAuth;
import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.OncRpcAuthType;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;
import org.acplt.oncrpc.XdrVoid;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuthProxyServerTest {

  @TempDir
  Path dir;

  @Test
  void session() throws Exception {
    int port = AuthProxySession.freePort();
    Path sync = dir.resolve("sync");
    AuthProxySession.run(port, sync, AuthProxySession.start(port, sync));
  }

  @Test
  void callerChecks() throws Exception {
    int port = AuthProxySession.freePort();
    Thread server = AuthProxySession.start(port, dir.resolve("sync"));

    // AUTH_SHORT passes while its second value is the complement of the first, but every third is too old
    auth_proxyClient shorthand = AuthProxySession.client(port, 42, 815);
    // -43 is ~42 in two's complement. The third call is expected to be refused even though the
    // pair is unchanged.
    shorthand.getClient().setAuth(new ShortCred(42, -43));
    shorthand.AP_NULL_1();
    shorthand.AP_NULL_1();
    assertThrows(OncRpcAuthenticationException.class, shorthand::AP_NULL_1);
    // 1 and 1 are not complements, so this pair is refused at once.
    shorthand.getClient().setAuth(new ShortCred(1, 1));
    assertThrows(OncRpcAuthenticationException.class, shorthand::AP_NULL_1);

    // AUTH_UNIX, then the AUTH_SHORT it is given; turned down as too old, the client falls back
    auth_proxyClient uid42 = AuthProxySession.client(port, 42, 815);
    // All five AUTH_UNIX calls with uid 42 and gid 815 must succeed, including those after the
    // server has handed out and then refused a short credential.
    for (int call = 0; call < 5; call++) {
      uid42.AP_NULL_1();
    }
    assertThrows(OncRpcAuthenticationException.class, () -> AuthProxySession.client(port, 7, 815).AP_NULL_1());

    // Procedure 9 is not defined, so the server answers PROC_UNAVAIL and the client raises an
    // exception with that reason.
    OncRpcException unknown = assertThrows(OncRpcException.class,
        () -> uid42.getClient().call(9, XdrVoid.XDR_VOID, XdrVoid.XDR_VOID));
    assertEquals(OncRpcException.RPC_PROCUNAVAIL, unknown.getReason());

    uid42.AP_TERMINATE_1();
    // Unlike AuthProxySession.run, this only waits up to 15 seconds and does not assert that the
    // thread ended.
    server.join(15000);
  }

  @Test
  void staleProxyTakeOver() throws Exception {
    int port = AuthProxySession.freePort();
    Thread stale = AuthProxySession.start(port, dir.resolve("stale"));
    AuthProxySession.client(port, 42, 815).AP_NULL_1();

    Path sync = dir.resolve("sync");
    // The second server uses the same port but another sync file. The stale thread is expected to
    // end within 15 seconds, and then the fresh server must pass a whole session.
    Thread fresh = AuthProxySession.start(port, sync);
    stale.join(15000);
    assertFalse(stale.isAlive(), "the stale proxy is told to end");
    AuthProxySession.run(port, sync, fresh);
  }

  /** An AUTH_SHORT credential with the given two values and no way to refresh it. */
  private static class ShortCred extends OncRpcClientAuth {
    private final int first;
    private final int second;

    ShortCred(int first, int second) {
      this.first = first;
      this.second = second;
    }

    /**
     * The credential is flavor AUTH_SHORT with a body of 8 bytes, the two values. The verifier
     * that follows is AUTH_NONE with an empty body.
     */
    protected void xdrEncodeCredVerf(XdrEncodingStream xdr) throws OncRpcException, IOException {
      xdr.xdrEncodeInt(OncRpcAuthType.ONCRPC_AUTH_SHORT);
      xdr.xdrEncodeInt(8);
      xdr.xdrEncodeInt(first);
      xdr.xdrEncodeInt(second);
      xdr.xdrEncodeInt(OncRpcAuthType.ONCRPC_AUTH_NONE);
      xdr.xdrEncodeInt(0);
    }

    /**
     * The reply verifier is read and discarded.
     */
    protected void xdrDecodeVerf(XdrDecodingStream xdr) throws OncRpcException, IOException {
      xdr.xdrDecodeInt();
      xdr.xdrDecodeDynamicOpaque();
    }

    /**
     * Returning false means a refused credential is not refreshed and retried, so the call fails
     * with an authentication exception.
     */
    protected boolean canRefreshCred() {
      return false;
    }
  }
}
