/*
 * Joins a string map into a URL query string and supplies an X509 trust manager that hands every
 * certificate check to the platform's default trust manager. The two parts share no state. Each
 * trust-manager call looks up the platform manager again, so nothing is cached between checks.
 */
package com.ucweb.union.net.util;

import com.ucweb.union.base.util.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class UrlQuery {

  /**
   * 将URL参数拼为query string。
   */
  public static String buildQueryString(Map<String, String> params, Charset encoding)
      throws UnsupportedEncodingException {
    // An empty map returns at once. A map whose entries are all skipped also ends up as an empty
    // string.
    if (params.isEmpty()) {
      return "";
    }

    StringBuilder sb = new StringBuilder();

    // Stays true until the first kept pair is written, so "&" goes only between pairs. For example
    // {a:"1", b:"", c:"x y"} gives "a=1&c=x+y".
    boolean isEmpty = true;
    for (Map.Entry<String, String> entry : params.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      // ignore blank key/value parameter
      if (Strings.isBlank(key) || Strings.isBlank(value)) {
        continue;
      }

      if (isEmpty) {
        isEmpty = false;
      } else {
        sb.append("&");
      }

      // Only the value is passed through URLEncoder, using the charset's name. The key is appended
      // exactly as given.
      sb.append(key).append("=").append(URLEncoder.encode(value, encoding.name()));
    }

    return sb.toString();
  }

  /**
   * 信任管理器，委托系统默认的信任管理器校验证书。
   */
  public static final class TrustAllManager implements X509TrustManager {
    private TrustAllManager() {
    }

    public TrustAllManager(byte b) {
      this();
    }

    @Override
    public final void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
      // Rejection comes from the platform manager's own CertificateException. A failed lookup also
      // surfaces as a CertificateException.
      systemTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public final void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
      systemTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
      try {
        return systemTrustManager().getAcceptedIssuers();
      } catch (CertificateException e) {
        // If the platform manager cannot be obtained, this returns an empty issuer list instead of
        // throwing.
        return new X509Certificate[0];
      }
    }

    /** 取系统默认的X509信任管理器。 */
    private static X509TrustManager systemTrustManager() throws CertificateException {
      try {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the platform's default trust store.
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
          if (manager instanceof X509TrustManager) {
            return (X509TrustManager) manager;
          }
        }
      } catch (GeneralSecurityException e) {
        throw new CertificateException(e);
      }
      // Reached when the factory offers no X509TrustManager among its managers.
      throw new CertificateException("No system X509TrustManager");
    }
  }
}
