/*
 * A stored light scene with color, brightness, color temperature, mode and cycle time. Scenes sort
 * by sceneId, and two static helpers convert between a zero-based index and a one-based scene id.
 */
package tw.com.ralmefen.bncblegateway.model;

import android.support.annotation.NonNull;

import java.io.Serializable;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.eBEEApplication;

public class BltcScene implements Serializable, Comparable<BltcScene> {

    public static final int SCENE_FULL = 0xFFFFFF9D;
    public static final int NOT_USED = 0xFFFFFFFF;
    /**
     * Mode values 0, 1 and 2 select RGB, color temperature or brightness, and setting the 0x80 bit
     * gives the cycling form of each.
     */
    public static final byte MODE_RGB = 0x00;
    public static final byte MODE_CT = 0x01;
    public static final byte MODE_BR = 0x02;
    public static final byte MODE_RGB_CYCLE = (byte) 0x80;
    public static final byte MODE_CT_CYCLE = (byte) 0x81;
    public static final byte MODE_BR_CYCLE = (byte) 0x82;

    public int sceneId;
    public String name;
    public int color = 0xff808080;
    public int brightness = -1;
    public int colorTemperature = 50;
    /**
     * Read from the application resources whenever a scene is built, so the application context
     * must exist before any BltcScene is created.
     */
    public int cycleTime = eBEEApplication.getAppContext().getResources().getInteger(R.integer.RGB_CYCLE_DEFAULT_SECOND);
    public int ownerId = 0;
    public byte mode;
    public int id;

    @Override
    public String toString() {
        String str = "";
        str += "\n";
        str += "name= " + name + "\n";
        str += ",owner= " + ownerId + "\n";
        str += ",scene sceneId= " + Integer.toString(sceneId) + "\n";
        str += ",color=0x " + Integer.toHexString(color) + "\n";
        str += ",brightness= " + Integer.toString(brightness) + "\n";
        str += ",CT= " + Integer.toString(colorTemperature) + "\n";
        str += ",mode= " + Integer.toString(mode) + "\n";
        str += ",cycleTime= " + Integer.toString(cycleTime) + "\n";
        return str;
    }

    @Override
    public int compareTo(@NonNull BltcScene bltcScene) {
        // Sorting puts smaller scene ids first.
        return (this.sceneId - bltcScene.sceneId);
    }

    public static int indexToSceneId(int index) {
        // Scene ids are one-based: index 0 maps to id 1, and sceneIdToIndex reverses this, so id 1
        // goes back to index 0.
        int sceneId = index + 1;
        return sceneId;
    }

    public static int sceneIdToIndex(int sceneId) {
        int shift = sceneId - 1;
        return shift;
    }
}
