/*
 * Marker interface with no methods, used as the type of LinkableTask's next-task link.
 */
package info.jalnerex.tumblean.task;

public interface Chainable<In, Out> {

}
