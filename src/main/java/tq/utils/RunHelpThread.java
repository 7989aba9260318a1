/*
 * A thread that copies a process's standard output into a file until the stream ends. Draining the
 * output keeps the child from stalling on a full pipe. An I/O error is logged only when logging is
 * on.
 */
package tq.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the output of a helper process into a file, then closes the file.
 */
public class RunHelpThread extends Thread
{
	private Process m_Process;
	private String m_stFileName;

	public RunHelpThread(Process fp_Process, String fp_stFileName)
	{
		m_Process = fp_Process;
		m_stFileName = fp_stFileName;
	}

	public void run()
	{
		try
		{
			InputStream in = m_Process.getInputStream();
			// FileOutputStream creates the file, or truncates it if it already exists.
			OutputStream out = new FileOutputStream(m_stFileName);
			byte[] buffer = new byte[4096];
			int nRead;
			// read returns -1 only once the process's output is closed.
			while ((nRead = in.read(buffer)) != -1)
				out.write(buffer, 0, nRead);
			out.close();
			in.close();
		}
		catch (IOException e)
		{
			if (TQDebug.bLogging)
				TQDebug.TQLogger.severe("RunHelpThread failed to write " + m_stFileName + " - " + e.getMessage());
		}
	}
}
