/*
 * Runs directory jobs for the path in extra "FD" on a worker thread and reports by local broadcast
 * on the package name plus ".dc". "AGS" sends the formatted size as "ds". "AER" clears the
 * directory, sends "ci", rebuilds it and sends "df". onHandleIntent interrupts a live worker and
 * waits up to three seconds before it starts the next one, and "AST" asks a live worker to stop
 * through StoragePaths.
 */
package gmin.app.reservations.hr2g.free;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

public class ClearMapCacheService extends IntentService
{

	public ClearMapCacheService()
	{
		super("ClearMapCacheService");
	}

	/**
	 * Static, so later service instances in the same process can still reach the latest worker to
	 * interrupt or stop it.
	 */
	private static CacheClearThread cacheThread = null;

	class CacheClearThread extends Thread
	{
		boolean stopped = false;
		String path = null;
		String action = null;

		public CacheClearThread(String p, String a)
		{
			path = p;
			action = a;
		}

		/**
		 * The stop request goes through StoragePaths, and any exception it throws is swallowed.
		 */
		public void stopWork()
		{
			try
			{
				StoragePaths.requestStop();
			}
			catch (Exception ex)
			{
			}
		}

		public void run()
		{
			super.run();
			String ds;
			File file = new File(path);
			// A missing path is reported as "0 B" under "ds" for every action, and nothing is
			// cleared or rebuilt.
			if (!file.exists())
			{
				LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
				Intent intent = new Intent(getApplicationContext().getPackageName() + ".dc");
				ds = new String("0 B");
				intent.putExtra("ds", ds);
				lbm.sendBroadcast(intent);
				return;
			}
			if (action.equals("AGS"))
			{
				ds = StoragePaths.formatDirSize(getApplicationContext(), path);
				LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
				Intent intent = new Intent(getApplicationContext().getPackageName() + ".dc");
				intent.putExtra("ds", new String(ds));
				lbm.sendBroadcast(intent);
			}
			else if (action.equals("ACF"))
			{
			}
			else if (action.equals("AER"))
			{
				// Listeners get "ci" with clearDir's result before the rebuild, then "df" once
				// recreateDirStructure returns.
				long savedLen = StoragePaths.clearDir(file);
				LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
				Intent intent = new Intent(getApplicationContext().getPackageName() + ".dc");
				intent.putExtra("ci", new Long(savedLen));
				lbm.sendBroadcast(intent);


				// Resets the stop request before the directory structure is rebuilt.
				StoragePaths.clearStopRequest();
				StoragePaths.recreateDirStructure(getApplicationContext(), file);

				intent = new Intent(getApplicationContext().getPackageName() + ".dc");
				intent.putExtra("df", new Boolean(true));
				lbm.sendBroadcast(intent);
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent p1)
	{
		if (p1 != null)
		{
			String action = p1.getAction();
			if ("ACF".equals(action) ||
				"AER".equals(action) ||
				"AGS".equals(action))
			{
				String path = p1.getStringExtra("FD");
				if (cacheThread != null && cacheThread.isAlive())
				{
					// The wait loop spins without sleeping until the old worker dies or 3000 ms
					// pass. The reference is then dropped whether or not the old worker stopped.
					cacheThread.interrupt();
					long ms = System.currentTimeMillis();
					// wait up to 3 seconds for the previous thread to finish
					while (cacheThread != null && cacheThread.isAlive() && (System.currentTimeMillis() - ms < 3000))
					{
					}
					cacheThread = null;
				}
				cacheThread = new CacheClearThread(path, action);
				cacheThread.start();
			}
			else if ("AST".equals(action))
			{
				if (cacheThread != null && cacheThread.isAlive())
				{
					cacheThread.stopWork();
				}
			}
		}
	}
}
