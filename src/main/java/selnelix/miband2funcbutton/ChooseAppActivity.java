/*
 * Builds a list of the installed apps that have a launch intent and shows it. A tap stores the
 * chosen package as the custom player, both in the service's static field and in its preferences.
 * It then updates the main screen's label, when that view exists, and closes.
 */
package selnelix.miband2funcbutton;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import unnamed.AppInfo;
import unnamed.AppListAdapter;

/**
 * Lists the installed apps that can be launched. The one picked becomes the custom player that
 * the media keys are sent to.
 */
public class ChooseAppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PackageManager packageManager = getPackageManager();
        final ArrayList<AppInfo> apps = new ArrayList<>();
        // Flag 0 asks for no extra metadata. Apps without a launch intent are left out, so only
        // apps that can be opened are offered.
        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            if (packageManager.getLaunchIntentForPackage(info.packageName) != null) {
                AppInfo app = new AppInfo();
                app.label = packageManager.getApplicationLabel(info).toString();
                app.packageName = info.packageName;
                apps.add(app);
            }
        }

        ListView list = new ListView(this);
        list.setAdapter(new AppListAdapter(this, apps));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list the adapter was given, so the tapped row and
                // the stored entry match.
                AppInfo app = apps.get(position);
                MainService.customPlayerPackage = app.packageName;
                SharedPreferences.Editor editor = MainService.preferences.edit();
                editor.putString("custom_player_package", MainService.customPlayerPackage);
                // commit writes synchronously, so the choice is stored before the screen closes.
                editor.commit();

                if (MainService.customPlayerNameTextView != null)
                    MainService.customPlayerNameTextView.setText(app.label);
                finish();
            }
        });
        setContentView(list);
    }
}
