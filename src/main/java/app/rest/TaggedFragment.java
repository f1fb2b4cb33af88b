package app.rest;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.rallalin.ireappro.iReapApplication;

/**
 * Headless retained fragment that holds only the shared tag and lifecycle setup. Its listener
 * interface declares no callbacks.
 */
public class TaggedFragment extends Fragment {

    // Our listener, that is the containing activity
    private TaggedListener listener;
    private iReapApplication app;

    private String tag;

    // The Activity must implement this interface to receive events from us
    public interface TaggedListener {

    }

    private boolean loading = false;

    /**
     * Get a new instance of the fragment, setting up its tag
     *
     * @param tag
     *            The event tag
     * @return A new event fragment instance
     */
    public static TaggedFragment newInstance(String tag) {
        TaggedFragment f = new TaggedFragment ();
        Bundle args = new Bundle();
        args.putString("tag", tag);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException unless the activity implements TaggedListener, even though the
        // interface is empty.
        listener = (TaggedListener) activity;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make sure this fragment is not destroyed between orientation changes
        setRetainInstance(true);

        // keep a reference to the app instance
        app = (iReapApplication) getActivity().getApplication();

        // getArguments() must be non-null, so instances should be created through newInstance.
        tag = getArguments().getString("tag");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

}
