/*
 * Checks domains of caller-defined resources through the public ResourceDomain API. It covers name
 * uniqueness, rounding to the granularity, and limits from constraints, from the free total and
 * from other domains' reservations. It also covers relinquish rules, reservations kept after
 * termination and returned on collection, notifications, consumer types and the usage rate. Each
 * test builds fresh attributes with the resource helper, so totals are shared among domains of the
 * same attributes object, not of the same name.
 */
package javax.rcm;

import com.ibm.tenant.TenantContext;
import org.junit.jupiter.api.Test;

import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Domains of a caller's own resources. */
class ResourceDomainTest {
    /** A caller's own reservable resource; a negative total makes it unbounded. */
    private static ResourceAttributes resource(long total, long granularity, long period, boolean disposable) {
        return new ResourceAttributes() {
            public String getName() {
                return "test resource";
            }

            public boolean isReservable() {
                return true;
            }

            public boolean isUnbounded() {
                return total < 0;
            }

            public long getTotalQuantity() {
                return total;
            }

            public long getRateManagementPeriod() {
                return period;
            }

            public long getGranularity() {
                return granularity;
            }

            public boolean isDisposable() {
                return disposable;
            }
        };
    }

    @Test
    void namesAreUniqueAmongLiveDomainsAndTerminateKeepsTheUsage() {
        ResourceAttributes r = resource(100, 1, 0, true);
        ResourceDomain first = new ResourceDomain(r, "a");
        // The same attributes and name are refused while the first domain is live.
        assertThrows(IllegalArgumentException.class, () -> new ResourceDomain(r, "a"));
        first.consume(30, false);
        first.terminate();
        first.terminate();
        assertTrue(first.isTerminated());
        // Terminating twice is allowed; afterwards consume throws, and so does addConsumer, even
        // for a null consumer.
        assertThrows(IllegalStateException.class, () -> first.consume(1, false));
        assertThrows(IllegalStateException.class, () -> first.addConsumer(null));

        ResourceDomain second = new ResourceDomain(r, "a");
        second.consume(10, false);
        assertEquals(30, first.getUsage());
        // Total usage counts the terminated domain: 30 kept plus 10 live gives 40.
        assertEquals(40, second.getTotalUsage());
    }

    @Test
    void consumeRoundsAndIsLimitedByConstraintsAndTheFreeTotal() {
        ResourceAttributes r = resource(100, 4, 0, true);
        ResourceDomain a = new ResourceDomain(r, "a");
        ResourceDomain b = new ResourceDomain(r, "b");
        // Granularity 4 rounds 10 up to 12.
        assertEquals(12, a.consume(10, false));

        Constraint atMost40 = (domain, current, proposed) -> Math.min(proposed, 40);
        a.addConstraint(atMost40);
        // With a usage of 12, asking 40 proposes 52 and the constraint cuts it to 40, leaving 28
        // grantable: all or nothing gives 0, while a partial grant gives 28 and a usage of 40.
        assertEquals(0, a.consume(40, false));
        assertEquals(28, a.consume(40, true));
        a.removeConstraint(atMost40);

        b.setReservation(20);
        // b's reservation of 20 leaves a only 100 - 40 - 20 = 40 free, short of 48: that is 0
        // without a partial grant and 40 with it; b then uses its own 20, and 4 more finds nothing
        // left.
        assertEquals(0, a.consume(48, false));
        assertEquals(40, a.consume(48, true));
        assertEquals(20, b.consume(20, false));
        assertEquals(0, b.consume(4, true));

        ResourceDomain unbounded = new ResourceDomain(resource(-1, 1, 0, true), "u");
        assertEquals(1000, unbounded.consume(1000, false));
    }

    @Test
    void relinquishChecksItsArgumentAndGivesBackToTheFreeTotal() {
        ResourceAttributes r = resource(50, 5, 0, true);
        ResourceDomain a = new ResourceDomain(r, "a");
        ResourceDomain b = new ResourceDomain(r, "b");
        a.consume(50, false);
        // A negative quantity, or one that is not a multiple of the granularity 5, is a bad
        // argument; 55 is more than the usage of 50, a bad state.
        assertThrows(IllegalArgumentException.class, () -> a.relinquish(-5));
        assertThrows(IllegalArgumentException.class, () -> a.relinquish(3));
        assertThrows(IllegalStateException.class, () -> a.relinquish(55));
        assertEquals(20, a.relinquish(20));
        // The 20 given back is all that is free, so b gets 20 of 25.
        assertEquals(20, b.consume(25, true));

        ResourceDomain kept = new ResourceDomain(resource(50, 1, 0, false), "kept");
        kept.consume(5, false);
        // Not disposable, so relinquish throws even for the whole usage.
        assertThrows(IllegalStateException.class, () -> kept.relinquish(5));

        ResourceDomain unbounded = new ResourceDomain(resource(-1, 1, 0, true), "u");
        unbounded.consume(7, false);
        assertEquals(7, unbounded.relinquish(7));
        unbounded.setReservation(3);
        assertEquals(3, unbounded.getReservation());
    }

