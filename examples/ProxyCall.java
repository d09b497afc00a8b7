/*
 * Calls the authentication proxy from the command line. It connects over TCP to the given port on
 * localhost with uid 42 and gid 815, pings, and sends the PEM file and token file as they are,
 * printing each text reply. Given "terminate" as a fourth argument, it also asks the proxy to end
 * before closing the connection.
 */
import COM.emc.nsr.authproxy.ap_result;
import COM.emc.nsr.authproxy.auth_proxyClient;
import COM.emc.nsr.authproxy.cert_list;
import COM.emc.nsr.authproxy.token_data;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.acplt.oncrpc.OncRpcClientAuthUnix;
import org.acplt.oncrpc.OncRpcProtocols;

// A caller of the authentication proxy:
//   java -cp 002_authproxy/target/AuthProxyServer.jar examples/ProxyCall.java <port> <cert.pem> <token> [terminate]
public class ProxyCall {
  public static void main(String[] args) throws Exception {
    auth_proxyClient client = new auth_proxyClient(InetAddress.getByName("localhost"), Integer.parseInt(args[0]), OncRpcProtocols.ONCRPC_TCP);
    client.getClient().setAuth(new OncRpcClientAuthUnix("localhost", 42, 815));

    client.AP_NULL_1();
    System.out.println("AP_NULL_1: answered");

    cert_list certs = new cert_list();
    certs.buffer = Files.readAllBytes(Path.of(args[1]));
    System.out.println("AP_INIT_CERT_LIST_1: " + text(client.AP_INIT_CERT_LIST_1(certs)));

    token_data token = new token_data();
    // The token file's bytes are sent unchanged, so a trailing newline is included.
    // ClientProxy.processToken trims it off before splitting.
    token.buffer = Files.readAllBytes(Path.of(args[2]));
    System.out.println("AP_PROCESS_TOKEN_1: " + text(client.AP_PROCESS_TOKEN_1(token)));

    if (args.length > 3 && args[3].equals("terminate")) {
      client.AP_TERMINATE_1();
      System.out.println("AP_TERMINATE_1: the proxy is ending");
    }
    client.close();
  }

  // the reply is NUL-terminated text
  private static String text(ap_result result) {
    // The last byte is dropped as the NUL terminator without being checked, unlike
    // AuthProxySession.text. An empty buffer would give a negative length and throw.
    return new String(result.buffer, 0, result.buffer.length - 1, StandardCharsets.UTF_8);
  }
}
