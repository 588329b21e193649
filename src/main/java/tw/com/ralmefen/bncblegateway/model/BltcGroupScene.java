package tw.com.ralmefen.bncblegateway.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A name plus a list of scene ids. The list starts empty.
 */
public class BltcGroupScene implements Serializable {
    public String name;
    public ArrayList<Integer> sceneIds = new ArrayList<>();
}
