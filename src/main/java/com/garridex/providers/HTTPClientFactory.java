/*
 * Builds HTTP clients whose connect and read timeouts come from the caller. Connections are drawn
 * from a pool, so one client can serve concurrent requests.
 */
package com.garridex.providers;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HTTPClientFactory {

    private HTTPClientFactory() {
    }

    /**
     * A client that the tasks' threads may share: its connections come from a pool.
     * Both timeouts are in milliseconds.
     */
    public static DefaultHttpClient createHttpClient(int connectionTimeout, int socketTimeout) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
        HttpConnectionParams.setSoTimeout(params, socketTimeout);
        PoolingClientConnectionManager connections = new PoolingClientConnectionManager();
        // This raises the per-route cap to 20 connections; a request beyond that on the same host
        // route waits until a pooled connection is released.
        connections.setDefaultMaxPerRoute(20);
        return new DefaultHttpClient(connections, params);
    }
}
