// Stand-in for the Facebook SDK 4.x's HttpMethod (not served by any registry as a plain library): the method
// of a GraphRequest.
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
