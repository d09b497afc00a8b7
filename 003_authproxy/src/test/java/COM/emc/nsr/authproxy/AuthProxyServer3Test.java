/*
 * Runs the shared session against this part's server. It first asserts that AuthProxyServer was
 * loaded from 003_authproxy/target/classes, so the session cannot exercise another part's class of
 * the same name.
 */
package COM.emc.nsr.authproxy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuthProxyServer3Test {

  @Test
  void sessionThroughThisPartsServer(@TempDir Path dir) throws Exception {
    String from = AuthProxyServer.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    assertTrue(from.endsWith("003_authproxy/target/classes/"), from);

    int port = AuthProxySession.freePort();
    Path sync = dir.resolve("sync");
    AuthProxySession.run(port, sync, AuthProxySession.start(port, sync));
  }
}
