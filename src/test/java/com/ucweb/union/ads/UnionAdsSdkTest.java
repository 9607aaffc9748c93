package com.ucweb.union.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ucweb.union.base.app.AppBootstrap;
import com.ucweb.union.base.component.ContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnionAdsSdkTest {

    @Test
    public void startsOnceThenRefusesDuplicate() {
        ContextHolder.context = RuntimeEnvironment.getApplication();
        // The bootstrap stays ready for the whole JVM: another test may have started it already.
        if (!AppBootstrap.getInstance().isReady()) {
            UnionAdsSdk.start(RuntimeEnvironment.getApplication());
        }
        assertTrue(AppBootstrap.getInstance().isReady());
        try {
            UnionAdsSdk.start(RuntimeEnvironment.getApplication());
            fail("second start accepted");
        } catch (IllegalStateException e) {
            assertEquals("Duplicate start!", e.getMessage());
        }
    }
}
