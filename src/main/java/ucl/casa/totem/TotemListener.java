package ucl.casa.totem;

/**
 *
 * This is the listener used by classes that need to be notified when 
 * the totem is changed.
 *
 */
public interface TotemListener {
	/**
	 * Receives the totem that has changed.
	 */
	public void totemUpdated(Totem totem);
}
