/*
 * Empty class with no members, state or behaviour of its own.
 */
package tw.com.ralmefen.bncblegateway;

public class DataBindingInfo {
}
