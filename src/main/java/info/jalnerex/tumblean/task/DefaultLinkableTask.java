/*
 * Adds no members, so subclasses keep LinkableTask's default executor and behaviour.
 */
package info.jalnerex.tumblean.task;

public abstract class DefaultLinkableTask<Input, Progress, Output> extends
		LinkableTask<Input, Progress, Output> {

	
}
