/*
 * Builds a main-looper Handler whose Callback is UPTsmAddon$1 over a stub addon and sends it
 * messages 0, 1, 1, 2 and 5. It then checks that 0 reaches access$3700 once, 1 reaches access$4200
 * twice, and only 2 and 5 fall through to handleMessage.
 */
package com.unionpay.tsmservice.mi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UPTsmAddonHandlerTest {

    @Test
    public void messagesZeroAndOneGoToTheAddonAndTheRestToTheHandler() {
        List<Integer> leftToHandler = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), new UPTsmAddon$1(new UPTsmAddon())) {
            @Override
            public void handleMessage(Message msg) {
                leftToHandler.add(msg.what);
            }
        };
        // The counters are static, so the test compares them with their values from before
        // sending.
        int zero = UPTsmAddon.access3700Calls;
        int one = UPTsmAddon.access4200Calls;
        for (int what : new int[]{0, 1, 1, 2, 5}) {
            handler.sendEmptyMessage(what);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(zero + 1, UPTsmAddon.access3700Calls);
        assertEquals(one + 2, UPTsmAddon.access4200Calls);
        assertEquals(Arrays.asList(2, 5), leftToHandler);
    }
}
