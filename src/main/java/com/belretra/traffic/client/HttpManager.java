/*
 * Sends HTTP GET and POST requests on background threads through one shared, pooled Apache
 * HttpClient and passes the outcome to the HttpRequest callbacks. send() drops a request whose URL
 * is already in flight, fails at once when there is no network, numbers the request, records its
 * URL and starts a thread that runs execute(). execute() builds the request, treats any status
 * other than 200 as a failure and hands a 200 response to handleResponse(), which decodes the body
 * with the charset from Content-Type and calls onSuccess. For a request started by send(), its URL
 * leaves pendingUrls on every path out, either in execute() or in the sending thread.
 */
package com.belretra.traffic.client;

import com.belretra.traffic.request.HttpRequest;
import com.belretra.traffic.util.Logger;
import com.belretra.traffic.util.NetworkUtils;
import com.belretra.traffic.util.ReLoginDialog;
import com.belretra.traffic.util.StringUtils;
import com.belretra.traffic.shareflow.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpManager {
  private static final String TAG = HttpManager.class.getSimpleName();

  // 统计请求总数
  public static int requestSeq = 0;
  // Socket等待超时
  private static int soTimeout = 5000;
  // Connect超时
  private static int connectTimeout = 5000;
  // 正在请求的URL
  private static List<String> pendingUrls = Collections.synchronizedList(new ArrayList<String>());
  // 保持链接，连接重用
  private static class SharedClient {
    // Create and initialize HTTP parameters
    private static HttpParams params = new BasicHttpParams();
    /**
     * The nested holder class is set up the first time getClient() is called, so the pool and the
     * client are built then, once per process.
     */
    private static ClientConnectionManager connectionManager;
    public static HttpClient client;
    static {

      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
      HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
      HttpProtocolParams.setUseExpectContinue(params, true);
      HttpProtocolParams
          .setUserAgent(
              params,
              "Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");

      // At most 20 pooled connections in all, which limits each host to fewer than the 400 allowed
      // per route; a request waits up to 1000 ms for a free connection.
      ConnManagerParams.setMaxTotalConnections(params, 20); // 增大连接数
      ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(400)); // 增大每台主机的连接数
      ConnManagerParams.setTimeout(params, 1000);
      // Both are 5000 ms, so connecting or waiting for socket data gives up after five seconds,
      // and execute() turns that exception into onError.
      HttpConnectionParams.setConnectionTimeout(params, HttpManager.connectTimeout);
      HttpConnectionParams.setSoTimeout(params, HttpManager.soTimeout);

      SchemeRegistry schemeRegistry = new SchemeRegistry();
      schemeRegistry.register(new Scheme("http", PlainSocketFactory
          .getSocketFactory(), 80));
      schemeRegistry.register(new Scheme("https", SSLSocketFactory
          .getSocketFactory(), 443));
      // The thread-safe manager lets the worker threads share this one client.
      connectionManager = new ThreadSafeClientConnManager(params,
          schemeRegistry);
      client = new DefaultHttpClient(connectionManager, params);

    }
  }

  public static HttpClient getClient() {
    return SharedClient.client;
  }

  public static void send(final HttpRequest request) {

    // Duplicates are matched on the URL alone, so two requests to one URL with different
    // parameters count as the same request.
    if (pendingUrls.contains(request.getUrl())) {
      Logger.debug(TAG, request.getUrl() + ":正在发送中，不要重复发送");
      return;
    }

    // With no network the failure callback runs on the caller's thread, and the request gets no
    // number and no entry.
    if (!NetworkUtils.isNetworkAvailable(ReLoginDialog.context)) {
      request.onFailure(StringUtils.getString(R.string.tip_network_unavailable));
      return;
    }
    // The number appears in brackets in the log lines for this request.
    request.setSeq(requestSeq++);

    // Recorded before the thread starts, so a second send() of this URL made while this one runs
    // is dropped.
    pendingUrls.add(request.getUrl());

    // One new thread for each request, and the callbacks run on that thread.
    Thread consumer = new Thread(new Runnable() {
      @Override
      public void run() {
        execute(request);
        // execute() removes the URL before each callback; this covers the paths without one (no
        // URL, no Content-Type). If a callback sent the same URL again, this takes out that
        // resend's entry instead, so a duplicate of the resend is no longer caught.
        pendingUrls.remove(request.getUrl());
      }
    }, "HttpManager");
    consumer.start();
  }

  /* 处理网络请求的返回，读取内容后交给请求处理 */
  private static void handleResponse(HttpResponse response, HttpRequest request)
          throws Throwable {

    String encoding = "utf-8";
    final String defaultType="application/json";
    String contentType = defaultType;

    Header ct = response.getFirstHeader("Content-Type");
    if (ct != null) {
      contentType = ct.getValue();
      if (contentType != null) {
        // Example: for "text/html; charset=GBK" the last "=" comes just before GBK, so encoding
        // becomes "GBK"; a header without charset keeps utf-8.
        if (contentType.toLowerCase(ReLoginDialog.getLocale()).contains("charset")) {
          int pos = contentType.lastIndexOf("=");
          encoding = contentType.substring(pos + 1).trim();
        }
      }
    }
    InputStream inStream = null;
    inStream = response.getEntity().getContent();
    Logger.debug(TAG, "ContentType=" + contentType);

    // This is null only when the header exists with a null value, since a missing header keeps the
    // JSON default.
    if (contentType != null) {
      BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, encoding));

      StringBuffer sb = new StringBuffer();
      String line = null;
      // Every line gets a newline in front, and replaceFirst below removes the first one. Example:
      // the body "a\nb\n" reads as lines a and b, builds "\na\nb" and ends as "a\nb", so the final
      // newline is lost.
      while ((line = reader.readLine()) != null) {
        sb.append("\n" + line);
      }

      if(response.getEntity() != null ){
        // Finishing the entity lets its connection go back to the pool.
        response.getEntity().consumeContent();
      }

      String content = sb.toString().replaceFirst("\n", "");
      Logger.debug(TAG,"["+request.getSeq()+"]Resp:"+ content);
      // The URL leaves pendingUrls before the callback, so a request that the callback sends
      // again at once (a login retry) is not dropped as a duplicate.
      pendingUrls.remove(request.getUrl());
      request.onSuccess(content);

      inStream.close();
    }else{
      Logger.error(TAG,"平台未返回contentType，无法解析");
    }
  }

  public static void execute(final HttpRequest request) {
    String url = request.getUrl();
    if (url == null) {
      Logger.error(TAG, "Load url为空.");
      return;
    }

    HttpClient cli = HttpManager.getClient();
    String method = request.getMethod();

    Logger.debug(TAG, "["+request.getSeq()+"]Load "+method+" url:"+ url);

    HttpUriRequest req = null;

    // Only POST sends parameters; any other method becomes a GET, and getParams() is not read.
    if ("POST".equalsIgnoreCase(method)) {
      req = new HttpPost(url);

      // 判断是否有Body.
      if (request.getParams() != null) {
        UrlEncodedFormEntity entity = null;
        try {
          // The parameters are sent as a form-encoded body.
          entity = new UrlEncodedFormEntity(request.getParams());
          Logger.error("===Http ConentType===",String.valueOf(entity.getContentType())+"");
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        ((HttpPost) req).setEntity(entity);
      }
    } else {
      // 非POST则使用Get方法
      req = new HttpGet(url);
    }

    try {
      // 执行调用
      HttpResponse response = cli.execute(req);
      Logger.error("===response.getStatusLine().getStatusCode()===",String.valueOf(response.getStatusLine().getStatusCode())+"");

      // Any status other than 200 counts as a failure, and abort() drops the connection without
      // reading the body.
      if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
        req.abort();
        pendingUrls.remove(request.getUrl());
        if (response != null) {
          request.onFailure(response.getStatusLine().getReasonPhrase());
        } else {
          request.onFailure("Invalid response.");
        }
      } else {
        // handleResponse declares Throwable, so besides the Exception branch a second catch is
        // needed for errors and other throwables.
        handleResponse(response, request);
      }
    } catch (Exception e) {
      // An exception thrown by onSuccess inside handleResponse also lands here, so onError can
      // follow onSuccess for the same request.
      if (e.getMessage() == null) {
        e.printStackTrace();
      }

      Logger.error(TAG, "["+request.getSeq()+"]Resp:" + e.getMessage());
      req.abort();
      pendingUrls.remove(request.getUrl());
      request.onError();
    } catch (Throwable throwable) {
      // The throwable is thrown again unchanged; the throw keyword here only means the method
      // needs no return value.
      throw sneakyRethrow(throwable);
    }
  }

  /**
   * The unchecked cast to T lets a checked throwable leave a method that declares none, and at run
   * time it is thrown as it is.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable t) throws T {
    throw (T) t;
  }
}
