/*
 * Runs one remote or folder operation off the UI thread, chosen by the action string in args[0],
 * and delivers the resulting bytes to a BaxideCaller on the UI thread. doInBackground records the
 * identifier and, for actions that report failure, sets handleErrors and error. onPostExecute
 * reads those fields to call either fetchResult or fetchError. All instances share one static
 * Baxide, created on first use. setBaxideCaller must be called before the task finishes, since
 * onPostExecute uses the caller without a null check.
 */
package com.qualerel.android.asynctask;

import android.os.AsyncTask;
import android.os.Looper;

import com.qualerel.android.App;
import com.qualerel.android.helpers.Baxide;
import com.qualerel.android.helpers.BaxideException;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.interfaces.BaxideCaller;

import java.nio.ByteBuffer;
import java.util.List;

public class BaxideAsyncTask extends AsyncTask<Object, String, byte[]> {

	private static Baxide baxide = null;
	private BaxideCaller baxideCaller;
	/**
	 * Stays empty for actions that pass no identifier, such as GETSESSION, or FETCH with only two
	 * arguments.
	 */
	private String identifierString = ""; 
	private static final String FETCHWITHERRORS = "fetchWithErrors";
	private static final String HTTPPOST = "httpPost";
	private BaxideException error;
	/**
	 * Any non-null value routes onPostExecute to fetchError; it holds "true" or, for httpPost, the
	 * caller's args[3].
	 */
	private String handleErrors = null;
	
	public static final String CALLSERVER = "callServer";
	public static final String FETCH = "fetch";
	public static final String POST = "post";
	public static final String POSTWITHERRORS = "postWithErrors";
	public static final String DELETE = "delete";
	public static final String CALLSERVERNULL = "callServerNull";
	public static final String FETCHNOCREDENTIAL = "fetchNoCredential";
	public static final String GETSESSION="getSession";
	public static final String CREATEFOLDERPATH="createfolderpath";
	
	Object[] returnData;
	
