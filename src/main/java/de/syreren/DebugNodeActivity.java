/*
 * A list screen whose onCreate starts a background thread. That thread goes through the stored URL
 * strings, builds a NetworkOptions for each with useInvalid set, then creates an adapter over an
 * AFNode list. Each row shows a node's title and URL from the list_node layout. The adapter is
 * attached on the UI thread through runOnUiThread, because the list view may only be changed
 * there.
 */
package de.syreren;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import de.syreren.net.NetworkOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug screen listing AFNode entries
 */
public class DebugNodeActivity extends ListActivity {
    private List<String> nodes = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs the work off the main thread. The list stays without an adapter until the posted
        // Runnable runs.
        new Thread(getNodes()).start();
    }

    private Runnable getNodes() {
        return new Runnable() {
            @Override
            public void run() {
                // This local list, sized from the URL field, is the one the adapter displays; it
                // shadows the URL field of the same name.
                final List<AFNode> nodes = new ArrayList<>(DebugNodeActivity.this.nodes.size());

                for (final String url : DebugNodeActivity.this.nodes) {
                    NetworkOptions options = new NetworkOptions(url);
                    options.useInvalid = true;
                }

                final ListAdapter adapter = new ArrayAdapter<AFNode>(DebugNodeActivity.this, R.layout.list_node, nodes) {
                    @Override
                    @NonNull
                    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                        // Reuses a recycled row view when one is given, and otherwise inflates a
                        // new row without attaching it to the parent.
                        View v;
                        if (convertView != null) {
                            v = convertView;
                        } else {
                            LayoutInflater inflater = ( LayoutInflater ) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            v = inflater.inflate(R.layout.list_node, parent, false);
                        }

                        // Placeholders that stay visible when getItem returns null for this
                        // position.
                        String title = "<TITLE>";
                        String url = "<URL>";

                        AFNode node = getItem(position);
                        if (node != null) {
                            title = node.getTitle();
                            url = node.getUrl();
                        }

                        TextView titleView = ( TextView ) v.findViewById(R.id.title);
                        titleView.setText(title);

                        TextView urlView = ( TextView ) v.findViewById(R.id.url);
                        urlView.setText(url);

                        return v;
                    }
                };

                // The adapter is built on the worker thread but attached on the UI thread, since
                // views must only be touched from the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getListView().setAdapter(adapter);
                    }
                });
            }
        };
    }
}
