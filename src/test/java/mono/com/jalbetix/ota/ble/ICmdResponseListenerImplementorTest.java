package mono.com.jalbetix.ota.ble;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalbetix.ota.ble.ICmdResponseListener;

import org.junit.Test;

/** The managed listener registers with the runtime and hands data to its native half. */
public class ICmdResponseListenerImplementorTest {
    @Test
    public void registersAndForwardsToNativeHalf() {
        // Activating the managed peer fails unless the class registered its managed type first.
        ICmdResponseListener listener = new ICmdResponseListenerImplementor();
        try {
            listener.onBleDataReceived(new byte[]{0x50, 0x49});
            // fail throws an AssertionError, which the catch below does not take, so a call that
            // returns is reported.
            fail("no native half here, so the call must reach it and fail");
        } catch (UnsatisfiedLinkError e) {
            // The message names the native method, which shows the call was passed on to it.
            assertTrue(e.getMessage(), e.getMessage().contains("n_onBleDataReceived"));
        }
    }
}
