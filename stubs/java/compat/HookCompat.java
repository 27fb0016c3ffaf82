// Stands in for androidx.core ActivityRecreator's reflective hook fields (package-private there).
package compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class HookCompat {
	public static Class<?> sHostClass;
	public static Method sScheduleTransactionMethod, sPrimaryHook, sFallbackHook;
	public static Field sTokenField, sMainThreadField;
	public static android.os.Handler sHandler;
}
