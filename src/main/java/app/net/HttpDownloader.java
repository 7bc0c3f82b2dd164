/*
 * HTTP helpers built on HttpURLConnection. A HEAD probe reports whether a URL answers 200 OK
 * without following redirects, and a GET streams the response body into a caller's OutputStream.
 * Both methods catch errors and return false instead of throwing, and both disconnect in finally.
 */
package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader {

    public static boolean isUrlReachable(String strUrl){
        HttpURLConnection connection = null;
        try {
            // setFollowRedirects is static, so it applies to every HttpURLConnection created
            // afterwards in the process. Here it makes a 301 or 302 answer yield false.
            HttpURLConnection.setFollowRedirects(false);
            final URL url = new URL(strUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(5000);
            return (connection.getResponseCode() == HttpURLConnection.HTTP_OK);
        } catch (Exception e){
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null) {
                try{
                    connection.disconnect();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Returns true once the body is fully copied. The status code is not read directly, but
     * getInputStream throws IOException for error statuses, which gives false.
     */
    public static boolean download(String urlString, OutputStream os){
        HttpURLConnection connection = null;
        InputStream is = null;

        try {
            URL url = new URL(urlString);


            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            // Both the connect and read timeouts are ten minutes: 10 * 60 * 1000 = 600000 ms.
            connection.setConnectTimeout(10*60*1000);
            connection.setReadTimeout(10*60*1000);
            connection.connect();

            is = connection.getInputStream();

            int byteSize;
            byte[] buffer = new byte[1024];
            while( (byteSize = is.read(buffer)) > 0 )
                os.write(buffer, 0, byteSize);

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // os is closed in every outcome, so the caller must not rely on writing to it after
            // this call.
            try{
                if (connection != null) connection.disconnect();
                os.close();
                if (is != null) is.close();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public static final int DEFAULT_VALUE = 0;
}
