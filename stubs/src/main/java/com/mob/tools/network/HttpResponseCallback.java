/* Stand-in for the helper SDK's response callback (no registry serves that SDK). */
package com.mob.tools.network;

public interface HttpResponseCallback {

    void onResponse(HttpConnection conn) throws Throwable;
}
