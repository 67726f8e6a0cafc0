// Stand-in for the NanoHTTPD library's API: only the members this project calls.
package org.nanohttpd.protocols.http;

import java.util.List;
import java.util.Map;

/** One HTTP request as a server sees it. */
public interface IHTTPSession {

    Map<String, List<String>> getParameters();

    String getQueryParameterString();

    String getUri();
}
