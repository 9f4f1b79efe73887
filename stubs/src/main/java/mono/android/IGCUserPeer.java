// Stand-in for the Xamarin.Android runtime (mono.android), which loads this library in the app.
// Only what the generated ICmdResponseListenerImplementor calls; no Mono runtime is here.
package mono.android;

public interface IGCUserPeer {
	void monodroidAddReference(java.lang.Object obj);

	void monodroidClearReferences();
}
