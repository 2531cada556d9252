package com.mirabex.tunekast3.test;

import com.mirabex.tunekast3.modules.TestingHelper;

/**
 * One check the auto test screen runs inside the app. start() sets it running; it watches the test
 * hooks the TestingHelper hands on (onTest, prepareTestData) and ends with passed or failed and a
 * result text.
 */
public abstract class Tester
{
	public static class TesterStatus
	{
		public static final int	NOT_STARTED	= 0;
		public static final int	RUNNING		= 1;
		public static final int	PASSED		= 2;
		public static final int	FAILED		= 3;

		public static String toString(int status)
		{
			switch (status)
			{
				case NOT_STARTED:
					return "Not started";
				case RUNNING:
					return "Running";
				case PASSED:
					return "Passed";
				case FAILED:
					return "Failed";
				default:
					return "Unknown";
			}
		}
	}

	protected final TestingHelper	helper;
	private final String			name;
	private final String			description;
	private volatile int			status	= TesterStatus.NOT_STARTED;
	private volatile String			result	= "";
	private Runnable				onFinished;

	public Tester(TestingHelper helper, String name, String description)
	{
		this.helper = helper;
		this.name = name;
		this.description = description;
	}

	/**
	 * Starts (or restarts) the check.
	 */
	public void start()
	{
		status = TesterStatus.RUNNING;
		result = "";
		onStart();
	}

	protected abstract void onStart();

	/**
	 * Ends a running check and tells the owner set with setOnFinished.
	 */
	protected void finish(boolean passed, String result)
	{
		if (status != TesterStatus.RUNNING)
		{
			return;
		}
		this.result = result;
		status = passed ? TesterStatus.PASSED : TesterStatus.FAILED;
		if (onFinished != null)
		{
			onFinished.run();
		}
	}

	/**
	 * A test hook reached in the app; does nothing unless a tester looks for it.
	 */
	public void onTest(int id, Object... args)
	{
	}

	/**
	 * Lets a tester replace data at a test hook; by default the value is kept.
	 */
	public <T> T prepareTestData(int id, T value, Object... args)
	{
		return value;
	}

	public void setOnFinished(Runnable onFinished)
	{
		this.onFinished = onFinished;
	}

	public boolean isRunning()
	{
		return status == TesterStatus.RUNNING;
	}

	public int getStatus()
	{
		return status;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public String getResult()
	{
		return result;
	}
}
