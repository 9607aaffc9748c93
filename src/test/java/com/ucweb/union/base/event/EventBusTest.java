package com.ucweb.union.base.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    static final class Subscriber {
        final EventBus bus;
        final List<String> seen = new CopyOnWriteArrayList<>();
        final CountDownLatch async = new CountDownLatch(1);
        boolean mainOnMain;
        boolean asyncOnMain = true;

        Subscriber(final EventBus bus) {
            this.bus = bus;
        }

        public void onEvent(final String event) {
            seen.add("begin " + event);
            if (event.equals("outer")) {
                bus.post("inner");
            }
            seen.add("end " + event);
        }

        public void onEventMainThread(final Integer event) {
            mainOnMain = Looper.myLooper() == Looper.getMainLooper();
        }

        public void onEventAsync(final Long event) {
            asyncOnMain = Looper.myLooper() == Looper.getMainLooper();
            async.countDown();
        }
    }

    @Test
    public void deliversOnTheNamedThreads() throws Exception {
        final EventBus bus = EventBus.builder().build();
        final Subscriber subscriber = new Subscriber(bus);
        bus.register(subscriber);

        final Thread poster = new Thread(() -> {
            bus.post(1);
            bus.post(2L);
        });
        poster.start();
        poster.join();
        assertTrue(subscriber.async.await(10, TimeUnit.SECONDS));
        assertFalse(subscriber.asyncOnMain);

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(subscriber.mainOnMain);
    }

    @Test
    public void nestedPostComesAfterHandlerReturns() {
        final EventBus bus = EventBus.builder().build();
        final Subscriber subscriber = new Subscriber(bus);
        bus.register(subscriber);
        bus.post("outer");
        assertEquals(List.of("begin outer", "end outer", "begin inner", "end inner"), subscriber.seen);

        bus.unregister(subscriber);
        bus.post("late");
        assertEquals(4, subscriber.seen.size());
    }
}
