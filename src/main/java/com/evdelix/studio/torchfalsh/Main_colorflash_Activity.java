/*
 * Builds the main screen: four buttons start the blink service with a Feature name, one opens the
 * colour light, and a list shows every launchable app with a switch. Each switch's state is stored
 * under that app's package name. The app list is read once per process. onCreate reuses the copy
 * kept on GlobalApp; otherwise LoadAppsTask builds it off the main thread, and onApplicationLoad
 * stores it on GlobalApp and pushes it into the adapter. The adapter is created before any list
 * exists, so it starts bound to the empty field and is refreshed through update.
 */
package com.evdelix.studio.torchfalsh;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;

import com.evdelix.studio.torchfalsh.Model.InstalledAppsData;
import com.evdelix.studio.torchfalsh.Services.CameraBlinkFlashServices;
import com.evdelix.studio.torchfalsh.adapter.AdaptorInstalledApps;
import com.evdelix.studio.torchfalsh.customevent.OnApplicationLoadReceiver;

import java.util.ArrayList;

/**
 * Main screen: the test flash buttons, the colour screen light, and the launchable apps whose
 * notifications may flash.
 */
public class Main_colorflash_Activity extends AppCompatActivity implements OnApplicationLoadReceiver, View.OnClickListener {
    /**
     * Starts empty and is replaced, not filled, by onApplicationLoad; the switch listener reads
     * this field when clicked, so it indexes whichever list is current.
     */
    ArrayList<InstalledAppsData> installedAppsList = new ArrayList<>();
    AdaptorInstalledApps adaptorInstalledApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_colorflash);

        findViewById(R.id.btnColorScreen).setOnClickListener(this);
        findViewById(R.id.btnTest).setOnClickListener(this);
        findViewById(R.id.btnSmsTest).setOnClickListener(this);
        findViewById(R.id.btnNonStop).setOnClickListener(this);
        findViewById(R.id.btnSos).setOnClickListener(this);

        // The switch's tag holds its row's position.
        adaptorInstalledApps = new AdaptorInstalledApps(this, installedAppsList, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag must be set on every switch the adapter builds, because a null tag would
                // fail the Integer unboxing here.
                String packageName = installedAppsList.get((Integer) v.getTag()).getPackageName();
                // Stores the switch's new state under the bare package name, for example
                // com.example.chat → true, which is the key the notification path checks for that
                // app.
                Shared.getInstance().saveBooleanToPreferences(packageName, ((SwitchCompat) v).isChecked(), Main_colorflash_Activity.this);
            }
        });
        ((ListView) findViewById(R.id.installedAppsList)).setAdapter(adaptorInstalledApps);

        // With a cached list the package scan is skipped, so an app installed after the first load
        // does not appear until the process restarts.
        ArrayList<InstalledAppsData> loadedList = ((GlobalApp) getApplication()).getInstalledAppsList();
        if (loadedList != null) {
            onApplicationLoad(loadedList);
        } else {
            // The activity itself is the receiver, so the task holds it until onPostExecute runs.
            new LoadAppsTask(getPackageManager(), this).execute();
        }

        // Asked on every creation until both are granted; request code 1 has no result handler
        // here.
        if (!Shared.getInstance().hasPermissionsGranted(Shared.getInstance().PHONE, this)) {
            ActivityCompat.requestPermissions(this, Shared.getInstance().PHONE, 1);
        }
    }

    /**
     * Runs on the main thread, from onCreate or from onPostExecute. It caches the list first so
     * later screens reuse it, then swaps the field and the adapter data together so positions and
     * switch tags match.
     */
    @Override
    public void onApplicationLoad(ArrayList<InstalledAppsData> installedAppsList) {
        ((GlobalApp) getApplication()).setInstalledAppsList(installedAppsList);
        this.installedAppsList = installedAppsList;
        adaptorInstalledApps.update(installedAppsList);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnColorScreen:
                startActivity(new Intent(this, ColorScreenLight.class));
                break;
            case R.id.btnTest:
                startFlash(Feature.TEST);
                break;
            case R.id.btnSmsTest:
                startFlash(Feature.SMS_TEST);
                break;
            case R.id.btnNonStop:
                startFlash(Feature.NON_STOP);
                break;
            case R.id.btnSos:
                startFlash(Feature.SOS);
                break;
        }
    }

    /**
     * A call that ended leaves pref_call_off_key set, which would stop the blink loop at once.
     */
    private void startFlash(Feature feature) {
        Shared.getInstance().saveBooleanToPreferences(getString(R.string.pref_call_off_key), false, this);
        // Passes the constant's name, for example "SOS", and picks the service by its simple class
        // name inside the Services package.
        Shared.getInstance().startFlashBlinkService(feature.name(), this, CameraBlinkFlashServices.class.getSimpleName());
    }

    /**
     * Reads the launchable apps off the main thread and hands them to the receiver on it.
     */
    static class LoadAppsTask extends AsyncTask<Void, Void, ArrayList<InstalledAppsData>> {
        PackageManager packageManager;
        OnApplicationLoadReceiver receiver;

        LoadAppsTask(PackageManager packageManager, OnApplicationLoadReceiver receiver) {
            this.packageManager = packageManager;
            this.receiver = receiver;
        }

        @Override
        protected ArrayList<InstalledAppsData> doInBackground(Void... voids) {
            ArrayList<InstalledAppsData> list = new ArrayList<>();
            // Only MAIN/LAUNCHER activities are listed, so a package with two launcher activities
            // gives two rows sharing one switch key.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            for (ResolveInfo info : packageManager.queryIntentActivities(launcher, 0)) {
                Drawable icon = info.loadIcon(packageManager);
                // Drawables with no intrinsic size report -1, and createBitmap rejects sizes of
                // zero or less, so each side is clamped to at least 1 pixel.
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
                // A drawable paints into its bounds, so the bounds must match the bitmap before
                // draw.
                icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                icon.draw(new Canvas(bitmap));
                list.add(new InstalledAppsData(info.loadLabel(packageManager).toString(), info.activityInfo.packageName, bitmap));
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<InstalledAppsData> list) {
            // Delivered on the main thread, so the receiver may update its views directly.
            receiver.onApplicationLoad(list);
        }
    }
}
