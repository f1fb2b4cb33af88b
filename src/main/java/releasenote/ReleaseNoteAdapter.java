/*
 * Shows release notes in a RecyclerView, one row per note. Each row is inflated from the
 * release_note_item layout and filled with a version caption and the note text.
 */
package releasenote;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.model.ReleaseNote;

import java.util.List;

public class ReleaseNoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ReleaseNote> notes;
    private LayoutInflater inflater;
    private Context context;

    public ReleaseNoteAdapter(Context context, List<ReleaseNote> notes) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.notes = notes;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates ReleaseNoteViewHolder
            // instances.
            ReleaseNoteViewHolder hold = (ReleaseNoteViewHolder)holder;
            ReleaseNote information = notes.get(position);

        // A note with version name 2.1 and code 15 shows as "Version 2.1 r15".
        hold.versionText.setText("Version " + information.getVersionName() + " r"+information.getVersionCode());
        hold.noteText.setText(information.getVersionNote());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.release_note_item, parent, false);
        return new ReleaseNoteViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so RecyclerView reuses a row holder only for the
        // same position, never across different notes.
        return position;
    }


    /**
     * Looks up the two TextViews once per inflated row, so binding does not search the view tree
     * again.
     */
    public class ReleaseNoteViewHolder extends RecyclerView.ViewHolder {
        TextView versionText;
        TextView noteText;

        public ReleaseNoteViewHolder(View itemView) {
            super(itemView);
            versionText = (TextView) itemView.findViewById(R.id.version);
            noteText = (TextView) itemView.findViewById(R.id.note);
        }
    }
}
