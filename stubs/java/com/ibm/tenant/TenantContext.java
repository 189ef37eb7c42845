package com.ibm.tenant;

import com.ibm.oti.vm.VM;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the VM's tenant framework, which is not available here. A thread runs code as a
 * tenant through run, which tells the tenant's listeners; the public fields and the static
 * methods below the constructor are shared with com.ibm.tenant.internal.TenantAccess only.
 */
public class TenantContext {
    /** Marks an attached thread with no pending signal. */
    private static final Runnable NO_SIGNAL = new Runnable() {
        public void run() {
        }
    };
    private static final ThreadLocal<TenantContext> current = new ThreadLocal<TenantContext>();
    /** The attached threads, each with its pending signal. */
    private static final Map<Thread, Runnable> attachedThreads = new ConcurrentHashMap<Thread, Runnable>();
    public static final List<TenantGlobalListener> globalListeners = new CopyOnWriteArrayList<TenantGlobalListener>();
    public final List<TenantContextListener> listeners = new CopyOnWriteArrayList<TenantContextListener>();
    private boolean globalCreated;
    /** CPU time of this tenant's threads while they were attached; read by the VM's natives. */
    private long cpuTime;

    public TenantContext() {
    }

    /**
     * @return the tenant the current thread is attached to, or null
     */
    public static TenantContext current() {
        return current.get();
    }

    public void run(Runnable task) throws TenantException {
        final TenantContextEvent event = new TenantContextEvent(this);
        synchronized (this) {
            if (!globalCreated) {
                globalCreated = true;
                for (TenantGlobalListener listener : globalListeners) {
                    listener.tenantGlobalCreated(event);
                }
            }
        }
        Thread thread = Thread.currentThread();
        List<TenantContextListener> accepted = new ArrayList<TenantContextListener>();
        for (TenantContextListener listener : listeners) {
            try {
                listener.tenantContextAboutToAttach(event, thread);
            } catch (TenantException e) {
                for (TenantContextListener acceptedListener : accepted) {
                    acceptedListener.tenantContextAttachAborted(event, thread);
                }
                throw e;
            }
            accepted.add(listener);
        }
        try {
            primitiveRun(new Runnable() {
                public void run() {
                    for (TenantContextListener listener : listeners) {
                        listener.tenantContextAttached(event);
                    }
                    task.run();
                }
            });
        } finally {
            for (TenantContextListener listener : listeners) {
                listener.tenantContextDetached(event);
            }
        }
    }

    /**
     * Runs the task attached to this tenant without telling any listener; a signal that arrives
     * meanwhile is run before the thread detaches.
     */
    public void primitiveRun(Runnable task) {
        Thread thread = Thread.currentThread();
        long start = VM.updateThreadCPUTime();
        current.set(this);
        attachedThreads.put(thread, NO_SIGNAL);
        try {
            task.run();
        } finally {
            attachedThreads.remove(thread).run();
            current.remove();
            synchronized (this) {
                cpuTime += VM.updateThreadCPUTime() - start;
            }
        }
    }

    /**
     * Every thread attached now runs the signal before it detaches.
     */
    public static void signalAttachedThreads(Runnable signal) {
        for (Thread thread : attachedThreads.keySet()) {
            attachedThreads.replace(thread, signal);
        }
    }
}
