// Stand-in for the maker's web view library: parses a URL's query string.
package com.webview.webviewlib.lib;

import android.net.Uri;

public class UrlUtil {

    public static URLBean toUrlBean(String url) {
        URLBean bean = new URLBean();
        String query = Uri.parse(url).getEncodedQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                bean.getQuerys().add(new URLBean.Param(Uri.decode(key), Uri.decode(value)));
            }
        }
        return bean;
    }
}
