/*
 * Declares an empty class with no fields or methods.
 */
package tw.com.ralmefen.bncblegateway.model;

public class TimerController {
}
