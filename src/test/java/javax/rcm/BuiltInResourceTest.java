/*
 * Checks the built-in resources against the VM: CPU time is found by name with a VM handle,
 * counted per tenant and kept after terminate. Running threads are counted by having each tenant
 * attach consume 1, and an attach is refused when nothing is granted. CPU throttling asks
 * constraints and tells notifications on a tenant's first attach, on detach and from the signal
 * daemon. The burn helper measures the current thread's own CPU time, so only CPU actually used,
 * not elapsed time, ends a burn.
 */
package javax.rcm;

import com.ibm.rcm.resource.CpuTimeResourceAttributes;
import com.ibm.rcm.resource.PlatformResourceAttributes;
import com.ibm.rcm.resource.RunningThreadsResourceAttributes;
import com.ibm.rcm.resource.config.PlatformConstraint;
import com.ibm.tenant.TenantContext;
import com.ibm.tenant.TenantContextEvent;
import com.ibm.tenant.TenantContextListener;
import com.ibm.tenant.TenantException;
import com.ibm.tenant.internal.TenantAccessFactory;
import org.junit.jupiter.api.Test;

import java.lang.management.ManagementFactory;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.*;

/** The built-in resources, with the VM's natives of stubs/native. */
class BuiltInResourceTest {
    /**
     * Looked up once for all tests; CPU time is in the factory only when the VM registered it.
     */
    private static final ResourceAttributes cpuTime = ResourceAttributesFactory.getInstanceByName(
            CpuTimeResourceAttributes.class.getName());
    private static final ResourceAttributes runningThreads = ResourceAttributesFactory.getInstanceByName(
            RunningThreadsResourceAttributes.class.getName());

    /** Runs until the current thread has used that much more CPU time. */
    private static void burn(long nanoseconds) {
        long end = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime() + nanoseconds;
        while (ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime() < end) {
            Math.sqrt(end);
        }
    }

    @Test
    void builtInResourcesAreFoundByName() {
        // A handle above zero shows the VM filled in the fields on registration.
        assertTrue(((PlatformResourceAttributes) cpuTime).getHandle() > 0);
        assertTrue(runningThreads instanceof RunningThreadsResourceAttributes);
        assertNull(ResourceAttributesFactory.getInstanceByName("unknown"));
    }

    @Test
    void aCpuTimeDomainCountsItsTenantsCpuTime() throws TenantException {
        ResourceDomain cpu = new ResourceDomain(cpuTime, "cpu usage");
        PlatformConstraint first = new PlatformConstraint();
        PlatformConstraint second = new PlatformConstraint();
        cpu.addConstraint(first);
        // Adding the second updates the VM's rate control rather than enabling it again; removing
        // the second, the one in force, switches the control off.
        cpu.addConstraint(second);
        cpu.removeConstraint(second);
        TenantContext tenant = new TenantContext();
        cpu.addConsumer(tenant);
        tenant.run(() -> burn(50000000L));
        long usage = cpu.getUsage();
        assertTrue(usage >= 50000000L, "usage " + usage);
        assertEquals(usage, cpu.getUsageRate());

        // Platform-managed CPU time is expected to refuse consume, relinquish and setReservation
        // outright.
        assertThrows(UnsupportedOperationException.class, () -> cpu.consume(1, false));
        assertThrows(UnsupportedOperationException.class, () -> cpu.relinquish(1));
        assertThrows(UnsupportedOperationException.class, () -> cpu.setReservation(1));

        long total = cpu.getTotalUsage();
        // Terminate moves this domain's usage from the live count into the per-resource total of
        // terminated domains, so the total read before and after is the same.
        cpu.terminate();
        assertEquals(usage, cpu.getUsage());
        assertEquals(total, cpu.getTotalUsage());
    }

