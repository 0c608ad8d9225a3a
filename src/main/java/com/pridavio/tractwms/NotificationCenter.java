/*
 * A process-wide, lazily created registry holding one Observable per string key. Observers
 * register under a key, post notifies every observer of that key with the key as the argument, and
 * deleteObserver drops an observer from one key or from all keys.
 */
package com.pridavio.tractwms;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

class NotificationCenter {

	private HashMap<String, MyObservable> mObservables = new HashMap<String, MyObservable>();

	void addObserver(String key, Observer observer) {
		get(key).addObserver(observer);
	}

	void deleteObserver(String key, Observer observer) {
		get(key).deleteObserver(observer);
	}

	void deleteObserver(Observer observer) {
		for (MyObservable observable : mObservables.values())
			observable.deleteObserver(observer);
	}

	void post(String key) {
		get(key).post(key);
	}

	/**
	 * Creates the key's Observable on first use, so adding, removing or posting under an unknown
	 * key all create an empty entry.
	 */
	private MyObservable get(String key) {
		if (!mObservables.containsKey(key))
			mObservables.put(key, new MyObservable());
		return mObservables.get(key);
	}

	private static NotificationCenter mNotificationCenter = null;

	private NotificationCenter() {

	}

	static NotificationCenter get() {
		if (mNotificationCenter == null)
			mNotificationCenter = new NotificationCenter();
		return mNotificationCenter;
	}

	class MyObservable extends Observable {
		void post(String key) {
			// Observable.notifyObservers does nothing unless the changed flag is set, so
			// setChanged must come first; the notify call clears the flag again.
			this.setChanged();
			this.notifyObservers(key);
		}
	}

}
