/*
 * Runs an ONC RPC server over TCP that checks each call's credentials, decodes its arguments, and
 * passes certificate-list and token strings to a ClientProxy, returning its answers as
 * zero-terminated byte buffers. The constructor starts the transport listening, takes an exclusive
 * lock on the start sync file, then blocks on the leaveTheStage monitor until terminate sets
 * terminateRequested. Either the AP_TERMINATE_1 procedure or the JVM shutdown hook can call
 * terminate. Only after that wake-up does the constructor close the transport and release the lock
 * and file, so the lock is held for as long as calls are served.
 */
package COM.emc.nsr.authproxy;

import com.emc.brs.auth.proxy.core.ClientProxy;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;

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

/**
 * <p>AuthProxyServer - This program gets instantiated as a daemon applicaton.
 * Being a ONC RPC server, it dispatches the incoming ONC RPC calls
 * to the appropriate handlers.
 */
public class AuthProxyServer implements  OncRpcDispatchable {

  /**
   * Held from just after listening starts until shutdown; only the constructor's release touches
   * it.
   */
  @SuppressWarnings("unused") private FileLock auth_proxy_sync_lock;

  /**
   * Registered as a JVM shutdown hook so that process termination wakes the blocked constructor
   * through onShutdown.
   */
  public class ShutdownHookThread extends Thread {

  	private AuthProxyServer svr;

  	public ShutdownHookThread(AuthProxyServer svr) {
  		this.svr = svr;
  	}

  	public void run() {
  		svr.onShutdown();
  	}
  }

  private ClientProxy             clnt_proxy = new ClientProxy();
  /**
   * Monitor shared by the constructor's wait loop and terminate; terminateRequested is read and
   * written only while holding it.
   */
  public  Object	      leaveTheStage      = new Object();
  private boolean         terminateRequested = false;
  /**
   * Incremented only for AUTH_SHORT calls whose two credential ints pass the complement check,
   * across all clients.
   */
  public  int	              shorthandCredCounter = 0;

  /**
   * <p>AuthProxyServer()</p>
   * <p>Constructor</p>
   * </p>
   * @param proxy_port  - port number the server is listening on for incoming calls from server applications.
   * @param start_sync_file - file used to share an internal start up synchronization lock.
   * @throws Exception on any problem.
   */
  public AuthProxyServer(int proxy_port, String start_sync_file) throws Exception {

    // Created before the shutdown hook is added, so a failure here leaves no hook registered.
    AuthProxyTransport tcpTrans = createTransport(proxy_port);

    // Records that the normal path already closed the transport, so the outer finally does not
    // close it a second time.
    boolean tcp_closed = false;

		Runtime.getRuntime().addShutdownHook(
				new ShutdownHookThread(this));

    try {

      // Start listening to the incoming calls from server applications.
      tcpTrans.listen();

      // Opening the stream creates or truncates the sync file; lock() blocks until an exclusive
      // lock on the whole file is granted.
      FileOutputStream lock_file = new FileOutputStream(start_sync_file);
      try {
	      auth_proxy_sync_lock =
		      lock_file.getChannel().lock();
	      try {

		      // The flag is re-checked under the monitor, so a notify sent before wait starts is
		      // not lost, and an interrupt simply waits again.
		      while (true) {
			      synchronized (leaveTheStage) {
				      try {
					      if (! terminateRequested)
						      leaveTheStage.wait();
				      } catch (InterruptedException e) {
					      continue;
				      }
				      break;
			      }
		      }

		      // Reached only after terminate; for AP_TERMINATE_1 the reply has already been sent
		      // by then.
		      Thread.yield();
		      tcpTrans.close();
		      tcp_closed = true;

	      }
	      finally {
		      // The lock is released and the file closed even if closing the transport throws.
		      auth_proxy_sync_lock.release();
	      }
      }
      finally {
    	  lock_file.close();
      }
    }
		finally {
			// Reached on any exception, such as listen or lock failing, so the transport is closed
			// even when the wait loop never ran.
			if (! tcp_closed) {
				Thread.yield();
				tcpTrans.close();
			}
		}
  }

  /**
   * Runs on the hook thread; terminate only flags and notifies, leaving the closing to the
   * constructor thread.
   */
  public void onShutdown() {
  	terminate();
  	System.out.println("Authentication Proxy is shutting down");
  }

