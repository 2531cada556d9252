package com.mirabex.tunekast3.test.utils;

import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.Tester;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its testers one after another: each starts when the one before has finished. Its owner makes
 * it the TestingHelper's current tester before startTest; it hands the hooks to the running tester
 * and, when the last has finished, stops being the current tester.
 */
public class TestingSequence extends Tester
{
	private final List<Tester>	tests	= new ArrayList<Tester>();
	private int					current	= -1;

	public TestingSequence(TestingHelper helper)
	{
		super(helper, "Testing sequence", "Runs the tests one after another");
	}

	/**
	 * The live list of testers.
	 */
	public List<Tester> getTests()
	{
		return tests;
	}

	public void appendTest(Tester tester)
	{
		tests.add(tester);
	}

	public void clear()
	{
		current = -1;
		tests.clear();
	}

	public void startTest()
	{
		start();
	}

	@Override
	protected void onStart()
	{
		current = -1;
		startNext();
	}

	private void startNext()
	{
		current++;
		if (current < tests.size())
		{
			Tester tester = tests.get(current);
			tester.setOnFinished(new Runnable()
			{
				@Override
				public void run()
				{
					startNext();
				}
			});
			tester.start();
			return;
		}
		int passed = 0;
		for (Tester tester : tests)
		{
			if (tester.getStatus() == TesterStatus.PASSED)
			{
				passed++;
			}
		}
		helper.setCurrentTester(null);
		finish(passed == tests.size(), passed + " of " + tests.size() + " passed");
	}

	private Tester running()
	{
		int index = current;
		if (isRunning() && index >= 0 && index < tests.size())
		{
			return tests.get(index);
		}
		return null;
	}

	@Override
	public void onTest(int id, Object... args)
	{
		Tester tester = running();
		if (tester != null)
		{
			tester.onTest(id, args);
		}
	}

	@Override
	public <T> T prepareTestData(int id, T value, Object... args)
	{
		Tester tester = running();
		return tester != null ? tester.prepareTestData(id, value, args) : value;
	}
}
