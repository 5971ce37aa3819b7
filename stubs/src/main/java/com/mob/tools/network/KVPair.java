/* Stand-in for the helper SDK's name-value pair (no registry serves that SDK). */
package com.mob.tools.network;

public class KVPair<T> {

    public final String name;
    public final T value;

    public KVPair(String name, T value) {
        this.name = name;
        this.value = value;
    }
}
