package com.adobe.flash.profiler.internal;

import com.adobe.flexbuilder.util.logging.GlobalLog;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

/** A profiling session controller. Use this class to control the behavior of the Flash Player. */
public class Control {
	private AbstractPlayerSession session;
	private long startTime = 0;

	/** Internal constructor. */
	Control(AbstractPlayerSession session) {
		this.session = session;
		// Construction time serves as the fallback for firstPerformanceMark when no sample
		// timestamp is available.
		this.startTime = System.currentTimeMillis();
	}

	/**
	 * Requests that the Flash Player resume execution.
	 * @return True if the message was sent and no errors occurred, otherwise false.
	 */
	public boolean resume() {
		// Returns true only if the send returned without an IOException. With no session or no
		// protocol handler, nothing is sent and the result is false.
		boolean result = false;

		if (this.session != null) {
			final ProtocolHandler protocolHandler = this.session.getProtocolHandler();
			if (protocolHandler != null) {
				try {
					protocolHandler.outResume();
					result = true;
				} catch (IOException ex) {
					GlobalLog.log(ex.getLocalizedMessage(), ex);
				}
			}
		}

		return result;
	}

	/**
	 * Requests that the Flash Player suspend execution.
	 * @return True if the message was sent and no errors occurred, otherwise false.
	 */
	public boolean suspend() {
		boolean result = false;

		if (this.session != null) {
			final ProtocolHandler protocolHandler = this.session.getProtocolHandler();
			if (protocolHandler != null) {
				try {
					protocolHandler.outSuspend();
					result = true;
				} catch (IOException ex) {
					GlobalLog.log(ex.getLocalizedMessage(), ex);
				}
			}
		}

		return result;
	}

	/**
	 * Requests that the Flash Player terminate execution.
	 * @return True if the message was sent and no errors occurred, otherwise false.
	 */
	public boolean terminate() {
		boolean result = false;

		if (this.session != null) {
			final ProtocolHandler protocolHandler = this.session.getProtocolHandler();
			if (protocolHandler != null) {
				try {
					protocolHandler.outExit();
					result = true;
				} catch (IOException ex) {
					GlobalLog.log(ex.getLocalizedMessage(), ex);
				}
			}
		}

		return result;
	}

	/**
	 * Requests that the Flash Player run the garbage collector.
	 * @return True if the message was sent and no errors occurred, otherwise false.
	 */
	public boolean runGC() {
		boolean result = false;

		if (this.session != null) {
			final ProtocolHandler protocolHandler = this.session.getProtocolHandler();
			if (protocolHandler != null) {
				try {
					protocolHandler.outForceGC();
					result = true;
				} catch (IOException ex) {
					GlobalLog.log(ex.getLocalizedMessage(), ex);
				}
			}
		}

		return result;
	}

	/**
	 * Marks the current state of the profiling data.
	 * @param kind A profiler marking type (should be either <code>MEMORY</code> or <code>PERFORMANCE</code>
	 * @param p Call this passed in method to notify the process of how much has been processed.
	 * @return A timestamp identifying the current state of the profiling data. If
	 * there is no profiling session, the method returns -1.
	 */
	public long mark(final ProfilingOptions kind, IProgressMonitor p) {
		// The result is -1 when there is no session. With assertions disabled, an unhandled kind
		// also yields -1.
		long result = -1;

		if (this.session != null) {
			if (kind == ProfilingOptions.MEMORY) {
				result = this.session.getMembers(p);
			} else if (kind == ProfilingOptions.PERFORMANCE) {
				result = this.session.getCounts();
			} else {
				// MEMORY_WITH_STACKTRACES reaches this branch, so it cannot be used as a mark
				// kind.
				assert false;
			}
		}

		return result;
	}

	/**
	 * Resets the accumulated profiling data for the specified <code>kind</code> to the same
	 * state it was in at the time of a previous call to the <code>mark</code> method.
	 * @param timestamp The value returned from a previous invocation of the <code>mark</code> method.
	 * @param kind The profiling data type that shall be unmarked
	 */
	public void unmark(final long timestamp, final ProfilingOptions kind) {
		if (this.session != null) {
			switch (kind) {
				case MEMORY:
					this.session.removeMembers(timestamp);
					break;

				case PERFORMANCE:
					this.session.removeCounts(timestamp);
					break;

				default:
					// MEMORY_WITH_STACKTRACES lands here as well. With assertions disabled,
					// nothing is removed.
					assert false;
					break;
			}
		}
	}

