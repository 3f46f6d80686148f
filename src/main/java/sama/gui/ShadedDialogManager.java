package sama.gui;

import sama.util.Debug;

/**
 * An <code>ShadedDialogManager</code> is used to
 * instantiate and wait for a user response in a modal dialog.
 */
public final class ShadedDialogManager
{

	private ShadedDialogManager()
	{
	}

	/**
	 * runs the dialog in a thread, providing the blocking necessary for a "modal" response.
	 */
	public static void show(ClientThread client)
	{
		ActionThreadRunner.start(client);
	}

	public static abstract class ClientThread implements Runnable
	{
		protected abstract ShadedDialog newDialog();

		protected abstract void useResults(ShadedDialog d);

		/**
		 * run is final.  Client implementations should override
		 * newDialog() and useResults().
		 */
		public final void run()
		{
			// The thread is named after the concrete client class so debug output identifies it.
			String threadName=getClass().getName();
			Thread.currentThread().setName(threadName);
			Debug.println(Thread.currentThread());
			ShadedDialog d=null;
			try {
				d=newDialog();
				d.show();
				d.waitForClose();
				d.setVisible(false);
				useResults(d);
			}
			catch(Exception e) {
				Debug.println(threadName+" Exception :");
				Debug.printStackTrace(e);
			}
			finally {
				// d stays null if newDialog threw, and a created dialog is always disposed, even
				// when useResults fails.
				if(d!=null) {
					d.dispose();
					d=null;
				}
			}
		}
	}

}
