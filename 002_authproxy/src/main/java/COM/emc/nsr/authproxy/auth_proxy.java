/*
 * Program number, version and procedure numbers shared by the server dispatcher, the client stub
 * and the termination request.
 */
package COM.emc.nsr.authproxy;

public interface auth_proxy
{
  public final static int PROXY_VERSION = 1;

  public final static int AUTH_PROXY_PROG = 390460;

  public final static int AP_NULL_1 = 0;

  public final static int AP_INIT_CERT_LIST_1 = 1;

  public final static int AP_PROCESS_TOKEN_1 = 2;

  public final static int AP_TERMINATE_1 = 3;

}
