/*
 * Deferred action with a confirm path, execute, and an abort path, cancel.
 */
package ucl.casa.totem.command;

public interface Command {

	public void execute();

	public void cancel();
}
