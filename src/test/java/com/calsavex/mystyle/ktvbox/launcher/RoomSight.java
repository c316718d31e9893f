package com.calsavex.mystyle.ktvbox.launcher;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** What the room's screen shows, for the job tests of the main screen. */
public final class RoomSight {

	private RoomSight() {
	}

	public static Object field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The texts on the danmaku line (the danmaku view's items). */
	public static List<String> danmakus(MainActivity main) {
		List<String> texts = new ArrayList<>();
		for (Object item : (List<?>) field(main.findViewById(com.calsavex.mystyle.ktvbox.R.id.sv_danmaku), "items")) {
			texts.add(String.valueOf(((master.flame.danmaku.danmaku.model.BaseDanmaku) item).text));
		}
		return texts;
	}

	/** The first view over the screen (a child of the decor view, or inside one) matching. */
	public static View over(MainActivity main, Predicate<View> what) {
		return find((ViewGroup) main.getWindow().getDecorView(), what);
	}

	private static View find(ViewGroup group, Predicate<View> what) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (what.test(v)) {
				return v;
			}
			View inner = v instanceof ViewGroup ? find((ViewGroup) v, what) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}
}
