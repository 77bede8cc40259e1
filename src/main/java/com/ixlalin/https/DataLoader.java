/*
 * Sends a form-encoded POST over HTTPS and returns the raw response for the caller to read.
 * secureLoadData builds a TLS context and wraps it in a CustomSSLSocketFactory registered for
 * https on port 443. It then builds a second client over the first client's connection manager, so
 * the new registration applies to that client. Before encoding the form, it appends a gcm_id pair,
 * only when Utils.GCM_ID is non-empty, and a fixed app_name pair to the caller's list.
 */
package com.ixlalin.https;

import com.ixlalin.Utils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DataLoader {

    public HttpResponse secureLoadData(String url, List<NameValuePair> nameValuePair) throws ClientProtocolException, IOException, NoSuchAlgorithmException, KeyManagementException, URISyntaxException, KeyStoreException, UnrecoverableKeyException {
        final SSLContext ctx = SSLContext.getInstance("TLS");
        // Null key and trust managers make init use the platform defaults.
        ctx.init(null, null, new SecureRandom());

        HttpClient client = new DefaultHttpClient();
        SSLSocketFactory sslSocketFactory = new CustomSSLSocketFactory(ctx);
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        ClientConnectionManager clientConnectionManager = client.getConnectionManager();
        // The scheme is registered on the connection manager that the client built next shares, so
        // https requests from that client go through the custom factory.
        SchemeRegistry sr = clientConnectionManager.getSchemeRegistry();
        sr.register(new Scheme("https", sslSocketFactory, 443));
        DefaultHttpClient sslClient = new DefaultHttpClient(clientConnectionManager, client.getParams());

        // The caller's list is changed in place, so it must be mutable, and passing the same list
        // to a second call adds app_name to it again.
        if (!Utils.GCM_ID.equals("")) {
            nameValuePair.add(new BasicNameValuePair("gcm_id", Utils.GCM_ID));
        }
        nameValuePair.add(new BasicNameValuePair("app_name", "sfund"));

        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
        entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
        HttpPost httpPost = new HttpPost(new URI(url));
        httpPost.setHeader("Accept", "application/json");

        httpPost.setEntity(entity);
        // The response entity is returned unread; the caller reads it and releases it.
        return sslClient.execute(httpPost);

    }
}
