/*
 * An XDR wrapper for a certificate list sent as one variable-length opaque. Decoding replaces
 * buffer with the received bytes, and encoding writes buffer with its length in front.
 */
package COM.emc.nsr.authproxy;

import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

public class cert_list implements XdrAble
{
  public byte [] buffer;

  public cert_list()
  {
  }

  public void xdrEncode( XdrEncodingStream xdr )
         throws OncRpcException, IOException
  {
    xdr.xdrEncodeDynamicOpaque( buffer );
  }

  public void xdrDecode( XdrDecodingStream xdr )
         throws OncRpcException, IOException
  {
    buffer = xdr.xdrDecodeDynamicOpaque();
  }

}
