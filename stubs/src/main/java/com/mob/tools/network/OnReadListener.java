/* Stand-in for the helper SDK's upload progress listener (no registry serves that SDK). */
package com.mob.tools.network;

import java.io.IOException;

public interface OnReadListener {

    /** Told the count of bytes sent so far; what it throws stops the sending. */
    void onRead(long count) throws IOException;
}
