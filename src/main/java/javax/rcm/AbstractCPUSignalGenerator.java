package javax.rcm;

import com.ibm.oti.util.Msg;
import com.ibm.tenant.internal.TenantAccessFactory;

import java.util.concurrent.Executors;

/**
 * This class provides the common functionality of the daemon threads that
 * signal requests to throttle CPU usage.
 */
abstract class AbstractCPUSignalGenerator implements Runnable {
	private long interval = 1000;
	private boolean runThread = true;
	private Thread thread = null;
	private final Object syncObject = new Object();

	/*
	 * A Runnable class for generating a request for throttling CPU usage.
	 */
	protected Runnable throttlingRunnable = CPUThrottlingRunnable.getInstance();

	/**
	 * Creates an instance of AbstractCPUSignalGenerator with a specified degree
	 * of frequency for the generated request for throttling.
	 * 
	 * @param interval
	 *            frequency for the generated request for throttling.
	 * @see createAndStartDaemon()
	 */
	protected AbstractCPUSignalGenerator(long interval) {
		this.interval = interval;
	}

	/**
	 * The startup routine of the daemon. The method runs in a loop
	 * while it waits a predetermined period of time. 
     * The wait period is an integer value in milliseconds, which is specified 
     * in the constructor. Calls to signalCpuThrottling will initiate the emission 
     * of signals to enable CPU throttling. 
	 * 
	 * A situation where there is not enough system memory may throw an
	 * OutOfMemoryError. When the OutOfMemoryError occurs, the method keeps 
	 * running instead of immediately exiting.
	 * 
	 * After calling the terminateDaemon() method, the loop ends and the 
	 * daemon thread terminates.
	 * 
	 */
	public void run() {
		// The loop holds syncObject throughout and releases it only inside wait, so
		// terminateDaemon can change runThread only while this thread is waiting, never in the
		// middle of a signal.
		synchronized (syncObject) {
			while (runThread) {
				try {
					// An OutOfMemoryError raised while signalling is swallowed so that one failed
					// signal does not end the daemon.
					try {
						signalCpuThrottling();
					} catch (OutOfMemoryError e) {
					}
					// This returns early when terminateDaemon calls notify, and runThread is
					// checked again before the next signal. An interval of 0 waits until notified.
					syncObject.wait(interval);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Starts emitting signals for CPU throttling.
	 */
	protected abstract void signalCpuThrottling();

	/*
	 * After the method is called, the daemon thread terminates. The function
	 * returns true when the daemon thread has terminated itself in successful 
	 * completion. Otherwise, the function returns false. 
	 */
	synchronized boolean terminateDaemon() {
		long timeoutInMilliseconds = 180000; // 3 minutes
		boolean terminated = false;

		// The flag is set under syncObject, so once run resumes from wait it sees false and leaves
		// the loop.
		synchronized (syncObject) {
			runThread = false;
			syncObject.notify();
		}
		try {
			// This waits at most 180000 ms. If interrupted, terminated stays false.
			thread.join(timeoutInMilliseconds);

			// Join successfully completed.
			if (!thread.isAlive()) {
				terminated = true;
			}
		} catch (InterruptedException ie) {
		}
		return terminated;
	}

	/**
	 * Creates and starts the daemon thread, and registers a shutdown hook
	 * that terminates it when the VM exits.
	 */
	synchronized void createAndStartDaemon() {

		thread = TenantAccessFactory.getAccess().getRootWrappedThreadFactory(Executors.defaultThreadFactory()).newThread(this);

		// As a daemon, this thread does not keep the VM from exiting.
		thread.setDaemon(true);
		thread.setPriority(Thread.NORM_PRIORITY + 2);

		// Create a new thread that calls this object's terminateDaemon method
		// when the VM exits.
		final AbstractCPUSignalGenerator signalGenerator = this;
		Thread shutdownhook = new Thread(new Runnable() {
			public void run() {
				// If the thread is still alive after the join timeout, the hook fails with the R67
				// message naming the thread.
				if (!signalGenerator.terminateDaemon()) {
					throw new RuntimeException(Msg.getString("R67", thread
							.getName()));
				}
			}
		});

		Runtime.getRuntime().addShutdownHook(shutdownhook);

		// If terminateDaemon has already run, the thread is never started. Its join then returns
		// at once and isAlive is false.
		synchronized (syncObject) {
			// Start the thread only if runThread hasn't been changed
			// to false from a call to terminateDaemon.
			if (runThread) {
				thread.start();
			}
		}
	}
}
