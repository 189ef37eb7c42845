/*
 * Exercises resource domains in three ways: a caller's own pool of connections under a cap, with a
 * reservation and a printing notification; the running threads of a tenant; and that tenant's CPU
 * time under a platform constraint. Each domain is built from its ResourceAttributes and given
 * constraints, notifications or consumers. It is then driven by consume and relinquish, or by
 * running work in the tenant. The tenant is shared by the two built-in domains, and notifications
 * are told asynchronously, hence the sleep before exiting.
 */
import com.ibm.rcm.resource.CpuTimeResourceAttributes;
import com.ibm.rcm.resource.RunningThreadsResourceAttributes;
import com.ibm.rcm.resource.config.PlatformConstraint;
import com.ibm.tenant.TenantContext;

import javax.rcm.Constraint;
import javax.rcm.Notification;
import javax.rcm.ResourceAttributes;
import javax.rcm.ResourceAttributesFactory;
import javax.rcm.ResourceDomain;

/**
 * Uses the library as a program does: its own resource, running threads and CPU time per tenant.
 * Run after a build: java -agentpath:target/librcmhost.so -cp target/classes example/Example.java
 */
public class Example {
    /** A pool of 100 connections, handed out and given back one at a time. */
    static class Connections implements ResourceAttributes {
        public String getName() { return "connections"; }
        public boolean isReservable() { return true; }
        public boolean isUnbounded() { return false; }
        public long getTotalQuantity() { return 100; }
        public long getRateManagementPeriod() { return 1000000000L; }
        public long getGranularity() { return 1; }
        public boolean isDisposable() { return true; }
    }

    public static void main(String[] args) throws Exception {
        ResourceDomain web = new ResourceDomain(new Connections(), "web");
        // Caps the usage at 30: the first consume goes from 0 to 25 and is granted whole, while
        // the second proposes 50, is cut to 30 and, with partial grants allowed, yields 5.
        Constraint atMost30 = (domain, current, proposed) -> Math.min(proposed, 30);
        Notification log = (domain, previous, current) ->
                System.out.println(domain.getName() + ": usage " + previous + " -> " + current);
        web.addConstraint(atMost30);
        web.addNotification(log);
        web.setReservation(10);
        System.out.println("granted " + web.consume(25, true) + ", then " + web.consume(25, true)
                + " of 25 under a limit of 30");
        // Leaves a usage of 10 of the 30 granted.
        web.relinquish(20);
        System.out.println("usage " + web.getUsage() + ", usage rate " + web.getUsageRate()
                + ", reservation " + web.getReservation());

        TenantContext tenant = new TenantContext();
        ResourceDomain threads = new ResourceDomain(ResourceAttributesFactory.getInstanceByName(
                RunningThreadsResourceAttributes.class.getName()), "tenant threads");
        threads.addConsumer(tenant);
        // Inside run, the tenant's one attached thread has consumed 1 from the domain, so 1 is
        // expected.
        tenant.run(() -> System.out.println("running threads of the tenant: " + threads.getUsage()));

        ResourceDomain cpu = new ResourceDomain(ResourceAttributesFactory.getInstanceByName(
                CpuTimeResourceAttributes.class.getName()), "tenant cpu");
        // PlatformConstraint passes the proposed usage through, and the VM itself limits the CPU
        // time.
        cpu.addConstraint(new PlatformConstraint());
        cpu.addConsumer(tenant);
        tenant.run(() -> {
            long end = System.nanoTime() + 100000000L;
            while (System.nanoTime() < end) {
                Math.sqrt(end);
            }
        });
        System.out.println("CPU time of the tenant: " + cpu.getUsage() + " ns");
        cpu.terminate();
        System.out.println("total CPU time, terminated domain included: " + cpu.getTotalUsage() + " ns");
        Thread.sleep(100); // the notifications are told asynchronously
        System.exit(0);
    }
}