  /**
   * <p>This is dipsatcher method listening for incoming calls
	 * and dispatches them to the appropriate handlers.
   *</p>
	 * @param  call        - incoming call to dispatch.
	 * @param  program     - server program being called.
	 * @param  version     - server version being called.
	 * @param  procedure   - server application procedure being called.
   */
  public synchronized void dispatchOncRpcCall(OncRpcCallInformation call, int program,
                                			  int version, int procedure)
	                                          throws OncRpcException, IOException {

		// Only AUTH_UNIX and AUTH_SHORT are accepted; any other flavour is rejected as too weak
		// before any procedure runs.
		if (call.callMessage.auth.getAuthenticationType() ==
				OncRpcAuthType.ONCRPC_AUTH_UNIX) {

			OncRpcServerAuthUnix auth = (OncRpcServerAuthUnix) call.
					callMessage.auth;

			// The UNIX credential must carry exactly uid 42 and gid 815, otherwise the call fails
			// with BADCRED.
			if (auth.uid != 42 ||
					auth.gid != 815)
				throw new OncRpcAuthenticationException
						(OncRpcAuthStatus.ONCRPC_AUTH_BADCRED);
			/*
			 * Return a verifier.
			 */
			XdrBufferEncodingStream xdr = new XdrBufferEncodingStream(8); // 8 bytes

			// The verifier is two XDR ints, 8 bytes, set as the shorthand verifier so the client
			// can present the same pair later as an AUTH_SHORT credential.
			xdr.beginEncoding(null, 0);
			xdr.xdrEncodeInt(42);
			xdr.xdrEncodeInt(-43); // bitwise complement of the first value
			xdr.endEncoding();

			auth.setShorthandVerifier(xdr.getXdrData());
		}
		else if (call.callMessage.auth.getAuthenticationType() ==
				OncRpcAuthType.ONCRPC_AUTH_SHORT) {

			OncRpcServerAuthShort auth = (OncRpcServerAuthShort) call.
					callMessage.auth;

			XdrBufferDecodingStream xdr =
					new XdrBufferDecodingStream(auth.getShorthandCred());

			xdr.beginDecoding();

			// For the pair issued above, credv1 is 42 and credv2 is -43, and ~(-43) is 42, so the
			// check below passes.
			int credv1 = xdr.xdrDecodeInt();
			int credv2 = xdr.xdrDecodeInt();

			xdr.endDecoding();

			if (credv1 != ~credv2) {
				System.out.println("Authentication Proxy dispatcher error: AUTH_SHORT rejected");
				throw new OncRpcAuthenticationException(OncRpcAuthStatus.ONCRPC_AUTH_REJECTEDCRED);
			}
			else if (++shorthandCredCounter % 3 ==
					0) {
				// Reached when the counter becomes 3, 6, 9 and so on, so every third otherwise
				// valid AUTH_SHORT call is rejected.
				System.out.println("Authentication Proxy dispatcher error: AUTH_SHORT too old");
				throw new OncRpcAuthenticationException
						(OncRpcAuthStatus.ONCRPC_AUTH_REJECTEDCRED);
			}
		}
		else {
			throw new OncRpcAuthenticationException
					(OncRpcAuthStatus.ONCRPC_AUTH_TOOWEAK);
		}

    // Only the procedure number selects the handler; program and version are not checked here.
    switch (procedure) {
    case auth_proxy.AP_NULL_1: {
      call.retrieveCall(XdrVoid.XDR_VOID);
			AP_NULL_1();
      call.reply(XdrVoid.XDR_VOID);
      break;
    }
    case auth_proxy.AP_INIT_CERT_LIST_1: {
      // IO and RPC errors while decoding or replying are printed and swallowed, so dispatch
      // returns normally; the NULL and default cases let them propagate.
      try {

    	    cert_list args$ = new cert_list();
    	    ap_result result$;
          call.retrieveCall(args$);
          result$ = AP_INIT_CERT_LIST_1(args$);
          call.reply(result$);

      } catch (IOException e) { printAuthProxyException("certificates initialization call", e);
      } catch (OncRpcException e) { printAuthProxyException("certificates initialization call", e); }

      break;
    }
    case auth_proxy.AP_PROCESS_TOKEN_1: {
      try {

    	    token_data args$ = new token_data();
    	    ap_result result$;
          call.retrieveCall(args$);
          result$ = AP_PROCESS_TOKEN_1(args$);
          call.reply(result$);

      } catch (IOException e) { printAuthProxyException("token processing call", e);
      } catch (OncRpcException e) { printAuthProxyException("token processing call", e); }

      break;
    }
    case auth_proxy.AP_TERMINATE_1: {
      try {

          // The reply is sent before terminate, so the client gets its answer before the
          // constructor closes the transport.
          call.retrieveCall(XdrVoid.XDR_VOID);
          call.reply(XdrVoid.XDR_VOID);
					AP_TERMINATE_1();

      } catch (IOException e) { printAuthProxyException("termination request call", e);
      } catch (OncRpcException e) { printAuthProxyException("termination request call", e); }

      break;
    }
    default:
      // Unknown procedure numbers get a procedure-unavailable reply rather than an exception.
      call.failProcedureUnavailable();
      break;
    }
  }


