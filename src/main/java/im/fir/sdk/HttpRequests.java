/*
 * Sends HTTP requests to a URL string and returns the response body as text: post serializes a
 * JsonWritable, postJson writes a ready JSON string, and get issues a plain GET. Each method opens
 * its own connection with a ten-second connect timeout and an SDK version header, reads the reply
 * line by line, and disconnects in a finally block. A status whose hundreds digit is 2 returns the
 * text, and any other status raises BadStatusException. An IOException is wrapped in
 * NetworkPostException, and both exceptions are rethrown through sneakyThrow.
 */
package im.fir.sdk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

final class HttpRequests {

  static String post(String api, JsonWritable body) throws NetworkPostException, BadStatusException {
    HttpURLConnection urlConnection = null;
    try {
      URL url = new URL(api);
      urlConnection = (HttpURLConnection) url.openConnection();
      urlConnection.setRequestProperty("HTTP_FIR_SDK_VERSION","1.3.7");
      urlConnection.setDoOutput(true);
      // A chunk length of 0 selects the default size, so the body streams out without its length
      // being known in advance.
      urlConnection.setChunkedStreamingMode(0);
      urlConnection.setConnectTimeout(1000 * 10);

      urlConnection.addRequestProperty("Content-Type", "application/json");
      urlConnection.connect();

      OutputStream out = null;
      try {
        out = urlConnection.getOutputStream();
        JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(out));
        body.writeTo(jsonWriter);
        jsonWriter.close();
      } finally {
        // Runs even if writeTo throws, so the request stream is released before the IOException is
        // wrapped below.
        IoUtils.closeQuietly(out);
      }


      int status =  urlConnection.getResponseCode();
      InputStream in = urlConnection.getInputStream();
      InputStreamReader inR = new InputStreamReader(in);
      BufferedReader buf = new BufferedReader(inR);
      String line;
      String res = "";
      // Each line keeps a trailing newline here and in postJson, while get joins lines with no
      // separator.
      while ((line=buf.readLine())!=null) {
        res+= line + "\n";
      }
      Log.i("FIR","Rep:"+res);
      // Integer division groups statuses by class: 204 gives 2 and is returned, 302 gives 3 and
      // throws.
      switch (status / 100) {
        case 2:
          return res;
        default:
          // sneakyThrow never returns; the throw only satisfies the compiler that this branch
          // ends.
          throw sneakyThrow(new BadStatusException(api, status));
      }
    } catch (IOException e) {
      // BadStatusException does not extend IOException, so it passes this catch unchanged instead
      // of being wrapped.
      throw sneakyThrow(new NetworkPostException(api, e));
    } finally {
      IoUtils.disconnect(urlConnection);
    }
  }

  static String get(String api) throws NetworkPostException, BadStatusException {
 
    String res = "";
     HttpURLConnection urlConnection = null; 
     InputStream in  = null;   
    try {
      URL url = new URL(api);
      urlConnection = (HttpURLConnection) url.openConnection();  
      urlConnection.setConnectTimeout(1000*10);  
      urlConnection.setRequestProperty("HTTP_FIR_SDK_VERSION","1.3.7");  
      urlConnection.setRequestMethod("GET");  
      in = urlConnection.getInputStream();
      InputStreamReader inR = new InputStreamReader(in);
      BufferedReader buf = new BufferedReader(inR);
      String line;
      while ((line=buf.readLine())!=null) {
        res+= line ;
      }
      // 关闭流   
        IoUtils.closeQuietly(in);   
        inR.close();   
        // 返回数据  
      int status =  urlConnection.getResponseCode();
      
      switch (status / 100) {
        case 2:
          return res;
        default:
          throw sneakyThrow(new BadStatusException(api, status));
      }
    } catch (IOException e) {
      throw sneakyThrow(new NetworkPostException(api, e));
    } finally {
      IoUtils.disconnect(urlConnection);
    }
  }
  
  
  /**
   * Sends json as UTF-8 bytes unchanged and, unlike post, logs nothing.
   */
  static  String postJson(String api,String json){
    HttpURLConnection urlConnection = null;
    try {
      URL url = new URL(api);
      urlConnection = (HttpURLConnection) url.openConnection();
      urlConnection.setDoOutput(true);
      urlConnection.setChunkedStreamingMode(0);
      urlConnection.setConnectTimeout(1000 * 10);
      urlConnection.addRequestProperty("Content-Type", "application/json");
      urlConnection.setRequestProperty("HTTP_FIR_SDK_VERSION","1.3.7");
      OutputStream out = null;
      urlConnection.connect();

      try {
        // An unsupported charset would raise an IOException and end up as NetworkPostException
        // like any network failure.
        byte[] entity=json.getBytes("UTF-8");
        out = urlConnection.getOutputStream();
        out.write(entity);
      } finally {
        IoUtils.closeQuietly(out);
      }
      
      
      int status = urlConnection.getResponseCode();
      InputStream in = urlConnection.getInputStream();
      InputStreamReader inR = new InputStreamReader(in);
      BufferedReader buf = new BufferedReader(inR);
      String line;
      String res = "";
      while ((line=buf.readLine())!=null) {
        res+= line + "\n";
      }
      switch (status / 100) {
        case 2:
          return res;
        default:
          throw sneakyThrow(new BadStatusException(api, status));
      }
    } catch (IOException e) {
      throw sneakyThrow(new NetworkPostException(api, e));
    } finally {
      IoUtils.disconnect(urlConnection);
    }
  };

  // Rethrows a checked exception without declaring it on the caller.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at run time, so the original checked exception is thrown as-is and
    // no RuntimeException is ever returned.
    throw (T) thrown;
  }
}
