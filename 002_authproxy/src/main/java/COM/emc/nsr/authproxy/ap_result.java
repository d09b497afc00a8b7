/*
 * An XDR wrapper for a reply's bytes. Encoding and decoding move the whole buffer as one
 * variable-length opaque, so its length travels with it. The buffer must be set before encoding.
 */
package COM.emc.nsr.authproxy;

import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

public class ap_result implements XdrAble
{
  public byte [] buffer;

  public ap_result()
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