  /**
   * <p>AP_INIT_CERT_LIST_1()</p>
   * <p>Procedure to initialize the list of the certificates to be used
   * when validating received tokens.
   *</p>
   * @param arg1 - the list of certificates.
   * @return  the null-terminated result of certificates processing.
   */
  private ap_result AP_INIT_CERT_LIST_1(cert_list arg1) {

    // Bytes are turned into a String with the platform default charset, and the answer is encoded
    // the same way.
    String str_list = new String(arg1.buffer);

    ap_result result$ = new ap_result();

    byte[] tmp_buffer = clnt_proxy.initServerCertificateList(str_list).getBytes();

    // One extra byte holds the terminating zero; for example, a 5-byte answer becomes a 6-byte
    // buffer with index 5 set to 0.
    result$.buffer = new byte[tmp_buffer.length + 1];

    System.arraycopy(tmp_buffer, 0, result$.buffer, 0, tmp_buffer.length);
    result$.buffer[tmp_buffer.length] = 0;

    return result$;
  }

  /**
   * <p>AP_PROCESS_TOKEN_1()</p>
   * <p>Procedure to process a client token.
   *</p>
   * @param arg1 - client token.
   * @return  the null-terminated result of token processing.
   */
  private ap_result AP_PROCESS_TOKEN_1(token_data arg1) {

    String str_token = new String(arg1.buffer);

    ap_result result$ = new ap_result();

    // Same encoding as AP_INIT_CERT_LIST_1: the token text goes to ClientProxy unchanged and its
    // answer gets a trailing zero byte.
    byte[] tmp_buffer = clnt_proxy.processToken(str_token).getBytes();

    result$.buffer = new byte[tmp_buffer.length + 1];

    System.arraycopy(tmp_buffer, 0, result$.buffer, 0, tmp_buffer.length);
    result$.buffer[tmp_buffer.length] = 0;

    return result$;
  }

  /**
   * <p>AP_NULL_1()</p>
   * <p>NULL procedure (nothing happens)
   *</p>
   */
  private void AP_NULL_1() {
  }

  /**
   * <p>AP_TERMINATE_1()</p>
   * <p>A procedure to notify the internal lock to terminate servicing the calls.
   *</p>
   */
  private void AP_TERMINATE_1() {
		terminate();
  }

	private void terminate()
	{
		// The flag is set under the monitor before notify, so the constructor sees it whether it
		// is already waiting or has not yet reached wait.
		if (leaveTheStage != null) {
			synchronized (leaveTheStage) {
				terminateRequested = true;
				leaveTheStage.notify();
			}
		}
  }

  private AuthProxyTransport createTransport(int proxy_port) throws Exception {
      // Create a new TCP transport listening on given port.
      return new AuthProxyTransport(this, proxy_port);
  }

  private static void printAuthProxyException(String context, Exception e) {
      // Errors go to standard output together with the stack trace.
      System.out.println("Authentication Proxy encountered an error during " + context + ":");
      e.printStackTrace(System.out);
  }

  /**
   * <p>main() method</p>
   * <p>Process passed arguments that contain the port to listen to client calls and a lock file, instantiate AuthProxyServer;
   * @param args  - the port number and the sync lock file path.
   */
  public static void main(String [] args) {
      try {
      int proxy_port = 0;

      // A missing port returns quietly, while a non-integer port exits with status 1.
      if (args.length > 0) {
          try {  proxy_port = Integer.parseInt(args[0]); }
          catch (NumberFormatException e) {
              System.out.println("Authentication Proxy argument" + args[0] + " must be an integer.");
              System.exit(1);
          }
      }
      else {
          System.out.println("Authentication Proxy is missing the proxy port argument.");
          return;
      }

      if (args.length > 1) {
          String auth_proxy_start_sync_file = args[1];
          // The constructor blocks until termination, so main returns only after the server has
          // shut down.
          new AuthProxyServer(proxy_port, auth_proxy_start_sync_file);
      }
      else {
          System.out.println("Authentication Proxy is missing the proxy sync argument.");
          return;
      }

      } catch (Exception e) {
          // Any failure during construction, such as the port being unavailable, is printed and
          // main returns normally.
          printAuthProxyException("main work flow execution", e);
      }
  }

}
