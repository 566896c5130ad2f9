/*
 * Feeds a list of AppInfo entries to a list view, one row per entry, showing each app's label and
 * the icon found from its package name.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import selnelix.miband2funcbutton.R;

public class AppListAdapter extends BaseAdapter {
    LayoutInflater inflater;
    ArrayList<AppInfo> items;
    Context context;

    public AppListAdapter(Context ctx, ArrayList<AppInfo> itms)
    {
        context = ctx;
        items = itms;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View rView, ViewGroup parent) {
        View view = rView;
        // Reuses a recycled row when the list view passes one in, and inflates a new row only when
        // none is given.
        if (view == null) {
            view = inflater.inflate(R.layout.app_item, parent, false);
        }
        AppInfo item = (AppInfo) getItem(position);
        ((TextView) view.findViewById(R.id.app_name)).setText(item.label);

        // An app that is no longer installed throws NameNotFoundException; its icon is then
        // cleared so a recycled row does not keep the previous app's icon.
        try {
            PackageManager manager = context.getPackageManager();
            Drawable d = manager.getApplicationIcon(item.packageName);
            ((ImageView)view.findViewById(R.id.app_icon)).setImageDrawable(d);
        }catch (PackageManager.NameNotFoundException e)
        {
            ((ImageView)view.findViewById(R.id.app_icon)).setImageDrawable(null);
        }

        return view;
    }
}
