/*
 * Checks off the main thread whether the server answers: checkConnection calls onCheckStarted,
 * then starts a PingTask on ApiUrls.serverUrl whose boolean result reaches onConnectionChecked on
 * the main thread.
 */
package app.rest;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import com.rallalin.ireappro.iReapApplication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import app.ui.ApiUrls;

/**
 * Retained fragment that checks whether the server (ApiUrls.serverUrl) can be reached. It reports through
 * ConnectionListener.
 */
public class ConnectivityFragment extends Fragment {

	private boolean checking = false;
	
	public interface ConnectionListener {
		public void onCheckStarted(String tag);
		public void onConnectionChecked(Boolean connected);
	}
	
	private ConnectionListener listener;
	private iReapApplication app;
	private String tag;
	
	public ConnectivityFragment() {
		
	}
	
	public static ConnectivityFragment newInstance(String tag){
		
		ConnectivityFragment fragment = new ConnectivityFragment();
		Bundle args = new Bundle();
		args.putString("tag", tag);
		fragment.setArguments(args);
		return fragment;
	}
	
	public void checkConnection() {
		checking = true;
		if( listener != null )
			listener.onCheckStarted(getTag());
		new PingTask().execute(ApiUrls.serverUrl);
	}
	
	class PingTask extends AsyncTask<String, Integer, Boolean>{
		 
	    public PingTask(){
	    }
	    
	    @Override
	    protected Boolean doInBackground(String... params) {
	    	// It starts false, so any exception, from a bad url or a failed connect, reports the
	    	// server as unreachable.
	    	Boolean status = false;
	    		 
	    	    try {
	    	    	 
	    	    	URL myUrl = new URL(params[0]);
	    	    	HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();
	    	        connection.setRequestMethod("GET");
	    	        // No response code is read, so any HTTP status, an error status included,
	    	        // counts as reachable.
	    	        connection.connect();
	    	        //server counts as reachable once the connection is opened
	    	        status = true;
	    	        connection.disconnect();
	    	    } catch (IOException e) {
	    	        e.printStackTrace();
	    	    }catch (Exception e) {
	    	        e.printStackTrace();
	    	    }
	    	    return status;
	    }
	    @Override
	    protected void onPostExecute(Boolean result) {
	    	super.onPostExecute(result);
	    	checking = false;
	    	if( listener != null )
	    		listener.onConnectionChecked(result);
	    }
	    @Override
	    protected void onPreExecute() {
	      super.onPreExecute();
	    }
	  }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The host activity must implement ConnectionListener or this cast throws.
		listener = (ConnectionListener) activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained, so a running PingTask still reports through this instance to whichever
		// activity is attached when it finishes.
		setRetainInstance(true);
		app = (iReapApplication) getActivity().getApplication();
		tag = getArguments().getString("tag");
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

}
