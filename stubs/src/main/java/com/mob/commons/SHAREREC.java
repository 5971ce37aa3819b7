/* Stand-in for the helper SDK's product descriptor of the recorder (no registry serves that SDK). */
package com.mob.commons;

public class SHAREREC {

    public String getProductTag() {
        return "SHAREREC";
    }
}
