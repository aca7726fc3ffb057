package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

/**
 * Base of the transcoder session workers (decoders, scaler and encoders). A worker runs on the
 * virtual host's thread pool only while it has work: runIfNeeded schedules it when work is
 * waiting and it is not already running; run does up to maxCycleCount items, clears isRunning
 * and calls runIfNeeded again. All the state is guarded by lock, which the workers set to the
 * lock of their session side (video, audio or data).
 */
public abstract class TranscoderWorkerBase implements ITranscoderWorker, Runnable
{
	protected Object lock = new Object();
	protected boolean active = true;
	protected boolean isRunning = false;
	protected int maxCycleCount = 20;

	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;

	protected ThreadPool threadPool = null;
	protected long frameCount = 0;

	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
		// Without an application instance there is no thread pool. runIfNeeded then only warns and
		// the worker never runs.
		if (liveStreamTranscoder.getAppInstance() != null)
			this.threadPool = liveStreamTranscoder.getAppInstance().getVHost().getThreadPool();
	}

	protected abstract boolean isWorkWaiting();

	/**
	 * Schedules the worker on the thread pool when it is active, not running and has work waiting.
	 */
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			if (!active || isRunning)
				return;

			// isWorkWaiting is called while holding lock, so the check and setting isRunning are
			// one step.
			if (isWorkWaiting())
			{
				if (threadPool == null)
				{
					WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).warn("TranscoderWorkerBase.runIfNeeded: no thread pool: " + getClass().getName());
					// isRunning stays false, so each later call checks again and warns again.
					return;
				}
				// Set before execute so a concurrent runIfNeeded cannot schedule a second copy
				// while this one is queued.
				isRunning = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Stops the worker taking more work; returns whether it is still running (so a shutdown has
	 * to wait for it).
	 */
	public boolean deactivate()
	{
		synchronized(lock)
		{
			// Stops only new scheduling; a run already going is not interrupted, which is why
			// isRunning is returned.
			active = false;
			return isRunning;
		}
	}

	public boolean isActive()
	{
		synchronized(lock)
		{
			return active;
		}
	}

	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}

	/**
	 * Whether this worker is an active encoder that has sent frames to the native engine.
	 */
	public boolean isEncoderInUse()
	{
		synchronized(lock)
		{
			// A deactivated encoder counts as not in use even after it has sent frames.
			return active && frameCount > 0;
		}
	}

	/**
	 * Counts a frame sent to the native encoder; returns its index (0 for the first frame).
	 */
	protected long incFrameCount()
	{
		synchronized(lock)
		{
			// Post-increment: the first call returns 0 and leaves the count at 1, so
			// isEncoderInUse turns true after the first frame.
			return frameCount++;
		}
	}

	public Object getLock()
	{
		return lock;
	}

	protected void doNativeLogging()
	{
		if (transcodingSession != null)
			transcodingSession.doNativeLogging();
	}
}
