/*
 * Declares a model class that has no fields or methods.
 */
package tw.com.ralmefen.bncblegateway.model;

public class BltcScheduleSetController {
}
