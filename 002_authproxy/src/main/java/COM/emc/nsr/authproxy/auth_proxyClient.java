/*
 * Client stub for the same RPC program, with one method per procedure. Each method sends its
 * argument object and decodes the reply into a fresh result through the library client, so XDR
 * errors and transport errors surface as OncRpcException or IOException. Constructors either take
 * a host, port and protocol to build the client, or wrap an existing OncRpcClient.
 */
package COM.emc.nsr.authproxy;

import java.io.IOException;
import java.net.InetAddress;

import org.acplt.oncrpc.OncRpcClient;
import org.acplt.oncrpc.OncRpcClientStub;
import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrVoid;

public class auth_proxyClient
   extends   OncRpcClientStub
{

  /**
   * Passes port 0 instead of a fixed port, with the default program and version.
   */
  public auth_proxyClient( InetAddress host, int protocol )
         throws OncRpcException, IOException
  {
    super( host, auth_proxy.AUTH_PROXY_PROG, auth_proxy.PROXY_VERSION, 0, protocol );
  }

  public auth_proxyClient( InetAddress host, int port, int protocol )
         throws OncRpcException, IOException
  {
    super( host, auth_proxy.AUTH_PROXY_PROG, auth_proxy.PROXY_VERSION, port, protocol );
  }

  public auth_proxyClient( OncRpcClient client )
         throws OncRpcException, IOException
  {
    super( client );
  }

  /**
   * Lets a caller target another program number or version with the same procedure methods.
   */
  public auth_proxyClient( InetAddress host, int program, int version,
                                 int protocol )
         throws OncRpcException, IOException
  {
    super( host, program, version, 0, protocol );
  }

  public auth_proxyClient( InetAddress host, int program, int version,
                                 int port, int protocol )
         throws OncRpcException, IOException
  {
    super( host, program, version, port, protocol );
  }

  /**
   * Sends and expects no data; useful only to check that the server answers.
   */
  public void AP_NULL_1()
         throws OncRpcException, IOException
  {
    XdrVoid args = XdrVoid.XDR_VOID;
    XdrVoid result = XdrVoid.XDR_VOID;
    client.call( auth_proxy.AP_NULL_1, auth_proxy.PROXY_VERSION, args, result );
  }

  /**
   * As the server builds it, the returned buffer ends with an extra zero byte after the answer
   * text.
   */
  public ap_result AP_INIT_CERT_LIST_1( cert_list cert_list )
         throws OncRpcException, IOException
  {
    ap_result result = new ap_result();
    client.call
      ( auth_proxy.AP_INIT_CERT_LIST_1, auth_proxy.PROXY_VERSION, cert_list, result );
    return result;
  }

  /**
   * The server decodes the token and encodes the answer as UTF-8, and the returned buffer ends in
   * a zero byte.
   */
  public ap_result AP_PROCESS_TOKEN_1( token_data token_data )
         throws OncRpcException, IOException
  {
    ap_result result = new ap_result();
    client.call
      ( auth_proxy.AP_PROCESS_TOKEN_1, auth_proxy.PROXY_VERSION, token_data, result );
    return result;
  }

  /**
   * The server replies before it starts shutting down, so this call returns normally while the
   * server then closes its transports.
   */
  public void AP_TERMINATE_1()
         throws OncRpcException, IOException
  {
    XdrVoid args = XdrVoid.XDR_VOID;
    XdrVoid result = XdrVoid.XDR_VOID;
    client.call( auth_proxy.AP_TERMINATE_1, auth_proxy.PROXY_VERSION, args, result );
  }

}
