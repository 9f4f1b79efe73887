/*
 * Forwards each received BLE byte array from the Java listener interface to a managed peer,
 * through a native method that the static block registers with the Mono runtime; the constructor
 * activates that peer only for exact instances, not subclasses.
 */
package mono.com.jalbetix.ota.ble;

public class ICmdResponseListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.jalbetix.ota.ble.ICmdResponseListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onBleDataReceived:([B)V:GetOnBleDataReceived_arrayBHandler:Com.Jalbetix.Ota.Ble.ICmdResponseListenerInvoker, XEFAH.Binding.Android.AWOTAer\n" +
			"";
		mono.android.Runtime.register ("Com.Jalbetix.Ota.Ble.ICmdResponseListenerImplementor, XEFAH.Binding.Android.AWOTAer", ICmdResponseListenerImplementor.class, __md_methods);
	}


	public ICmdResponseListenerImplementor ()
	{
		super ();
		if (getClass () == ICmdResponseListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Jalbetix.Ota.Ble.ICmdResponseListenerImplementor, XEFAH.Binding.Android.AWOTAer", "", this, new java.lang.Object[] {  });
	}


	public void onBleDataReceived (byte[] p0)
	{
		n_onBleDataReceived (p0);
	}

	private native void n_onBleDataReceived (byte[] p0);

	/**
	 * Holds objects passed to monodroidAddReference so they stay strongly reachable until
	 * monodroidClearReferences empties the list; it is created lazily on the first add.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
