/*
 * An empty type that can be serialized and cloned and declares no fields.
 */
package tw.com.ralmefen.bncblegateway.model;

import java.io.Serializable;

public class BltcAlarmInfo implements Serializable, Cloneable {
}
