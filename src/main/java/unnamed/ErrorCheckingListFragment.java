/*
 * List-fragment version of the same helper: throwIfError rethrows any exception a ResultLoader
 * stored.
 */
package unnamed;

import com.actionbarsherlock.app.SherlockListFragment;

public class ErrorCheckingListFragment extends SherlockListFragment implements StoragePaths
{

	protected void throwIfError(ResultLoader loader) throws Exception 
	{
		if(loader.getException() != null)
		{
			throw loader.getException();
		}
	}
	
}
