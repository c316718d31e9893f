/*
 * Stand-in for the native "audiomixer" library (its event threads): calls the Java methods the
 * native engine calls back (playerEventCallback, publisherEventCallback) from an engine thread
 * of its own, in the order they were raised.
 */
package audiomixer;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class NativeCallbacks {

	private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "audiomixer-events");
		t.setDaemon(true);
		return t;
	});

	private NativeCallbacks() {
	}

	// Calls target.method(a, b) on the engine thread
	static void post(final Object target, final String method, final int a, final int b) {
		EVENTS.execute(() -> call(target, method, a, b));
	}

	// Runs a piece of engine work on the engine thread, in order with the events
	static void run(Runnable work) {
		EVENTS.execute(work);
	}

	// Calls a private/protected method of the Java side, as JNI would
	static void call(Object target, String method, Object... args) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(method) && m.getParameterCount() == args.length) {
					try {
						m.setAccessible(true);
						m.invoke(target, args);
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(method, e);
					}
					return;
				}
			}
		}
		throw new IllegalStateException("no method " + method);
	}
}
