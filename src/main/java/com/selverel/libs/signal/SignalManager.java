package com.selverel.libs.signal;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands named signals (e.g. an activity's "onActivityResult") on to the listeners registered with
 * it, in the order they registered.
 */
public class SignalManager {

	public interface SignalListener {
		/**
		 * @param signaler   the object that sent the signal
		 * @param signalName the name of the signal, e.g. "onActivityResult"
		 * @param params     the signal's arguments, in the order of the call that sent it
		 */
		void onSignal(Object signaler, Comparable<?> signalName, Object[] params);
	}

	// Copy-on-write so a listener may register while a signal is being handed out.
	private final CopyOnWriteArrayList<SignalListener> mListeners = new CopyOnWriteArrayList<SignalListener>();

	/**
	 * Registers the listener for every signal this manager sends. Registering twice has no
	 * further effect.
	 */
	public void registerAll(SignalListener listener) {
		mListeners.addIfAbsent(listener);
	}

	/**
	 * Sends a signal to every registered listener.
	 */
	public void signal(Object signaler, Comparable<?> signalName, Object... params) {
		for (SignalListener listener : mListeners) {
			listener.onSignal(signaler, signalName, params);
		}
	}

	/**
	 * Reads a signal parameter as an int: a Number gives its int value, anything else is parsed
	 * from its text.
	 */
	public static int toInt(Object value) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return Integer.parseInt(String.valueOf(value).trim());
	}
}
