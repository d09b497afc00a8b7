/*
 * Runs an ONC RPC server that checks each caller's credentials and passes certificate-list and
 * token requests to ClientProxy, returning its string answers as zero-terminated byte buffers. The
 * constructor does all the work and blocks. It binds the loopback transports, starts listening,
 * takes an exclusive lock on the sync file, then waits on leaveTheStage. When terminate() is
 * called, from the AP_TERMINATE_1 procedure or the JVM shutdown hook, it sets terminateRequested
 * and wakes that wait. The constructor then releases the lock and closes the transports. AUTH_UNIX
 * callers receive a shorthand verifier that later AUTH_SHORT calls are checked against.
 */
package COM.emc.nsr.authproxy;

import com.emc.brs.auth.proxy.core.ClientProxy;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;

import org.acplt.oncrpc.OncRpcAuthStatus;
import org.acplt.oncrpc.OncRpcAuthType;
import org.acplt.oncrpc.OncRpcAuthenticationException;
import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrBufferDecodingStream;
import org.acplt.oncrpc.XdrBufferEncodingStream;
import org.acplt.oncrpc.XdrVoid;
import org.acplt.oncrpc.server.OncRpcCallInformation;
import org.acplt.oncrpc.server.OncRpcDispatchable;
import org.acplt.oncrpc.server.OncRpcServerAuthShort;
import org.acplt.oncrpc.server.OncRpcServerAuthUnix;

public class AuthProxyServer implements OncRpcDispatchable {

  /**
   * Registered as a JVM shutdown hook, so process exit calls terminate() and wakes the constructor
   * thread that is blocked waiting.
   */
  public class ShutdownHookThread extends Thread {
    public ShutdownHookThread(AuthProxyServer svr) {
      this.svr = svr;
    }

    private AuthProxyServer svr;

    public void run() {
      svr.onShutdown();
    }
  }

  /**
   * Does not return until termination is requested; if binding, listening, opening the file or
   * locking fails, the exception propagates after the transports are closed.
   */
  public AuthProxyServer(int proxy_port, String sync_file) throws Exception {
    AuthProxyTransport tcpTrans = createTransport(proxy_port);
    boolean tcp_closed = false;

    // The hook is registered before listening, so a shutdown that arrives during startup still
    // sets terminateRequested and the later wait is skipped.
    Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(this));