    @Test
    void reservationsAreTakenFromTheFreeTotalAndGivenBack() {
        ResourceAttributes r = resource(100, 1, 0, true);
        ResourceDomain a = new ResourceDomain(r, "a");
        ResourceDomain b = new ResourceDomain(r, "b");
        ResourceDomain c = new ResourceDomain(r, "c");
        a.setReservation(50);
        b.setReservation(30);
        // Any domain of the resource reports the 50 + 30 reserved, and 21 more would pass the 20
        // left of 100.
        assertEquals(80, c.getTotalReservation());
        assertThrows(ResourceException.class, () -> c.setReservation(21));

        // Lowered below the usage, the reservation gives back only what is not used.
        a.consume(30, false);
        a.setReservation(10);
        // a now holds its usage of 30 rather than the reservation of 10, so c finds 100 - 30 - 30
        // = 40 free.
        assertEquals(40, c.consume(60, true));

        b.terminate();
        // A terminated domain's reservation can be lowered from 30 to 20 but not raised to 40, and
        // it still counts: the total is 10 + 20 = 30, and c, at 40, finds 100 - 30 - 20 - 40 = 10
        // free.
        assertThrows(IllegalStateException.class, () -> b.setReservation(40));
        b.setReservation(20);
        assertEquals(30, c.getTotalReservation());
        assertEquals(10, c.consume(20, true));
    }

    @Test
    void aCollectedDomainGivesItsReservationBackToItsOwnResource() throws InterruptedException {
        ResourceAttributes r = resource(100, 1, 0, true);
        ResourceDomain a = new ResourceDomain(r, "a");
        ResourceDomain other = new ResourceDomain(resource(10, 1, 0, true), "other");
        WeakReference<ResourceDomain> gone = terminatedWithReservation(r, 60);
        // The domain is referenced only inside the helper, so garbage collection can clear the
        // weak reference; up to 100 collections are tried, then the test waits a further 100 ms
        // before checking.
        for (int i = 0; i < 100 && null != gone.get(); i++) {
            System.gc();
            Thread.sleep(10);
        }
        Thread.sleep(100);
        // The other resource still has only its own 10, while the collected domain's 60 is back
        // with r, so a gets the whole 100 and no reservation remains.
        assertEquals(10, other.consume(20, true));
        assertEquals(100, a.consume(100, false));
        assertEquals(0, a.getTotalReservation());
    }

    private static WeakReference<ResourceDomain> terminatedWithReservation(ResourceAttributes r, long reservation) {
        ResourceDomain domain = new ResourceDomain(r, "gone");
        domain.setReservation(reservation);
        domain.terminate();
        return new WeakReference<ResourceDomain>(domain);
    }

    @Test
    void notificationsAreToldOfEveryChange() throws InterruptedException {
        ResourceDomain a = new ResourceDomain(resource(100, 1, 0, true), "a");
        BlockingQueue<String> told = new LinkedBlockingQueue<String>();
        Notification notification = (domain, previous, current) -> told.add(domain.getName() + previous + "->" + current);
        a.addNotification(notification);
        a.consume(5, false);
        assertEquals("a0->5", told.poll(5, TimeUnit.SECONDS));
        a.relinquish(5);
        assertEquals("a5->0", told.poll(5, TimeUnit.SECONDS));
        a.removeNotification(notification);
        a.consume(1, false);
        assertNull(told.poll(200, TimeUnit.MILLISECONDS));
        assertThrows(NullPointerException.class, () -> a.addNotification(null));
    }

    @Test
    void consumersAreThreadsNotYetStartedOfOneType() {
        ResourceDomain a = new ResourceDomain(resource(100, 1, 0, true), "a");
        // A started thread, here the current one, is refused; once a thread is a consumer, a
        // tenant and null are both refused with IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> a.addConsumer(Thread.currentThread()));
        Thread thread = new Thread(() -> {
        });
        a.addConsumer(thread);
        assertThrows(IllegalArgumentException.class, () -> a.addConsumer(new TenantContext()));
        assertThrows(IllegalArgumentException.class, () -> a.addConsumer(null));

        a.consume(1, false);
        // A consumer cannot be removed while the domain has usage; after relinquishing, it can.
        assertThrows(IllegalStateException.class, () -> a.removeConsumer(thread));
        a.relinquish(1);
        a.removeConsumer(thread);
    }

    @Test
    void usageRateNeedsARateManagementPeriod() {
        ResourceAttributes rated = resource(100, 1, 60000000000L, true);
        ResourceDomain a = new ResourceDomain(rated, "a");
        ResourceDomain b = new ResourceDomain(rated, "b");
        a.consume(30, false);
        a.relinquish(10);
        b.consume(20, false);
        assertEquals(20, a.getUsage());
        // The rate counts what was consumed within the 60 second period, so relinquishing 10
        // lowers the usage to 20 but leaves the rate at 30, and the total rate adds b's 20 to make
        // 50.
        assertEquals(30, a.getUsageRate());
        assertEquals(50, a.getTotalUsageRate());

        ResourceDomain unrated = new ResourceDomain(resource(100, 1, 0, true), "unrated");
        // A period of 0 keeps no rate, so asking for one throws.
        assertThrows(IllegalStateException.class, unrated::getUsageRate);
    }
}
