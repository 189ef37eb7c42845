/*
 * Runs a CPU throttling pass for the calling thread. It resolves the thread's resource consumer
 * and its CPU domain, measures the thread CPU time used since the last recorded sample, and
 * converts that time into tokens of a natively managed token bucket. It then advances the counted
 * usage by the CPU time the granted tokens are worth. Per-thread samples live in thread locals
 * that are seeded on tenant attach and updated after each pass, while the bucket limit and
 * interval are static and set up once. The run, tenant detach and global-created entry points all
 * go through the same pass, guarded against reentry on one thread.
 */
package javax.rcm;

import com.ibm.oti.vm.VM;
import com.ibm.rcm.resolver.ResourceConsumerResolver;
import com.ibm.rcm.resolver.ResourceConsumerResolverCenter;
import com.ibm.rcm.resource.CpuTimeResourceAttributes;
import com.ibm.rcm.resource.PlatformResourceAttributes;
import com.ibm.tenant.TenantContext;
import com.ibm.tenant.TenantContextEvent;
import com.ibm.tenant.TenantContextListener;
import com.ibm.tenant.TenantException;
import com.ibm.tenant.TenantGlobalListener;
import com.ibm.tenant.internal.TenantAccessFactory;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;

class CPUThrottlingRunnable implements Runnable, TenantContextListener,
		TenantGlobalListener {
	enum OS {
		UNKONWN, WIN, LINUX;
		/**
		 * A null os.name, or one containing neither "Windows" nor "Linux", maps to UNKONWN, which
		 * uses the default timer.
		 */
		static OS getOS() {
			String osname = System.getProperty("os.name");

			if (null == osname) {
				return UNKONWN;
			} else if (osname.contains("Windows")) {
				return WIN;
			} else if (osname.contains("Linux")) {
				return LINUX;
			} else {
				return UNKONWN;
			}
		}
	}

	/**
	 * Elapsed time is wall-clock milliseconds scaled into nanosecond units. It is only ever used
	 * as a difference between two samples.
	 */
	private static class DefaultTimer {
		DefaultTimer() {
		}

		long getElapsedTime() {
			return System.currentTimeMillis() * 1000000;
		}

		long getThreadTime() {
			return VM.updateThreadCPUTime();
		}
	}

	private CPUThrottlingRunnable() {
	}

	/**
	 * The nested holder defers creating the singleton until the first getInstance call, relying on
	 * class initialization for thread safety.
	 */
	private static class Holder {
		private static final CPUThrottlingRunnable instance = new CPUThrottlingRunnable();
	}

	static CPUThrottlingRunnable getInstance() {
		return Holder.instance;
	}

	/**
	 * These hold the thread CPU time already counted, the elapsed time at the last pass, and a
	 * reentry flag. A missing value is read as 0 or false.
	 */
	private ThreadLocal<Long> threadUsageHistory = new ThreadLocal<Long>();
	private ThreadLocal<Long> totalUsageHistory = new ThreadLocal<Long>();
	private ThreadLocal<Boolean> isRunning = new ThreadLocal<Boolean>();

	/**
	 * A value of -1 marks the limit as uninitialized. Being volatile lets initVars check it
	 * without the lock.
	 */
	private static volatile long tokenBucketLimit = -1;
	private static long tokenBucketInterval = -1;
	private static double numberOfProcessingUnits = 0;
	private static DefaultTimer timer = null;

	private static Method applyConstraints;
	private static Method sendNotifications;
	static {
		// The processor count stays 0 when the CPU attributes are unavailable.
		CpuTimeResourceAttributes cpu = (CpuTimeResourceAttributes) ResourceAttributesFactory
				.getInstanceByName(CpuTimeResourceAttributes.class.getName());

		if (null != cpu) {
			numberOfProcessingUnits = cpu.getNumOfLogicalProcessors();
		}

		if (OS.WIN == OS.getOS()) {
			timer = new DefaultTimer();
		} else if (OS.LINUX == OS.getOS()) {
			timer = new DefaultTimer() {
				@Override
				long getElapsedTime() {
					return System.nanoTime();
				}
			};
		} else {
			timer = new DefaultTimer();
		}

		try {
			applyConstraints = ResourceDomain.class.getDeclaredMethod(
					"applyConstraints", long.class, long.class);
			applyConstraints.setAccessible(true);
			sendNotifications = ResourceDomain.class.getDeclaredMethod(
					"sendNotifications", long.class, long.class);
			sendNotifications.setAccessible(true);
		} catch (Exception e) {
			throw new AssertionError(
					"Error during get reflection methods from ResourceDomain");
		}
	}

	private boolean initVars(PlatformResourceAttributes cpu) {
		if (tokenBucketLimit < 0) { // need not to sync
			synchronized (CPUThrottlingRunnable.class) {
				if (tokenBucketLimit < 0) {
					// The interval is set before the volatile limit, so a thread that sees the limit
					// without the lock also sees the interval.
					tokenBucketInterval = getTokenBucketInterval(cpu.getHandle()) * 1000000;
					// The limit is scaled as a percentage of the maximum bandwidth, using integer
					// division. For example, 50 * 100 / 200 = 25, while 1 * 100 / 200 = 0.
					tokenBucketLimit = getTokenBucketLimit(cpu.getHandle())
							* 100 / cpu.getMaxBandwidth();
				}
			}
		}

		// A limit that is negative or scales to 0 gives no tokens to convert, so this is false and
		// throttling is then skipped.
		return tokenBucketLimit > 0;
	}

	public void run() {
		runThrottling(true);
	}

	private void runThrottling(final boolean bIsThrottlingRequired) {
		// A nested call on the same thread returns without running a second pass.
		Boolean running = isRunning.get();

		if ((null != running) && (running)) {
			return;
		}

		isRunning.set(Boolean.TRUE);
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			public Void run() {
				// A null argument resolves the consumer bound to the current thread.
				ResourceConsumer consumer = resolve(null);
				throttling(consumer, bIsThrottlingRequired);
				return null;
			}
		});
		isRunning.set(Boolean.FALSE);
	}

	private ResourceConsumer resolve(Object consumerObj) {
		ResourceConsumerResolver resolver = ResourceConsumerResolverCenter
				.getResolver();

		if (null == resolver) {
			return null;
		}

		ResourceConsumer consumer = null;

		// A non-null object whose type the resolver does not support yields null, and the pass
		// then does nothing.
		if (null == consumerObj) { // current thread
			consumer = resolver.resolveCurrentResourceConsumer();
		} else if (resolver.isConsumerTypeSupported(consumerObj)) {
			consumer = resolver.resolveResourceConsumer(consumerObj);
		}

		return consumer;
	}

	public void tenantContextDestroyed(TenantContextEvent event) {
	}

	public void tenantContextAboutToAttach(TenantContextEvent event,
			Thread thread) throws TenantException {
	}

	public void tenantContextAttached(TenantContextEvent event) {
		// Seeds the baseline so that the first pass after attaching measures only the time since
		// the attach.
		threadUsageHistory.set(timer.getThreadTime());
		totalUsageHistory.set(timer.getElapsedTime());
	}

	public void tenantContextAttachAborted(TenantContextEvent event, Thread thread) {

	}

	public void tenantContextDetached(TenantContextEvent event) {
		TenantContext tc = event.getTenantContext();
		ResourceConsumer consumer = resolve(tc);

		Boolean running = isRunning.get();

		// A detach nested in this thread's own throttling pass returns, as runThrottling does for
		// a nested call; the thread-local flag cannot change while this thread waits for it.
		if ((null != running) && (running)) {
			return;
		}

		isRunning.set(Boolean.TRUE);
		throttling(consumer, true);
		isRunning.set(Boolean.FALSE);
	}

	public void tenantGlobalCreated(TenantContextEvent event)
			throws TenantException {
		//get tenant context
		TenantContext tc = event.getTenantContext();

		// init
		TenantAccessFactory.getAccess().primitiveRun(tc, new Runnable() {
			public void run() {
				// Passing false counts the computed tokens as granted instead of requesting them
				// from the bucket.
				runThrottling(false);
			}
		});
	}

	public void tenantGlobalDestroyed(TenantContextEvent event)
			throws TenantException {
	}

	private void throttling(ResourceConsumer consumer,
			boolean bIsThrottlingRequired) {
		// The thread time is sampled before the early returns, so the pass measures up to its own
		// start.
		long currentThreadUsage = timer.getThreadTime();
		if (null == consumer) {
			return;
		}

		PlatformResourceAttributes cpu = (PlatformResourceAttributes) ResourceAttributesFactory
				.getInstanceByName(CpuTimeResourceAttributes.class.getName());

		if (null == cpu) {
			return;
		}

		if (!initVars(cpu)) {
			return;
		}

		ResourceDomain domain = consumer.currentDomain(cpu);

		if (null == domain) {
			return;
		}

		Long l = threadUsageHistory.get();
		long lastThreadUsage = ((null == l) ? 0 : l);
		l = totalUsageHistory.get();
		long lastTotal = ((null == l) ? 0 : l);
		long currentTotal = timer.getElapsedTime();
		long deltaTotal = currentTotal - lastTotal;

		long countedUsage = lastThreadUsage;
		// Each iteration lets the domain constrain the range from the counted to the current usage
		// and turns the constrained excess into tokens. It then advances the counted usage by the
		// CPU time of the tokens allowed. Example: with an interval of 1,000,000, 4 processors and
		// a limit of 25, an excess of 2,000,000 gives 12.5, rounded up to 13 tokens. Those 13
		// tokens count as 4,000,000 * 13 / 25 = 2,080,000.
		while (currentThreadUsage > countedUsage) {
			try {
				long constrained = (Long) applyConstraints.invoke(domain,
						countedUsage, currentThreadUsage);
				long tokenNumber = toTokenNumber(constrained - countedUsage,
						deltaTotal);

				long allowed;

				if (bIsThrottlingRequired) {
					allowed = requestToken(tokenNumber);
				} else {
					allowed = tokenNumber;
				}

				countedUsage += toCpuTime(allowed, deltaTotal);
			} catch (Exception e) {
				throw new AssertionError(
						"Error during invcation reflection method ResourceDomain.applyConstraints");
			}
		}

		// Stores the counted usage rather than the sampled usage, so any surplus granted here is
		// credited against the next pass.
		threadUsageHistory.set(countedUsage);
		totalUsageHistory.set(currentTotal);

		try {
			// Notifications cover the span from the stored previous value to the freshly sampled
			// usage.
			sendNotifications.invoke(domain, lastThreadUsage,
					currentThreadUsage);
		} catch (Exception e) {
			throw new AssertionError(
					"Error during invcation reflection method ResourceDomain.sendNotifications");
		}
	}

	private static long toTokenNumber(long threadUsage, long totalUsage) {
		double percentage = threadUsage
				/ (double) (tokenBucketInterval * numberOfProcessingUnits);

		return moreThanRound(tokenBucketLimit * percentage);
	}

	private static long toCpuTime(long tokenNumber, long totalUsage) {
		double percentage = tokenNumber / (double) tokenBucketLimit;

		return moreThanRound(tokenBucketInterval * numberOfProcessingUnits
				* percentage);
	}

	/**
	 * Rounds up to the next whole number for non-integral inputs: 2.3 gives 3, 2.5 gives 3, and
	 * 2.0 stays 2.
	 */
	private static long moreThanRound(double doubleNum) {
		long longRs = Math.round(doubleNum);

		if (longRs < doubleNum) {
			longRs += 1;
		}

		return longRs;
	}

	private native long requestToken(long tokenNumber);

	private static native long getTokenBucketLimit(long handle);

	private static native long getTokenBucketInterval(long handle);
}
