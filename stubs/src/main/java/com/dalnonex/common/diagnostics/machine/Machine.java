/*
 * Stand-in for the maker's machine-diagnostics library (com.dalnonex.common.diagnostics.machine):
 * a handle on a machine whose demographics can be read. Only the local machine is offered, and its
 * facts come from the running JVM.
 */
package com.dalnonex.common.diagnostics.machine;

public class Machine
{
	private static final Machine s_localMachine = new Machine();

	private Machine()
	{
	}

	public static Machine getLocalMachine()
	{
		return s_localMachine;
	}

	/**
	 * The local machine is read in-process, so there is nothing to connect to.
	 */
	public void connect()
	{
	}

	public void disconnect()
	{
	}

	public MachineDiagnostics getDemographics()
	{
		return new MachineDiagnostics();
	}
}