    @Test
    void aTenantRunsAsManyThreadsAsItsRunningThreadsDomainGrants() throws Exception {
        ResourceDomain threads = new ResourceDomain(runningThreads, "one thread");
        // Allows one thread: the first attach proposes 1 and gets it, while a second proposes 2
        // and is cut back to 1, which permits nothing more, so its consume(1, false) grants 0 and
        // the attach throws.
        threads.addConstraint((domain, current, proposed) -> Math.min(proposed, 1));
        TenantContext tenant = new TenantContext();
        threads.addConsumer(tenant);
        CountDownLatch attached = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Thread first = new Thread(() -> {
            try {
                tenant.run(() -> {
                    attached.countDown();
                    assertDoesNotThrow(() -> release.await());
                });
            } catch (TenantException e) {
                throw new AssertionError(e);
            }
        });
        first.start();
        // Waits until the first thread is attached, so the usage is read while it runs.
        attached.await();
        assertEquals(1, threads.getUsage());
        assertThrows(TenantException.class, () -> tenant.run(() -> fail("attached")));
        release.countDown();
        first.join();
        assertEquals(0, threads.getUsage());

        // An attach that a later listener refuses gives its thread back.
        TenantContextListener refusing = new TenantContextListener() {
            public void tenantContextAboutToAttach(TenantContextEvent event, Thread thread) throws TenantException {
                throw new TenantException();
            }

            public void tenantContextAttached(TenantContextEvent event) {
            }

            public void tenantContextAttachAborted(TenantContextEvent event, Thread thread) {
            }

            public void tenantContextDetached(TenantContextEvent event) {
            }
        };
        TenantAccessFactory.getAccess().addListener(tenant, refusing);
        // The running-threads listener consumes 1 before the refusal and its aborted callback
        // relinquishes it, so the usage reads 0.
        assertThrows(TenantException.class, () -> tenant.run(() -> fail("attached")));
        assertEquals(0, threads.getUsage());
        TenantAccessFactory.getAccess().removeListener(tenant, refusing);

        // A terminated domain counts the tenant's threads no more.
        threads.terminate();
        // The tenant's consumer no longer returns the terminated domain from currentDomain, so
        // this attach is neither counted nor refused by the cap of 1.
        tenant.run(() -> {
        });
    }

    @Test
    void cpuThrottlingAsksTheConstraintsAndTellsTheNotifications() throws Exception {
        ResourceDomain cpu = new ResourceDomain(cpuTime, "throttled");
        TenantContext tenant = new TenantContext();
        cpu.addConsumer(tenant);
        AtomicBoolean askedWhileAttached = new AtomicBoolean();
        AtomicBoolean askedAfterDetach = new AtomicBoolean();
        // Records in which state the constraint is asked: while the tenant is current on the
        // thread, or after it has detached.
        cpu.addConstraint((domain, current, proposed) -> {
            (tenant == TenantContext.current() ? askedWhileAttached : askedAfterDetach).set(true);
            return proposed;
        });
        BlockingQueue<long[]> told = new LinkedBlockingQueue<long[]>();
        cpu.addNotification((domain, previous, current) -> told.add(new long[]{previous, current}));
        // CPU time for the throttling when the tenant's globals are created, on its first attach
        burn(20000000L);
        tenant.run(() -> burn(20000000L));
        assertTrue(askedWhileAttached.get());
        assertTrue(askedAfterDetach.get());
        // Notifications arrive asynchronously, so the test waits up to 5 seconds for the first
        // one.
        long[] usage = told.poll(5, TimeUnit.SECONDS);
        assertTrue(usage[0] < usage[1]);

        // A tenant that detaches while its thread throttles another is not throttled again.
        TenantContext nested = new TenantContext();
        cpu.addConsumer(nested);
        AtomicBoolean ranNested = new AtomicBoolean();
        cpu.addConstraint((domain, current, proposed) -> {
            // The guard runs the nested tenant only on the first ask; ranNested is set inside that
            // run, before the nested detach throttles and asks again.
            if (!ranNested.get()) {
                assertDoesNotThrow(() -> nested.run(() -> ranNested.set(true)));
            }
            return proposed;
        });
        tenant.run(() -> burn(10000000L));
        assertTrue(ranNested.get());
        cpu.terminate();
    }

    @Test
    void theSignalDaemonThrottlesAttachedThreadsBeforeTheyDetach() throws Exception {
        ResourceDomain cpu = new ResourceDomain(cpuTime, "signalled");
        TenantContext tenant = new TenantContext();
        cpu.addConsumer(tenant);
        // A first run creates the tenant's globals, and the throttling that comes with them,
        // before the constraint is added, so that ask is not recorded.
        tenant.run(() -> {
        });
        AtomicBoolean askedWhileAttached = new AtomicBoolean();
        cpu.addConstraint((domain, current, proposed) -> {
            // Once true, the flag stays true, so any ask while the tenant is current is kept.
            askedWhileAttached.compareAndSet(false, tenant == TenantContext.current());
            return proposed;
        });
        tenant.run(() -> {
            // Sleeping longer than the daemon's 1000 ms interval lets a signal fall while the
            // thread is still attached.
            assertDoesNotThrow(() -> Thread.sleep(1500));
            burn(10000000L);
        });
        assertTrue(askedWhileAttached.get());
        cpu.terminate();
    }

    @Test
    void theSignalDaemonSignalsEveryIntervalUntilTerminated() throws InterruptedException {
        CountDownLatch signals = new CountDownLatch(3);
        // An interval of 10 instead of the 1000 used for the domains lets three signals arrive
        // well inside the 5 second wait.
        AbstractCPUSignalGenerator daemon = new AbstractCPUSignalGenerator(10) {
            protected void signalCpuThrottling() {
                signals.countDown();
            }
        };
        daemon.createAndStartDaemon();
        assertTrue(signals.await(5, TimeUnit.SECONDS));
        assertTrue(daemon.terminateDaemon());
    }
}
