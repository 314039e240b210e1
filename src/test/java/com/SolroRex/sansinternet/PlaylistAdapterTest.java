/*
 * Checks PlaylistAdapter inside a RecyclerView. The playlist is built from the Audio590536
 * resource arrays with index 1 as the current track. The tap listener records positions and the
 * long-press listener records negated positions, so one list holds both in order. The list is
 * measured and laid out by hand so that its rows exist, and then the row texts, the activated row
 * and the listener calls are checked.
 */
package com.SolroRex.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    @Test
    public void rowsShowTheirTextsMarkTheCurrentOneAndReportTapAndLongPress() {
        // A plain Activity is enough to give the adapter a context and a window.
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistExpander(app).withTracks(app, R.array.Audio590536_track_files, R.array.Audio590536_track_titles,
                R.array.Audio590536_track_descriptions, R.array.Audio590536_track_types).build();
        playlist.setCurrentIndex(1);
        final List<Integer> taps = new ArrayList<>();
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(new PlaylistAdapter(app, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                taps.add(position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, int position) {
                // Negating the position keeps long presses apart from taps, except at position 0,
                // where -0 equals 0.
                taps.add(-position);
            }
        }, playlist, R.layout.audio_list_row_audio590536));
        app.setContentView(list);
        // RecyclerView only creates its row views during layout, so without these two calls it
        // would have no children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        // Every track must fit within the 800 px height to have a row view.
        assertEquals(playlist.size(), list.getChildCount());
        TextView title = list.getChildAt(1).findViewById(R.id.row_title);
        assertEquals(playlist.getItem(1).title, title.getText().toString());
        assertEquals(playlist.getItem(1).description,
                ((TextView) list.getChildAt(1).findViewById(R.id.row_description)).getText().toString());
        // Only the current row, index 1, is activated.
        assertTrue(list.getChildAt(1).isActivated() && !list.getChildAt(0).isActivated());
        list.getChildAt(2).performClick();
        list.getChildAt(1).performLongClick();
        // A tap on row 2 records 2, and a long press on row 1 records -1.
        assertEquals(java.util.Arrays.asList(2, -1), taps);
    }
}
