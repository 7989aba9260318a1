/*
 * Shows a modal Swing error dialog with no parent window, blocking the caller until it is
 * dismissed.
 */
package tq.utils;

import javax.swing.JOptionPane;

/**
 * Message boxes shown by TQServer.
 */
public class TQOptionPane
{
	public static void showError(String fp_stMessage, String fp_stTitle)
	{
		JOptionPane.showMessageDialog(null, fp_stMessage, fp_stTitle, JOptionPane.ERROR_MESSAGE);
	}
}
