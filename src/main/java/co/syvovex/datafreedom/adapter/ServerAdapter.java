/*
 * Builds its rows in code rather than from a layout, which is why the super constructor gets
 * resource 0. getDropDownView reuses getView, so the spinner and its list look the same.
 */
package co.syvovex.datafreedom.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.syvovex.datafreedom.model.Server;

import java.util.ArrayList;

/**
 * Shows each server's flag and title, in the spinner and in its drop-down.
 */
public class ServerAdapter extends ArrayAdapter<Server> {

    public ServerAdapter(Context context, ArrayList<Server> servers) {
        super(context, 0, servers);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
        Server server = getItem(position);
        // The flag is looked up by drawable name at run time. An unknown name yields 0, which
        // setCompoundDrawablesWithIntrinsicBounds treats as no drawable.
        int flag = getContext().getResources().getIdentifier(server.flag, "drawable", getContext().getPackageName());
        view.setText(server.title);
        view.setCompoundDrawablesWithIntrinsicBounds(flag, 0, 0, 0);
        view.setCompoundDrawablePadding(24);
        // These padding values are pixels, not dp.
        view.setPadding(24, 24, 24, 24);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
