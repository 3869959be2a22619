/*
 * Builds a checkable list of every installed app except this one and marks the packages already
 * stored for forwarding. The whole checked set is written back on each change. onCreate loads the
 * list into the adapter's items once. The adapter's check callback leads to saveSelection, which
 * scans those same items, so the adapter's selected flags are the only record of the choice while
 * the screen is open. The count line is recomputed from the items after the load and after each
 * save.
 */
package com.example.notifysync.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.notifysync.R;
import com.example.notifysync.data.AppForwardingStore;
import com.example.notifysync.ui.widget.EmptyStateView;

import app.mqtt.DelegatingComparator;
import app.reminder2.ForwardAppItem;
import app.reminder2.MemberListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Picker of the apps whose notifications are forwarded. Every installed app is listed, checked
 * ones first, then by label; each check change is saved at once to AppForwardingStore, which the
 * notification collector reads.
 */
public final class AppForwardSettingsActivity extends ComponentActivity {
    public MemberListAdapter adapter;
    public TextView tvSelectedCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_forward_settings);
        findViewById(R.id.btn_forward_back).setOnClickListener(v -> finish());
        tvSelectedCount = findViewById(R.id.tv_forward_selected_count);
        RecyclerView recycler = findViewById(R.id.rv_forward_apps);
        EmptyStateView emptyView = findViewById(R.id.empty_forward_apps);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MemberListAdapter(this::saveSelection);
        recycler.setAdapter(adapter);

        List<ForwardAppItem> apps = loadInstalledApps();
        adapter.items.addAll(apps);
        adapter.notifyDataSetChanged();
        // With no apps the list is hidden, the placeholder shows a hint about the app-list
        // permission, and the count line still shows zero.
        boolean empty = apps.isEmpty();
        recycler.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (empty) {
            emptyView.setContent("未读取到已安装应用", "请在权限设置中允许读取应用列表");
        }
        showSelectedCount();
    }

    /**
     * Installed apps except this one, checked as stored, sorted once on open so rows do not jump
     * while the user ticks them.
     */
    public final List<ForwardAppItem> loadInstalledApps() {
        PackageManager pm = getPackageManager();
        Set<String> selected = AppForwardingStore.INSTANCE.getSelectedPackages(this);
        List<ForwardAppItem> apps = new ArrayList<>();
        // Flag 0 asks for no extra metadata. On newer Android versions the result holds only the
        // packages this app is allowed to see.
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            if (info.packageName.equals(getPackageName())) {
                continue;
            }
            String label = String.valueOf(info.loadLabel(pm));
            apps.add(new ForwardAppItem(info.packageName, label, selected.contains(info.packageName)));
        }
        // Boolean order puts false before true, so negating selected places checked apps, which
        // map to false, ahead of unchecked ones.
        Comparator<ForwardAppItem> checkedFirst = Comparator.comparing(item -> !item.selected);
        Collections.sort(apps, new DelegatingComparator(1, checkedFirst));
        return apps;
    }

    /**
     * Called by AppCheckListener after a real check change.
     */
    public final void saveSelection() {
        // The set is rebuilt from all items instead of adding or removing one package, so the
        // saved set matches the list. Unticking the last app saves an empty set.
        Set<String> packages = new HashSet<>();
        for (Object o : adapter.items) {
            ForwardAppItem item = (ForwardAppItem) o;
            if (item.selected) {
                packages.add(item.packageName);
            }
        }
        AppForwardingStore.INSTANCE.saveSelectedPackages(this, packages);
        showSelectedCount();
    }

    public final void showSelectedCount() {
        int count = 0;
        for (Object o : adapter.items) {
            if (((ForwardAppItem) o).selected) {
                count++;
            }
        }
        tvSelectedCount.setText("已选择 " + count + " 个应用，勾选的应用通知会转发到组内设备");
    }
}
