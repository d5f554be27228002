package com.elreza.ducksound;

import android.os.AsyncTask;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * What a track's host resolves to: the host's name, its IP address and its canonical name.
 */
public class HostInfo {
    public final String name;
    public final String address;
    public final String details;

    public HostInfo(String name, String address, String details) {
        this.name = name;
        this.address = address;
        this.details = details;
    }

    /**
     * Looks a host up off the main thread, since a name server may be slow, and hands the result
     * to the listener on the main thread.
     */
    public static class Lookup extends AsyncTask<String, Void, HostInfo> {
        private final HostInfoListener listener;

        public Lookup(HostInfoListener listener) {
            this.listener = listener;
        }

        @Override
        protected HostInfo doInBackground(String... hosts) {
            try {
                InetAddress address = InetAddress.getByName(hosts[0]);
                return new HostInfo(hosts[0], address.getHostAddress(), address.getCanonicalHostName());
            } catch (UnknownHostException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(HostInfo host) {
            listener.onHostInfo(host);
        }
    }
}
