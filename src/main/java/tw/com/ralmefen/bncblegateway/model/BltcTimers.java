/*
 * Declares a serializable model class with no members of its own.
 */
package tw.com.ralmefen.bncblegateway.model;

import java.io.Serializable;

public class BltcTimers implements Serializable {
}