	public long firstPerformanceMark() {
		long result = -1;

		if (this.session != null) {
			result = this.session.getFirstSampleTimestamp();
		}

		// A first sample timestamp of zero or below is treated as absent and replaced by the
		// construction time.
		if (result <= 0) {
			result = this.startTime;
		}

		return result;
	}

	/**
	 * Determines if the Flash Player is running or suspended.
	 * @return True if it is running or false if it is suspended or terminated.
	 */
	public boolean isRunning() {
		boolean result = false;

		if (this.session != null) {
			final ProtocolHandler protocolHandler = this.session.getProtocolHandler();
			// Running requires a handler that is neither suspended nor terminated. A missing
			// handler counts as not running.
			if (protocolHandler != null && !protocolHandler.isSuspended && !protocolHandler.isTerminated) {
				result = true;
			}
		}

		return result;
	}

	public boolean isTerminated() {
		// Defaults to true, so a closed session or a missing handler reports as terminated.
		boolean result = true;

		if (this.session != null) {
			final ProtocolHandler protocolHandler = this.session.getProtocolHandler();
			if (protocolHandler != null && !protocolHandler.isTerminated) {
				result = false;
			}
		}

		return result;
	}

	/** Closes the profiling session. */
	public void close() {
		if (this.session != null) {
			this.session.close();
			// Clearing the session makes close idempotent. Afterwards every method returns its
			// default (false, -1 or the start time).
			this.session = null;
		}
	}

	/**
	 * Enables or disables the given kind of profiling.
	 * @param kind The profiling kind.
	 * @param enabled True if profiling should be enabled or false to disable it.
	 * @return True if the message was sent and no errors occurred, otherwise false.
	 */
	public boolean enableProfiling(final ProfilingOptions kind, boolean enabled) {
		boolean result = false;

		if (this.session != null) {
			final ProtocolHandler protocolHandler = this.session.getProtocolHandler();
			if (protocolHandler != null) {
				try {
					result = true;

					switch (kind) {
						case MEMORY:
							protocolHandler.outMemoryProfiling(enabled);
							// The session info flag changes only after the send returns. If the
							// send throws, the recorded state stays as it was.
							this.session.getInfo().setMemoryProfilingEnabled(enabled);
							break;
						case MEMORY_WITH_STACKTRACES:
							protocolHandler.outMemoryProfilingStackTraces(enabled);
							this.session.getInfo().setObjectAllocationTraceEnabled(enabled);
							break;
						case PERFORMANCE:
							protocolHandler.outPerformanceProfiling(enabled);
							this.session.getInfo().setPerformanceProfilingEnabled(enabled);
							break;
						default:
							assert false;
							result = false;
							break;
					}
				} catch (IOException ioException) {
					GlobalLog.log(ioException.getLocalizedMessage(), ioException);
				}
			}
		}

		return result;
	}

	/**
	 * Determines if the Flash Player is captures memory profiling data.
	 * @return True if the it is capturing data, otherwise false.
	 */
	public boolean isMemoryProfilingEnabled() {
		boolean result = false;

		if (this.session != null) {
			result = this.session.getInfo().isMemoryProfilingEnabled();
		}

		return result;
	}

	/**
	 * Determines if the Flash Player is captures performance profiling data.
	 * @return True if the it is capturing data, otherwise false.
	 */
	public boolean isPerformanceProfilingEnabled() {
		boolean result = false;

		if (this.session != null) {
			result = this.session.getInfo().isPerformanceProfilingEnabled();
		}

		return result;
	}

	public boolean isObjectAllocationTraceEnabled() {
		boolean result = false;

		if (this.session != null) {
			result = this.session.getInfo().isObjectAllocationTraceEnabled();
		}

		return result;
	}

	public enum ProfilingOptions {
		MEMORY,
		MEMORY_WITH_STACKTRACES,
		PERFORMANCE;
	}
}
