/*
 * Stand-in for the authentication service's client library, which no registry serves.
 * It holds the X.509 certificates it is given and checks RS256 tokens (compact JWS)
 * against their public keys. Only the members the authentication proxy calls.
 */
package com.emc.brs.auth.proxy.core;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class ClientProxy {

  private List<Certificate> certificates = new ArrayList<Certificate>();

  public ClientProxy() {
  }

  public String initServerCertificateList(String list) {
    List<Certificate> loaded;
    try {
      loaded = new ArrayList<Certificate>(CertificateFactory.getInstance("X.509")
          .generateCertificates(new ByteArrayInputStream(list.getBytes(StandardCharsets.US_ASCII))));
    } catch (GeneralSecurityException e) {
      return "error: the certificate list does not parse: " + e.getMessage();
    }
    if (loaded.isEmpty()) {
      return "error: the certificate list holds no certificate";
    }
    certificates = loaded;
    StringBuilder text = new StringBuilder("loaded " + loaded.size() + " certificate(s):");
    for (Certificate cert : loaded) {
      text.append(' ').append(((X509Certificate) cert).getSubjectX500Principal().getName()).append(';');
    }
    return text.toString();
  }

  public String processToken(String token) {
    if (certificates.isEmpty()) {
      return "error: no certificates are held";
    }
    String[] parts = token.trim().split("\\.", -1);
    byte[] payload;
    byte[] signature;
    try {
      if (parts.length != 3) {
        throw new IllegalArgumentException("it has " + parts.length + " parts, not 3");
      }
      Base64.getUrlDecoder().decode(parts[0]);
      payload = Base64.getUrlDecoder().decode(parts[1]);
      signature = Base64.getUrlDecoder().decode(parts[2]);
    } catch (IllegalArgumentException e) {
      return "error: malformed token: " + e.getMessage();
    }
    byte[] signed = (parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII);
    for (Certificate cert : certificates) {
      try {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(cert.getPublicKey());
        verifier.update(signed);
        if (verifier.verify(signature)) {
          return new String(payload, StandardCharsets.UTF_8);
        }
      } catch (GeneralSecurityException e) {
        // a key of another kind or a signature of another size: this certificate does not verify it
      }
    }
    return "error: no held certificate verifies the token";
  }
}
