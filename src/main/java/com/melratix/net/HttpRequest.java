/*
 * Performs one blocking HTTP call described by a map with "url", "method" and "params" entries.
 * For a POST with a non-empty "params" string, the body is that string or, with isEncrypt,
 * HttpContentManager's processed form of it. isEncrypt also adds an Authorization header and
 * passes a non-empty response through getResponseBody. The outcome goes to the listener on the
 * calling thread, and the streams and connection are released in finally.
 */
package com.melratix.net;

import android.text.TextUtils;

import com.melratix.utils.encrypt.HttpContentManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * 功能：请求封装
 */

public class HttpRequest {


    /**
     * Any exception, such as a null or malformed url or an I/O failure, is caught and reported
     * through onError with e.getMessage(), which may be null.
     */
    public static void request(HashMap<String, String> mParams, boolean isEncrypt, HttpHelper.OnRequestListener requestListener) {
        String postStr;
        // An empty array makes the POST path send Content-Length 0 when no body was built.
        byte[] paramBytes = new byte[0];
        InputStream inputStream = null;
        String url;
        HttpURLConnection mHttpURLConnection = null;
        OutputStream outputSteam = null;
        InputStreamReader inputStreamReader = null;
        HttpContentManager mHttpContentManager = new HttpContentManager();

        try {
            postStr = mParams.get("params");
            url = mParams.get("url");

            String method = mParams.get("method");
            // A body is built only when method is exactly "POST". Any method other than "GET",
            // including null, still takes the POST branch below, with an empty body.
            if (!TextUtils.isEmpty(postStr) && "POST".equals(method)) {
                if (isEncrypt) {
                    String result = mHttpContentManager.getHttPBody(postStr);
                    // getBytes uses the default charset, which is UTF-8 on Android. The body
                    // length is therefore measured in bytes, not characters.
                    paramBytes = result.getBytes();
                } else {
                    paramBytes = postStr.getBytes();
                }
            }

            URL connUrl = new URL(url);
            mHttpURLConnection = (HttpURLConnection) connUrl.openConnection();

            // mUA defaults to "", so no User-Agent header is set until setUA gives a non-empty
            // value.
            if (!TextUtils.isEmpty(mUA)) {
                mHttpURLConnection.setRequestProperty("User-Agent", mUA);
            }

            if (isEncrypt) {
                mHttpURLConnection.setRequestProperty("Authorization", mHttpContentManager.getAuthorization());
            }

            // The 30-second timeouts and the caching setting are applied only on the POST path.
            // GET keeps the connection's defaults.
            if ("GET".equals(method)) {
                mHttpURLConnection.setRequestMethod(method);// setRequestMethod(String)请求方式只能是大写的
            } else {
                //post
                mHttpURLConnection.setRequestMethod("POST");
                mHttpURLConnection.setUseCaches(false);
                mHttpURLConnection.setConnectTimeout(30 * 1000);// 30秒
                mHttpURLConnection.setReadTimeout(30 * 1000);//30秒
                mHttpURLConnection.setDoInput(true);//从服务器接收数据时设置为true
                mHttpURLConnection.setDoOutput(true);//要发送数据到服务器设置为true

                mHttpURLConnection.setRequestProperty("Content-Type", "application/json");//发送头
                // Content-Length counts bytes. For example, two Chinese characters encoded in
                // UTF-8 give a length of 6.
                mHttpURLConnection.setRequestProperty("Content-Length", String.valueOf(paramBytes.length));
                outputSteam = mHttpURLConnection.getOutputStream();
                outputSteam.write(paramBytes);
                outputSteam.flush();
            }

            if (mHttpURLConnection != null) {
                // Only status 200 is read as success. Codes such as 204 or 302 are reported
                // through onError with the code.
                if (mHttpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = mHttpURLConnection.getInputStream();

                    inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String tempLine;
                    StringBuilder resultBuffer = new StringBuilder();

                    // readLine strips line endings and each line gets "\n" back, so a non-empty
                    // result always ends with a newline.
                    while ((tempLine = bufferedReader.readLine()) != null) {
                        resultBuffer.append(tempLine).append("\n");
                    }
                    // Closing the reader also closes inputStream. The second close in finally has
                    // no further effect.
                    bufferedReader.close();
                    String result = resultBuffer.toString();

                    // Empty only when the body had no lines at all. That case is reported as a
                    // success with the text "no response!" and is not passed to getResponseBody.
                    if (TextUtils.isEmpty(result)) {
                        if (requestListener != null) {
                            requestListener.onSuccess("no response!");
                        }
                        return;
                    }

                    if (isEncrypt) {
                        result = mHttpContentManager.getResponseBody(result);
                    }
                    if (requestListener != null) {
                        requestListener.onSuccess(result);
                    }
                } else {
                    if (requestListener != null) {
                        // The second getResponseCode call returns the status already read, without
                        // another request.
                        requestListener.onError("request fail！errCode:" + mHttpURLConnection.getResponseCode());
                    }
                }
            }


        } catch (Exception e) {
            if (requestListener != null) {
                requestListener.onError(e.getMessage());
            }
        } finally {
            if (outputSteam != null) {
                try {
                    outputSteam.close();
                } catch (IOException ignored) {
                }
            }

            if(inputStream!=null){
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }

            if (mHttpURLConnection != null) {
                mHttpURLConnection.disconnect();
            }
        }
    }

    /**
     * Static and shared by every request, so a setUA call affects all requests made after it.
     */
    private static  String mUA = "";

    public static void setUA(String userAgent) {
        mUA = userAgent;
    }

}
