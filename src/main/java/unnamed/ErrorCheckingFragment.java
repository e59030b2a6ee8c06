/*
 * Fragment base class whose throwIfError rethrows any exception a ResultLoader stored, so callers
 * can handle it in one catch.
 */
package unnamed;

import com.actionbarsherlock.app.SherlockFragment;

public class ErrorCheckingFragment extends SherlockFragment implements StoragePaths
{

	protected void throwIfError(ResultLoader loader) throws Exception 
	{
		if(loader.getException() != null)
		{
			throw loader.getException();
		}
	}
	
}
