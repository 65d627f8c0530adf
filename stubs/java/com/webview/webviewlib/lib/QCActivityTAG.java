// Stand-in for the maker's web view library: the tag under which a web page opens an activity.
package com.webview.webviewlib.lib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface QCActivityTAG {
    String value();
}
