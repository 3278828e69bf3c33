package com.briberia.densite.upgrade.api;

public class UpgradeManagerStarter
{
	private static UpgradeManager upgradeManager;

	/**
	 * @return the one upgrade manager, created on the first call
	 */
	public static synchronized UpgradeManager getUpgradeManager()
	{
		if (upgradeManager == null)
		{
			upgradeManager = new UpgradeManager();
		}
		return upgradeManager;
	}
}
