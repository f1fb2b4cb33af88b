/*
 * Inflates the layout a subclass names and fills its title, description, image and background from
 * the fragment's argument bundle, so those arguments must be set before the view is created.
 */
package app.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rallalin.ireappro.R;

/**
 * One intro slide: the layout the subclass names, with the title, description, image and colours
 * that newInstance put into the arguments.
 */
public abstract class BaseSlideFragment extends Fragment {

    /**
     * Must name a layout holding views with ids title, description and image.
     */
    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(getLayoutId(), container, false);
        // A missing int key gives 0, which as a colour is transparent.
        Bundle args = getArguments();
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView description = (TextView) view.findViewById(R.id.description);
        title.setText(args.getString("title"));
        title.setTextColor(args.getInt("title_color"));
        description.setText(args.getString("desc"));
        description.setTextColor(args.getInt("desc_color"));
        ((ImageView) view.findViewById(R.id.image)).setImageResource(args.getInt("drawable"));
        view.setBackgroundColor(args.getInt("bg_color"));
        return view;
    }
}
