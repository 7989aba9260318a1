package tq;

import org.junit.After;

/**
 * A test class whose tests each work on an install of their own, removed
 * after the test.
 */
public abstract class ServerInstallUser
{
	protected ServerInstall m_Install;

	@After
	public void removeInstall() throws Exception
	{
		// Null when the test failed before it assigned an install.
		if (m_Install != null)
			m_Install.remove();
	}
}
