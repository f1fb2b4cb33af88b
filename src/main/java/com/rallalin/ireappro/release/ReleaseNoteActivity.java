/*
 * Shows the app's release history in a vertical RecyclerView: three parallel resource arrays of
 * codes, names and notes are read index by index into ReleaseNote objects, and the finished list
 * is handed to ReleaseNoteAdapter.
 */
package com.rallalin.ireappro.release;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.model.ReleaseNote;

import java.util.ArrayList;
import java.util.List;

import releasenote.ReleaseNoteAdapter;

public class ReleaseNoteActivity extends Activity {
    private ReleaseNoteAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_release_note);
        // Initialize the RecyclerView and set its layout manager
        recyclerView = (RecyclerView) findViewById(R.id.listReleaseNote);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        List<ReleaseNote> releaseNotes = new ArrayList<ReleaseNote>();
        TypedArray code = getResources().obtainTypedArray(R.array.release_code);
        TypedArray name = getResources().obtainTypedArray(R.array.release_name);
        TypedArray note = getResources().obtainTypedArray(R.array.release_note);

        int i,len;
        len = code.length();
        // The arrays are walked from the last index down, so the last resource entry is shown
        // first; with three entries the list order is index 2, 1, 0. The code array's length
        // bounds the loop, so the name and note arrays must be at least as long.
        for (i = len - 1; i >= 0; --i) {
            releaseNotes.add(new ReleaseNote(name.getString(i), code.getString(i), note.getString(i)));
        }
        // Recycle the typed array
        code.recycle();
        name.recycle();
        note.recycle();
        adapter = new ReleaseNoteAdapter(this, releaseNotes);
        // Set the adapter for the recycler view.
        recyclerView.setAdapter(adapter);
        // Improve the recycler view performance
        recyclerView.setHasFixedSize(true);
        // Keeps up to five off-screen item views ready for reuse without rebinding them.
        recyclerView.setItemViewCacheSize(5);
    }

}
