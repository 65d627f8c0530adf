// Stand-in for the maker's web view library: a URL's query parameters in their order.
package com.webview.webviewlib.lib;

import java.util.ArrayList;
import java.util.List;

public class URLBean {
    private final List<Param> querys = new ArrayList<>();

    public List<Param> getQuerys() {
        return querys;
    }

    public static class Param {
        private final String key;
        private final String value;

        public Param(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }
}
