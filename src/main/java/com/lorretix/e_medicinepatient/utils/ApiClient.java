/*
 * Makes one blocking HTTP request with no request body. connect opens the URL, sets the method,
 * timeouts and optional token, waits for the status and reads the whole reply as UTF-8 text;
 * callers then read getStatus and getResponseData and finish with disconnect. An IOException
 * anywhere in connect prints its stack trace and sets the status to 0.
 */
package com.lorretix.e_medicinepatient.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTP call for background threads. The token, when given, goes out as
 * "Authorization: Token ...". getStatus is the HTTP status, or 0 when no connection was made.
 */
public class ApiClient
{
    private final String url, method, token;
    /**
     * Used for both connecting and reading, in milliseconds as HttpURLConnection takes them.
     */
    private final int timeout;
    private HttpURLConnection connection;
    private int status;
    private String responseData;

    public ApiClient(String url, String method, String token, int timeout)
    {
        this.url = url;
        this.method = method;
        this.token = token;
        this.timeout = timeout;
    }

    public void connect()
    {
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (token != null)
                connection.setRequestProperty("Authorization", String.format("Token %s", token));
            int code = connection.getResponseCode();
            // Statuses of 400 and up carry their reply on the error stream, where getInputStream
            // would throw instead.
            InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            StringBuilder builder = new StringBuilder();
            if (stream != null)
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
                String line;
                // Lines are joined without their line breaks, so a multi-line reply comes back as
                // one line.
                while ((line = reader.readLine()) != null)
                    builder.append(line);
                reader.close();
            }
            responseData = builder.toString();
            status = code;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            status = 0;
        }
    }

    public int getStatus()
    {
        return status;
    }

    public String getResponseData()
    {
        return responseData;
    }

    public void disconnect()
    {
        if (connection != null)
            connection.disconnect();
    }
}
