/*
 * Plain holder that ties a named timer id to a mesh address and a start alarm id.
 */
package tw.com.ralmefen.bncblegateway.model;

public class BltcTimer {
    public int id;
    public String name;
    public int targetMeshAddr;
    public int alarmIdStart;
}
