// Stand-in for the Xamarin.Android runtime (mono.android), which loads this library in the app.
// The real one creates the managed peer of a Java object; here there is no managed side.
package mono.android;

public class TypeManager {
	public static void Activate(String typeName, String sig, Object instance, Object[] parameterList) {
		if (!Runtime.registered.containsKey(typeName))
			throw new IllegalStateException("type not registered: " + typeName);
	}
}