    try {
      tcpTrans.listen();

      // FileOutputStream creates or truncates the sync file; lock() then blocks until this process
      // holds an exclusive lock, which it keeps for the whole time the server runs.
      FileOutputStream lock_file = new FileOutputStream(sync_file);

      try {
        auth_proxy_sync_lock = lock_file.getChannel().lock();
        try {
          // The loop runs again only when the wait was interrupted, in which case it goes back to
          // waiting.
          for (;;)
          {
            boolean keep_trying;

            synchronized(leaveTheStage) {
              keep_trying = true;
              try {
                // The flag is read under the same monitor that terminate() uses, so a terminate()
                // that ran before this point is not lost and the wait is skipped.
                if (!terminateRequested) {
                  leaveTheStage.wait();
                }
              } catch (InterruptedException ignore) {
                keep_trying = false;
              }
            }
            if (keep_trying) {
              Thread.yield();
              tcpTrans.close();
              tcp_closed = true;
              break;
            }
          }
        } finally {
          auth_proxy_sync_lock.release();
        }
      } finally {
        lock_file.close();
      }
    } finally{
      // Covers the failure paths, for example when listen or lock throws; tcp_closed stops the
      // normal path from closing the transports twice.
      if (!tcp_closed) {
        Thread.yield();
        tcpTrans.close();
      }
    }
  }

  public void onShutdown() {
    terminate();
    System.out.println("Authentication Proxy is shutting down");
  }

  /**
   * Synchronized, so calls are handled one at a time and shorthandCredCounter updates never
   * interleave.
   */
  public synchronized void dispatchOncRpcCall(OncRpcCallInformation call, int program, int version, int procedure)
          throws OncRpcException, IOException {

    // Check client authentication first
    if (call.callMessage.auth.getAuthenticationType() == OncRpcAuthType.ONCRPC_AUTH_UNIX) {
      OncRpcServerAuthUnix auth = (OncRpcServerAuthUnix) call.callMessage.auth;
      // Only uid 42 with gid 0x0000032f is accepted, which are the same values AuthProxyTransport
      // sends in its stale-server termination request.
      if (auth.uid != 42 || auth.gid != 0x0000032f) {
        throw new OncRpcAuthenticationException(OncRpcAuthStatus.ONCRPC_AUTH_BADCRED);
      }

      // Implement the AUTH_UNIX client authentication using the AUTH_SHORT RPC
      // protocol

      // AUTH_SHORT shorthand cred and verf. contains 42 and (-43) as 32 bit signed integers
      XdrBufferEncodingStream xdr = new XdrBufferEncodingStream(8);
      // The two encoded ints give 8 bytes; since ~42 == -43, a client that sends this shorthand
      // back passes the complement check in the AUTH_SHORT branch.
      xdr.beginEncoding(null, 0);
      xdr.xdrEncodeInt(42);
      xdr.xdrEncodeInt(-43);
      xdr.endEncoding();
      auth.setShorthandVerifier(xdr.getXdrData());
    } else if (call.callMessage.auth.getAuthenticationType() == OncRpcAuthType.ONCRPC_AUTH_SHORT) {
      // Accept only a shorthand cred. whose second value is the bitwise
      // complement of the first; every third one is rejected as too old
      OncRpcServerAuthShort auth = (OncRpcServerAuthShort) call.callMessage.auth;

      XdrBufferDecodingStream xdr = new XdrBufferDecodingStream(auth.getShorthandCred());
      xdr.beginDecoding();
      // Reads the two 32-bit XDR ints from the shorthand credential in the order they were
      // encoded.
      int credv1 = xdr.xdrDecodeInt(), credv2 = xdr.xdrDecodeInt();
      xdr.endDecoding();
      if (credv1 != ~credv2) {
        System.out.println("Authentication Proxy dispatcher error: AUTH_SHORT rejected");
        throw new OncRpcAuthenticationException(OncRpcAuthStatus.ONCRPC_AUTH_REJECTEDCRED);
      }

      // The counter is incremented before the test and only counts credentials that passed the
      // check, so calls 1 and 2 are accepted, 3 is rejected, 4 and 5 are accepted, 6 is rejected,
      // and so on.
      if (++shorthandCredCounter % 3 == 0) {
        System.out.println("Authentication Proxy dispatcher error: AUTH_SHORT too old");
        throw new OncRpcAuthenticationException(OncRpcAuthStatus.ONCRPC_AUTH_REJECTEDCRED);
      }
    } else {
      // Any other flavour, such as AUTH_NONE, is refused before any procedure runs.
      throw new OncRpcAuthenticationException(OncRpcAuthStatus.ONCRPC_AUTH_TOOWEAK);
    }

    switch (procedure)
    {
    // Unlike the other procedures, errors here are not caught and go straight back to the RPC
    // library.
    case auth_proxy.AP_NULL_1: {
      call.retrieveCall(XdrVoid.XDR_VOID);
      AP_NULL_1();
      call.reply(XdrVoid.XDR_VOID);
      break;
    }
    case auth_proxy.AP_INIT_CERT_LIST_1: {
      try {
        cert_list args = new cert_list();
        call.retrieveCall(args);
        ap_result result = AP_INIT_CERT_LIST_1(args);
        call.reply(result);
      } catch (IOException e) {
        // Decoding or reply errors are only logged, so the dispatcher returns normally instead of
        // throwing.
        printAuthProxyException("certificates initialization call", e);
      } catch (OncRpcException e) {
        printAuthProxyException("certificates initialization call", e);
      }
      break;
    }
    case auth_proxy.AP_PROCESS_TOKEN_1: {
      try {
        token_data args = new token_data();
        call.retrieveCall(args);
        ap_result result = AP_PROCESS_TOKEN_1(args);
        call.reply(result);
      } catch (IOException e) {
        printAuthProxyException("token processing call", e);
      } catch (OncRpcException e) {
        printAuthProxyException("token processing call", e);
      }
      break;
    }
    case auth_proxy.AP_TERMINATE_1: {
      try {
        call.retrieveCall(XdrVoid.XDR_VOID);
        // The reply goes out before terminate(), so the requester gets its answer before the
        // constructor wakes and closes the transports.
        call.reply(XdrVoid.XDR_VOID);
        AP_TERMINATE_1();
      } catch (IOException e) {
        printAuthProxyException("termination request call", e);
      } catch (OncRpcException e) {
        printAuthProxyException("termination request call", e);
      }
      break;
    }
    default:
      // Procedure numbers not in auth_proxy get a PROC_UNAVAIL reply.
      call.failProcedureUnavailable();
      break;
    }
  }

  /**
   * Decodes the request with the platform default charset. For an answer "abc" the result buffer
   * is 4 bytes: 'a', 'b', 'c' and a zero.
   */
  private ap_result AP_INIT_CERT_LIST_1(cert_list args) {
    String str_list = new String(args.buffer);

    ap_result result = new ap_result();
    byte[] tmp_buffer = clnt_proxy.initServerCertificateList(str_list).getBytes();
    // ap_result.buffer should be null-terminated
    result.buffer = new byte[tmp_buffer.length + 1];
    // Since the array is constructed from a zero-filled array, then to add a
    // null-terminating byte for "result.buffer" it is enough to just not populate
    // "result.buffer[result.buffer.length - 1]" after copying, because valid
    // content of "tmp_buffer" is copied from "tmp_buffer[0]" to "tmp_buffer[tmp_buffer.length - 1]"
    System.arraycopy(tmp_buffer, 0, result.buffer, 0, tmp_buffer.length);
    return result;
  }

  /**
   * Same buffer handling as AP_INIT_CERT_LIST_1 but with UTF-8 both ways, so a 2-byte UTF-8 answer
   * becomes a 3-byte buffer ending in zero.
   */
  private ap_result AP_PROCESS_TOKEN_1(token_data args) {
    String str_token = new String(args.buffer, StandardCharsets.UTF_8);

    ap_result result = new ap_result();
    byte[] tmp_buffer = clnt_proxy.processToken(str_token).getBytes(StandardCharsets.UTF_8);
    // ap_result.buffer should be null-terminated
    result.buffer = new byte[tmp_buffer.length + 1];
    // Since the array is constructed from a zero-filled array, then to add a
    // null-terminating byte for "result.buffer" it is enough to just not populate
    // "result.buffer[result.buffer.length - 1]" after copying, because valid
    // content of "tmp_buffer" is copied from "tmp_buffer[0]" to "tmp_buffer[tmp_buffer.length - 1]"
    System.arraycopy(tmp_buffer, 0, result.buffer, 0, tmp_buffer.length);
    return result;
  }

  private void AP_NULL_1()
  {
  }

  private void AP_TERMINATE_1()
  {
    terminate();
  }

  /**
   * Called from both the RPC dispatcher and the shutdown hook; calling it twice is harmless
   * because it only sets the flag again and notifies when nothing is waiting.
   */
  private void terminate() {
    if (leaveTheStage != null) {
      synchronized(leaveTheStage) {
        terminateRequested = true;
        leaveTheStage.notify();
      }
    }
  }

  private AuthProxyTransport createTransport(int proxy_port) throws Exception {
    return new AuthProxyTransport(this, proxy_port);
  }

  private static void printAuthProxyException(String context, Exception e) {
    System.out.println("Authentication Proxy encountered an error during " + context + ":");
    e.printStackTrace(System.out);
  }

  /**
   * args[0] is the port and args[1] the sync file path. A non-integer port exits with status 1,
   * and since the constructor blocks, main returns only after shutdown.
   */
  public static void main(String[] args) {
    try {
      int proxy_port = 0;

      if (args.length > 0) {
        try {
          proxy_port = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
          System.out.println("Authentication Proxy argument" + args[0] + " must be an integer.");
          System.exit(1);
        }
        if (args.length > 1) {
          String auth_proxy_start_sync_file = args[1];
          new AuthProxyServer(proxy_port, auth_proxy_start_sync_file);
        } else {
          System.out.println("Authentication Proxy is missing the proxy sync argument.");
        }
      } else {
        System.out.println("Authentication Proxy is missing the proxy port argument.");
      }
    } catch (Exception e) {
      printAuthProxyException("main work flow execution", e);
    }
  }

  private ClientProxy clnt_proxy = new ClientProxy();
  /**
   * Monitor that guards terminateRequested and on which the constructor thread waits.
   */
  public  Object      leaveTheStage = new Object();
  /**
   * Read and written only while holding leaveTheStage.
   */
  private boolean     terminateRequested = false;
  private FileLock    auth_proxy_sync_lock;
  /**
   * Counts AUTH_SHORT credentials that passed the complement check; every multiple of 3 is
   * rejected.
   */
  public  int         shorthandCredCounter = 0;
}
