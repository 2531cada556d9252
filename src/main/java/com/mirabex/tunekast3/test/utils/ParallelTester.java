package com.mirabex.tunekast3.test.utils;

import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.Tester;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its testers together and hands every hook to each of them that is still running. It has
 * passed when all of them have passed.
 */
public class ParallelTester extends Tester
{
	private final List<Tester>	tests	= new ArrayList<Tester>();
	/**
	 * Set while the testers are being started, so that one finishing at once does not end the
	 * whole run before the others have started.
	 */
	private boolean				starting;

	public ParallelTester(TestingHelper helper, String name, String description)
	{
		super(helper, name, description);
	}

	public void appendTest(Tester tester)
	{
		tests.add(tester);
	}

	@Override
	protected void onStart()
	{
		Runnable onChildFinished = new Runnable()
		{
			@Override
			public void run()
			{
				checkFinished();
			}
		};
		for (Tester tester : tests)
		{
			tester.setOnFinished(onChildFinished);
		}
		starting = true;
		for (Tester tester : tests)
		{
			tester.start();
		}
		starting = false;
		checkFinished();
	}

	private void checkFinished()
	{
		if (starting)
		{
			return;
		}
		boolean passed = true;
		StringBuilder result = new StringBuilder();
		for (Tester tester : tests)
		{
			if (tester.isRunning())
			{
				return;
			}
			passed &= tester.getStatus() == TesterStatus.PASSED;
			result.append(tester.getName()).append(": ").append(TesterStatus.toString(tester.getStatus()))
					.append(". ").append(tester.getResult()).append('\n');
		}
		finish(passed, result.toString());
	}

	@Override
	public void onTest(int id, Object... args)
	{
		for (Tester tester : tests)
		{
			if (tester.isRunning())
			{
				tester.onTest(id, args);
			}
		}
	}

	@Override
	public <T> T prepareTestData(int id, T value, Object... args)
	{
		for (Tester tester : tests)
		{
			if (tester.isRunning())
			{
				value = tester.prepareTestData(id, value, args);
			}
		}
		return value;
	}
}
