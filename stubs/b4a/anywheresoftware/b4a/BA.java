// Stand-in for the B4A runtime's BA (anywheresoftware.b4a), which no registry serves. Written from
// this project's callers: only the members that Campro uses.
package anywheresoftware.b4a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public class BA {
	@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
	public @interface Author { String value(); }
	@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
	public @interface Version { float value(); }
	@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
	public @interface ShortName { String value(); }
	@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
	public @interface ActivityObject { }

	public static final Locale cul = Locale.US;

	public final Context context;
	private final Object eventTarget;

	/** eventTarget holds the app's event subs: public methods named "_" + the event. */
	public BA(Context context, Object eventTarget) {
		this.context = context;
		this.eventTarget = eventTarget;
	}

	/** Calls the event sub; returns null where the app has none. */
	public Object raiseEvent(Object sender, String event, Object... params) {
		for (Method m : eventTarget.getClass().getMethods()) {
			if (m.getName().equals("_" + event)) {
				try {
					return m.invoke(eventTarget, params);
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return null;
	}

	/**
	 * Ignores throwErrorIfMissingSub, so a missing sub passes silently here, unlike B4A, which
	 * then reports an error.
	 */
	public void raiseEventFromDifferentThread(final Object sender, Object container, int taskId, final String event,
			boolean throwErrorIfMissingSub, final Object[] params) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				raiseEvent(sender, event, params);
			}
		});
	}

	public static void submitRunnable(Runnable runnable, Object container, int taskId) {
		new Thread(runnable).start();
	}
}