	public static final int REMOVEFAVORITE = 0;
	public static final int REMOVEWEBSHARE = 1;
	public static final int RENAMEFILE = 2;
	public static final int RENAMEFOLDER = 3;
	public static final int REMOVEFAVORITEFOLDER = 4;
	public static final int REMOVEFAVORITEFILE = 5;
	// args[0] identifies the action
	
	
	@Override
	protected byte[] doInBackground(Object... args) {
		byte[] result = null;
		LogHelper.d("excecuting baxide async with args "+args+" "+args[0]);
		if(baxide == null) {
			baxide = Baxide.getInstanceWithCredentials();
		}
		if(args[0].equals(CALLSERVER)) {
			// args[1] serves both as the identifier and as the first argument to callServer.
			identifierString = args[1].toString();
			try {
				LogHelper.d("call server in baxide async "+args[1].toString()+" "+args[2].toString()+" ");
				result = baxide.callServer(args[1].toString(), args[2].toString());
				for(int i = 2; i < args.length; i++) {
				}
				
				LogHelper.d("call server in baxide async res "+result);
				
			} catch (BaxideException e) {
				LogHelper.d("failed on call server");
				error = e;
				handleErrors = "true";
			}
		}
		if(args[0].equals(CALLSERVERNULL)) {
			identifierString = args[1].toString();
			try {
				LogHelper.d("call server in baxide async "+args[1].toString()+" "+args[2].toString()+" ");
				result = baxide.callServerNoActionAdded(args[1].toString(), args[2].toString());
				for(int i = 2; i < args.length; i++) {
				}
				
				LogHelper.d("call server in baxide async res "+result);
				
			} catch (BaxideException e) {
				LogHelper.d("failed on call server");
				e.printStackTrace();
				error = e;
				handleErrors = "true";
			}
		}
		else if(args[0].equals(FETCHWITHERRORS)) {
			// Failures here and in FETCH, FETCHNOCREDENTIAL and GETSESSION are only printed, so
			// the caller receives fetchResult with a null result instead of fetchError.
			try {
				result = baxide.fetchWithErrors(args[1].toString(), null);
				LogHelper.d("args in baxidAsyncTask fetch w/errors gets "+result);
			} catch (BaxideException e) {
				e.printStackTrace();
			}
		}
		else if(args[0].equals(FETCH)) {
			try {
				LogHelper.d("args in baxidAsyncTask"+args.length);
				if(args.length > 2)
					 this.identifierString = args[2].toString();	
				result = baxide.fetch(args[1].toString(), null);
			} catch (BaxideException e) {
				e.printStackTrace();
			}
		}
		else if(args[0].equals(HTTPPOST)) {
			try {
				// With fewer than three arguments nothing is posted and the result stays null.
				if(args.length > 2) {
					result = baxide.httpPost((String) args[1], (List) args[2]);
				}
			} catch (BaxideException e) {
				
				// The error reaches the caller only if args[3] is given; its string becomes
				// handleErrors.
				if(args.length > 3) {
					this.handleErrors = (String) args[3];
					this.error = e;
				}
				e.printStackTrace();
			}
		}
		else if(args[0].equals(POST)) {
			//args[1] identifier, args[2] uri
			try {
				LogHelper.d("calling baxide");
				this.identifierString = args[1].toString();
				result = baxide.post(args[2].toString(), null, args[3].toString());
				} catch (BaxideException e) {
				this.handleErrors = "true";
				this.error = e;
			}
		
		}
		else if(args[0].equals(POSTWITHERRORS)) {
			//args[1] identifier, args[2] uri
			try {
				this.identifierString = args[1].toString();
				result = baxide.postErrorCheck(args[2].toString(), null, args[3].toString());
				LogHelper.d("PostWithErrors result "+result);
				} catch (BaxideException e) {
					this.handleErrors = "true";
				this.error = e;
			}
		
		
		}
		else if(args[0].equals(DELETE)) {
			try {
				this.identifierString = args[1].toString();
				// delete returns nothing, so a successful delete reports a null result.
				baxide.delete(args[2].toString(), null);
				LogHelper.d("deleted");
				} catch (BaxideException e) {
					this.handleErrors = "true";
				this.error = e;
			}
		}
		else if(args[0].equals(CREATEFOLDERPATH)) {
			// args[1] is the folder path, e.g. "/folder/folder/folder"
			this.identifierString = args[0].toString();

			// The identifier set just above is the action name itself, not a caller-supplied
			// value.
			try {
				Long folderId = App.pathHandler.generateFolderPath(args[1].toString());
				// A non-null, non-zero folder id is returned as 8 big-endian bytes; for example,
				// id 5 becomes seven zero bytes followed by 5. A null or zero id leaves the result
				// null.
				if(folderId != null)
					if(folderId != 0)
					result = ByteBuffer.allocate(8).putLong(folderId).array();
			} catch (Exception e) {
				// error is not assigned on this path, so fetchError receives null.
				this.handleErrors = "true";
			}
		} else if(args[0].equals(FETCHNOCREDENTIAL)) {
			try {
				LogHelper.d("args in FETCHNOCREDENTIAL baxidAsyncTask"+args.length);
				if(args.length > 2)
					 this.identifierString = args[2].toString();	
				// This action reads through the static getSession rather than the shared instance.
				result = Baxide.getSession(args[1].toString());
			} catch (BaxideException e) {
				e.printStackTrace();
			}
	
		}
		else if(args[0].equals(GETSESSION)) {
			try {
				LogHelper.d("VideoPlayer in baxasync calling "+args[1]);
				result = Baxide.getSession((String) args[1]);
				LogHelper.d("VideoPlayer in baxasync got "+args[1]);

			} catch (BaxideException e) {
				e.printStackTrace();
			}
	
		}
 
		LogHelper.d("baxid async finished call "+result+" err "+handleErrors+" id "+identifierString);
		return result;
	}

	@Override
	protected void onPostExecute(byte[] result) {
		LogHelper.d("baxasync onPostExec "+identifierString);
		super.onPostExecute(result);

		if(handleErrors!=null) {
			// The flag is cleared before the callback runs.
			handleErrors = null;
			if(identifierString != null) {
				baxideCaller.fetchError(identifierString, error);
			} else
				baxideCaller.fetchError(error);
		}
		else
			baxideCaller.fetchResult(identifierString, result);
	}
	

	/**
	 * Sets the caller that receives the results in onPostExecute, and logs whether this runs on the UI thread.
	 * @param baxideCaller the receiver of results and errors
	 */
	public void setBaxideCaller(BaxideCaller baxideCaller) {
		this.baxideCaller = baxideCaller;
		// The check reflects the thread calling this setter, not the worker thread that later runs
		// doInBackground.
		Thread uIThread = Looper.getMainLooper().getThread();
		if ( uIThread == Thread.currentThread() ) {
			LogHelper.d("BaxideAsyncTask executing on main thread");
		} else {
			LogHelper.d("BaxideAsyncTask executing off ui thread");
		}
	}

}
