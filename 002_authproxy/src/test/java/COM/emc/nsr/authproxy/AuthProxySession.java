/*
 * Helpers shared by the tests of both parts. They pick a port, run the server on a thread, connect
 * clients with AUTH_UNIX credentials and drive a whole session. run expects start to have been
 * called with the same port and sync file. It checks that callers are refused, loads the cert.pem
 * resource, verifies token.jwt and refuses a tampered copy of it. Then it asserts that
 * AP_TERMINATE_1 ends the server thread and frees its lock on the sync file.
 */
package COM.emc.nsr.authproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;

import org.acplt.oncrpc.OncRpcAuthenticationException;
import org.acplt.oncrpc.OncRpcClientAuthNone;
import org.acplt.oncrpc.OncRpcClientAuthUnix;
import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.OncRpcProtocols;

/** Starts an AuthProxyServer of whichever part is first on the classpath and talks to it. */
public class AuthProxySession {

  public static int freePort() throws IOException {
    // Binding port 0 on loopback lets the system choose an unused port. The socket is closed again
    // so the server can bind that port.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return socket.getLocalPort();
    }
  }

  public static Thread start(int port, Path syncFile) {
    Thread server = new Thread(() -> {
      try {
        // The constructor runs on this thread, and run treats the thread's end as the server's
        // end, so the constructor is expected to serve until it is told to stop. A failure is
        // printed and the thread simply ends.
        new AuthProxyServer(port, syncFile.toString());
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
    server.start();
    return server;
  }

  /** A client with AUTH_UNIX credentials, once the server accepts connections. */
  public static auth_proxyClient client(int port, int uid, int gid) throws Exception {
    // The server thread may not be listening yet, so there are up to 51 attempts 100 ms apart,
    // about five seconds. The last failure is rethrown.
    for (int attempt = 0;; attempt++) {
      try {
        auth_proxyClient client = new auth_proxyClient(InetAddress.getLoopbackAddress(), port, OncRpcProtocols.ONCRPC_TCP);
        client.getClient().setAuth(new OncRpcClientAuthUnix("test", uid, gid));
        return client;
      } catch (OncRpcException | IOException e) {
        if (attempt == 50) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
  }

  public static String resource(String name) throws IOException {
    try (InputStream in = AuthProxySession.class.getResourceAsStream("/" + name)) {
      assertNotNull(in, name);
      // Trimming drops the resource file's trailing newline, which would otherwise be sent inside
      // the opaque.
      return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
    }
  }

  public static String text(ap_result result) {
    // For example, the bytes 'o','k',0 must give "ok". The final byte must be zero and is left out
    // of the string.
    assertEquals(0, result.buffer[result.buffer.length - 1], "the reply ends with a NUL byte");
    return new String(result.buffer, 0, result.buffer.length - 1, StandardCharsets.UTF_8);
  }

  public static String processToken(auth_proxyClient client, String token) throws Exception {
    token_data args = new token_data();
    args.buffer = token.getBytes(StandardCharsets.UTF_8);
    return text(client.AP_PROCESS_TOKEN_1(args));
  }

  /** A whole session: every procedure, then the server's end and the sync file's release. */
  public static void run(int port, Path syncFile, Thread server) throws Exception {
    auth_proxyClient client = client(port, 42, 815);
    client.AP_NULL_1();

    // a caller with uid 42 alone, or with no credentials, is turned away
    assertThrows(OncRpcAuthenticationException.class, () -> client(port, 42, 7).AP_NULL_1());
    auth_proxyClient none = client(port, 42, 815);
    none.getClient().setAuth(new OncRpcClientAuthNone());
    assertThrows(OncRpcAuthenticationException.class, none::AP_TERMINATE_1);

    cert_list certs = new cert_list();
    certs.buffer = resource("cert.pem").getBytes(StandardCharsets.US_ASCII);
    String loaded = text(client.AP_INIT_CERT_LIST_1(certs));
    assertTrue(loaded.contains("1 certificate") && loaded.contains("CN=auth-service"), loaded);

    String token = resource("token.jwt");
    assertEquals("{\"sub\":\"alice\",\"iss\":\"auth-service\"}", processToken(client, token));
    // The token is split into header, payload and signature. The payload is replaced with a
    // different subject and the original signature is kept, so the signature no longer covers the
    // signed text and the reply must start with "error:".
    String[] parts = token.split("\\.");
    String changed = Base64.getUrlEncoder().withoutPadding()
        .encodeToString("{\"sub\":\"mallory\",\"iss\":\"auth-service\"}".getBytes(StandardCharsets.UTF_8));
    String reply = processToken(client, parts[0] + "." + changed + "." + parts[2]);
    assertTrue(reply.startsWith("error:"), reply);

    client.AP_TERMINATE_1();
    client.close();
    server.join(15000);
    assertFalse(server.isAlive(), "the server ends on AP_TERMINATE_1");
    // The file is opened for writing without create, so it must already exist. Locking it succeeds
    // only once the server's lock on it is gone.
    try (FileChannel channel = FileChannel.open(syncFile, StandardOpenOption.WRITE)) {
      assertNotNull(channel.tryLock(), "the sync file is released");
    }
  }
}
