package app.resources;

import android.net.Uri;
import android.text.TextUtils;

import b4.q_2;
import b4.v_2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import m5.k_2;
import m5.l_2;

import n5.f0_2;

/**
 * Sends key requests through a data source built from dataSourceFactory, adding any extra headers
 * stored in requestProperties.
 */
public final class HttpLicenseCallback implements v_2 {

  private final m5.v_2.b_2 dataSourceFactory;
  private final String licenseUrl;
  private final boolean forceDefaultLicenseUrl;
  private final Map<String, String> requestProperties;

  /**
   * @param licenseUrl The default license URL.
   * @param dataSourceFactory A factory from which to obtain {@link m5.v_2} instances.
   */
  public HttpLicenseCallback(String licenseUrl, m5.v_2.b_2 dataSourceFactory) {
    this(licenseUrl, false, dataSourceFactory);
  }

  /**
   * @param licenseUrl The default license URL.
   * @param forceDefaultLicenseUrl Whether to use {@code licenseUrl} even if the request contains
   *     its own license URL.
   * @param dataSourceFactory A factory from which to obtain {@link m5.v_2} instances.
   */
  public HttpLicenseCallback(String licenseUrl, boolean forceDefaultLicenseUrl,
      m5.v_2.b_2 dataSourceFactory) {
    this.dataSourceFactory = dataSourceFactory;
    this.licenseUrl = licenseUrl;
    this.forceDefaultLicenseUrl = forceDefaultLicenseUrl;
    // Within this class the map is only read, so it starts and stays empty unless filled
    // elsewhere.
    this.requestProperties = new HashMap<>();
  }

  @Override
  public byte[] a(UUID uuid, q_2.a_2 request) throws IOException {
    String url = request.b();
    // TextUtils.isEmpty also covers null, so a request without a URL falls back to licenseUrl.
    if (forceDefaultLicenseUrl || TextUtils.isEmpty(url)) {
      url = licenseUrl;
    }
    // Built fresh for each call. Content-Type goes in first, so a stored property with the same
    // key overrides it. The shared map is copied under its own lock.
    Map<String, String> requestProperties = new HashMap<>();
    requestProperties.put("Content-Type", "application/octet-stream");
    synchronized (this.requestProperties) {
      requestProperties.putAll(this.requestProperties);
    }
    return executeRequest(dataSourceFactory, url, request.a(), requestProperties);
  }

  @Override
  public byte[] b(UUID uuid, q_2.c_2 request) throws IOException {
    // The "&" separator expects the URL from request.b() to already contain a query string. No
    // extra headers are sent.
    String url = request.b() + "&signedRequest=" + f0_2.u(request.a());
    return executeRequest(dataSourceFactory, url, f0_2.f, null);
  }

  // Internal methods.

  private static byte[] executeRequest(m5.v_2.b_2 dataSourceFactory, String url,
      byte[] httpBody, Map<String, String> requestProperties) throws IOException {
    m5.v_2 dataSource = dataSourceFactory.a();
    if (requestProperties != null) {
      for (Map.Entry<String, String> requestProperty : requestProperties.entrySet()) {
        dataSource.e(requestProperty.getKey(), requestProperty.getValue());
      }
    }
    l_2 dataSpec = new l_2(Uri.parse(url), httpBody, 0, 0,
        -1L, null, 1);
    k_2 inputStream = new k_2(dataSource, dataSpec);
    // The stream is closed in finally on both success and failure. The caught exception is
    // rethrown unchanged.
    try {
      return f0_2.k0(inputStream);
    } catch (m5.v_2.e_2 e) {
      throw e;
    } finally {
      f0_2.k(inputStream);
    }
  }

}
