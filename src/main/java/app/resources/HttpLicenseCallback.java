package app.resources;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Sends key requests through a data source built from dataSourceFactory, adding any extra headers
 * stored in requestProperties.
 */
public final class HttpLicenseCallback implements MediaDrmCallback {

  private final HttpDataSource.Factory dataSourceFactory;
  private final String licenseUrl;
  private final boolean forceDefaultLicenseUrl;
  private final Map<String, String> requestProperties;

  /**
   * @param licenseUrl The default license URL.
   * @param dataSourceFactory A factory from which to obtain {@link HttpDataSource} instances.
   */
  public HttpLicenseCallback(String licenseUrl, HttpDataSource.Factory dataSourceFactory) {
    this(licenseUrl, false, dataSourceFactory);
  }

  /**
   * @param licenseUrl The default license URL.
   * @param forceDefaultLicenseUrl Whether to use {@code licenseUrl} even if the request contains
   *     its own license URL.
   * @param dataSourceFactory A factory from which to obtain {@link HttpDataSource} instances.
   */
  public HttpLicenseCallback(String licenseUrl, boolean forceDefaultLicenseUrl,
      HttpDataSource.Factory dataSourceFactory) {
    this.dataSourceFactory = dataSourceFactory;
    this.licenseUrl = licenseUrl;
    this.forceDefaultLicenseUrl = forceDefaultLicenseUrl;
    // Within this class the map is only read, so it starts and stays empty unless filled
    // elsewhere.
    this.requestProperties = new HashMap<>();
  }

  @Override
  public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request)
      throws MediaDrmCallbackException {
    String url = request.getLicenseServerUrl();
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
    return executeRequest(dataSourceFactory, url, request.getData(), requestProperties);
  }

  @Override
  public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request)
      throws MediaDrmCallbackException {
    // The "&" separator expects the URL from request.getDefaultUrl() to already contain a query
    // string. No extra headers are sent.
    String url = request.getDefaultUrl() + "&signedRequest=" + Util.fromUtf8Bytes(request.getData());
    return executeRequest(dataSourceFactory, url, Util.EMPTY_BYTE_ARRAY, null);
  }

  // Internal methods.

  private static byte[] executeRequest(HttpDataSource.Factory dataSourceFactory, String url,
      byte[] httpBody, Map<String, String> requestProperties) throws MediaDrmCallbackException {
    HttpDataSource dataSource = dataSourceFactory.createDataSource();
    if (requestProperties != null) {
      for (Map.Entry<String, String> requestProperty : requestProperties.entrySet()) {
        dataSource.setRequestProperty(requestProperty.getKey(), requestProperty.getValue());
      }
    }
    DataSpec dataSpec = new DataSpec(Uri.parse(url), httpBody, 0, 0,
        C.LENGTH_UNSET, null, DataSpec.FLAG_ALLOW_GZIP);
    DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, dataSpec);
    // The stream is closed in finally on both success and failure. A failure, such as the
    // licence server's refusal, reaches the caller with the request and the cause.
    try {
      return Util.toByteArray(inputStream);
    } catch (IOException e) {
      throw new MediaDrmCallbackException(dataSpec, dataSpec.uri, dataSource.getResponseHeaders(),
          inputStream.bytesRead(), e);
    } finally {
      Util.closeQuietly(inputStream);
    }
  }

}
