/*
 * A named app scene keyed by an integer id, sorted by ascending id and logged with its id in hex.
 */
package tw.com.ralmefen.bncblegateway.model;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class BltcAppScene implements Serializable, Comparable<BltcAppScene> {
    public String name;
    public int id;

    public BltcAppScene(String name, int id) {
        this.name = name;
        this.id = id;
    }

    @Override
    public String toString() {
        return "AppScene," + "name=" + name + ",id=0x" + Integer.toHexString(id);
    }

    public boolean isNightAppScene() {
        // True when id leaves remainder 1 modulo 8, as 1, 9 and 17 do; a negative id gives a
        // negative remainder and so false.
        return (id % 8 == 1);
    }

    @Override
    public int compareTo(@NonNull BltcAppScene o) {
        Integer a = id;
        return a.compareTo(o.id);
    }
}
