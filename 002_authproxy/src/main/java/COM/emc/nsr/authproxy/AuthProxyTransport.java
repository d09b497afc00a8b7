/*
 * Opens one TCP ONC RPC server transport for every loopback address on every network interface,
 * all on the same port and all registered for AUTH_PROXY_PROG version PROXY_VERSION with one
 * shared dispatcher. If a bind fails, it sends AP_TERMINATE_1 to whatever answers on that address
 * and port, using the credentials the server requires, and then retries after a one-second pause.
 * Any failure during construction closes the transports already made before rethrowing. listen()
 * and close() then act on every transport in the list.
 */
package COM.emc.nsr.authproxy;

import java.net.BindException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.acplt.oncrpc.OncRpcClientAuthUnix;
import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.OncRpcTcpClient;
import org.acplt.oncrpc.XdrVoid;
import org.acplt.oncrpc.server.OncRpcDispatchable;
import org.acplt.oncrpc.server.OncRpcServerTransportRegistrationInfo;
import org.acplt.oncrpc.server.OncRpcTcpServerTransport;

public class AuthProxyTransport {
  /**
   * Buffer size used both for the server transports and for the termination client.
   */
  private final int bufferSize = 32768;
  private final int waitBeforeBindRetryMili = 10000;
  private final int termiationClientTimeoutMili = 10000;

  public AuthProxyTransport(OncRpcDispatchable dispatcher, int proxy_port) throws Exception {
    try {
      Enumeration<NetworkInterface> n = NetworkInterface.getNetworkInterfaces();
      if (n == null) {
        throw new Exception("No network interfaces are found");
      }
      while (n.hasMoreElements()) {
        NetworkInterface e = n.nextElement();

        for (Enumeration<InetAddress> a = e.getInetAddresses(); a.hasMoreElements();) {
          InetAddress bindAddr = a.nextElement();

          // Use only loopback addresses for the Java authentication proxy
          if (bindAddr.isLoopbackAddress()) {
            rpcTransports.add(
                createTcpServerTransport
                (
                    dispatcher
                  , bindAddr
                  , proxy_port
                  , new OncRpcServerTransportRegistrationInfo[] {new OncRpcServerTransportRegistrationInfo(auth_proxy.AUTH_PROXY_PROG, auth_proxy.PROXY_VERSION)}
                ));
          }
        }
      }
    } catch (Exception e) {
      // Closes the transports created before the failure, then rethrows the same exception.
      close();
      throw e;
    }
    if (rpcTransports.isEmpty()) {
      throw new Exception("No network transports are configured");
    }
  }

  public void listen() {
    for (OncRpcTcpServerTransport trans : rpcTransports) {
      trans.listen();
    }
  }

  public void close() {
    for (OncRpcTcpServerTransport trans: rpcTransports) {
      try {
        trans.close();
      } catch (Exception ignore) {
        // One failing close is logged and does not stop the remaining transports from being
        // closed.
        System.out.println("Authentication Proxy cannot close some of the transports: " + ignore.getMessage());
      }
    }
  }

  private OncRpcTcpServerTransport createTcpServerTransport
    (
        OncRpcDispatchable dispatcher
      , InetAddress        bindAddr
      , int                proxy_port
      , OncRpcServerTransportRegistrationInfo[] info) throws Exception {

    // 10000 / 1000 gives 10 retries, each a second apart.
    int attempts = waitBeforeBindRetryMili / (int) TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);

    for (;;) {
      try {
        return new OncRpcTcpServerTransport(dispatcher, bindAddr, proxy_port, info, bufferSize);
      } catch (BindException e) {
        System.out.println("Authentication Proxy cannot bind to " + bindAddr.toString());

        // With attempts starting at 10, the test passes for 10..1 and fails at 0, so there are at
        // most 11 bind attempts and 10 termination requests before the BindException is rethrown.
        if (attempts-- > 0) {
          System.out.println("Authentication Proxy will retry to bind to " + bindAddr.toString());
          // Asks the process holding the port to terminate so the next bind attempt can succeed.
          requestStaleProxyTermination(bindAddr, proxy_port);
          Thread.sleep(TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS));
        } else {
          throw e;
        }
      }
    }
  }

  private void requestStaleProxyTermination(InetAddress bindAddr, int proxy_port) {
    OncRpcTcpClient tcpClient = null;

    try {
      tcpClient = new OncRpcTcpClient(bindAddr, auth_proxy.AUTH_PROXY_PROG, auth_proxy.PROXY_VERSION, proxy_port, bufferSize, termiationClientTimeoutMili);
      // Uses the uid and gid that AuthProxyServer's dispatcher requires, so a running server of
      // this kind accepts the request.
      tcpClient.setAuth(new OncRpcClientAuthUnix("localhost", 42, 0x0000032f));
      tcpClient.call(auth_proxy.AP_TERMINATE_1, XdrVoid.XDR_VOID, XdrVoid.XDR_VOID);
    } catch (Exception e) {
      // A failure is only logged; the caller still sleeps and retries the bind.
      System.out.println("Authentication Proxy cannot send stale server termination request: " + e.getMessage());
    } finally {
      if (tcpClient != null)
        try {
          tcpClient.close();
        } catch (OncRpcException ignore) {
          System.out.println("Authentication Proxy cannot close client connection to stale server: " + ignore.getMessage());
        }
    }
  }

  private List<OncRpcTcpServerTransport> rpcTransports = new LinkedList<OncRpcTcpServerTransport>();
}
