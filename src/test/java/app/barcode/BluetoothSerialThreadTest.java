package app.barcode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltanix.dgradio.Host;
import com.meltanix.dgradio.RadioHead;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The serial link: a connect that failed is tried again on a new socket. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSerialThreadTest {
    @Test
    public void connectAfterAFailedConnectUsesANewSocket() throws Exception {
        Host.prepare();
        BluetoothSerialThread link = new BluetoothSerialThread() {
            @Override
            public void showStatus(String status) {
            }
        };
        assertTrue(link.prepare(Host.app(), "00:11:22:33:44:99", "Head"));
        RadioHead.secureSocket("00:11:22:33:44:99").close(); // out of range: the connect fails
        assertFalse(link.connect(true));
        ShadowBluetoothDevice.reset(); // back in range
        assertTrue(link.connect(true));
        link.disconnect();
    }
}
