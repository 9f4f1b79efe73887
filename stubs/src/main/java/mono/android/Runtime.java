// Stand-in for the Xamarin.Android runtime (mono.android), which loads this library in the app.
// It keeps what is registered; the real one binds the native methods to managed code.
package mono.android;

import java.util.HashMap;
import java.util.Map;

public class Runtime {
	static final Map<String, Class<?>> registered = new HashMap<>();

	public static void register(String managedType, Class<?> javaClass, String methods) {
		// methods is ignored here.
		registered.put(managedType, javaClass);
	}
}
