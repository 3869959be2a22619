/*
 * Supplies rows to a RecyclerView for one of two lists, depending on which constructor built it.
 * The no-argument constructor gives mode 0, which shows group members with name, battery and
 * charging text, last activity time and screen state. The callback constructor gives mode 1, which
 * shows apps with label, package, icon and a selection checkbox. Both modes keep their rows in the
 * same untyped items list and use ScreenStateHelper as the binding, filling its four views
 * differently per mode. In mode 1 each bind attaches a row click listener and an AppCheckListener,
 * which reports selection changes to the callback stored in the dateFormat field.
 */
package app.reminder2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.mqtt.GroupMember;
import app.notify.util.NotifyUtils;
import com.example.notifysync.R;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView.Adapter;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import com.example.notifysync.util.ScreenStateHelper;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class MemberListAdapter extends Adapter {
    // 0: group member list, 1: forwarded app list
    public final int mode;
    /**
     * Holds GroupMember objects in mode 0 and ForwardAppItem objects in mode 1. Binding casts each
     * element to the type for the current mode, so mixing types throws ClassCastException.
     */
    public final ArrayList items;
    // date format in mode 0, selection callback in mode 1
    public final Serializable dateFormat;

    public MemberListAdapter() {
        super();
        this.mode = 0;
        this.items = new ArrayList();
        // The pattern gives year-month-day and 24-hour time with seconds, in the device's default
        // locale.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    }

    public MemberListAdapter(SelectionChangeCallback selectionCallback) {
        super();
        this.mode = 1;
        this.items = new ArrayList();
        this.dateFormat = selectionCallback;
    }

    @Override
    public final int getItemCount() {
        switch (this.mode) {
            case 0:
                return this.items.size();
            default:
                return this.items.size();
        }
    }

    @Override
    public final void onBindViewHolder(ViewHolder viewHolder, int i) {
        Drawable icon;
        switch (this.mode) {
            case 0:
                // This cast holds because mode 0 creates LinearViewHolder instances in
                // onCreateViewHolder.
                LinearViewHolder linearViewHolder = (LinearViewHolder) viewHolder;
                GroupMember member = (GroupMember) this.items.get(i);
                Intrinsics.checkNotNullParameter(member, "member");
                ScreenStateHelper binding = linearViewHolder.binding;
                Context context = binding.root.getContext();
                String deviceName = member.deviceName;
                boolean isSelf = member.isSelf;
                if (isSelf) {
                    // The local device's name gets a suffix that marks it as this device.
                    deviceName = deviceName + " (本机)";
                }
                ((TextView) binding.titleView).setText(deviceName);
                CharSequence remoteText = "远程";
                int batteryPct = member.batteryLevel;
                boolean isCharging = member.isCharging;
                // Battery text appears only for a level from 0 to 100, and charging text appears
                // whenever the device is charging. With neither, the detail line shows the fixed
                // prefix alone.
                if ((batteryPct >= 0 && batteryPct < 101) || isCharging) {
                    String text = "";
                    // Levels outside 0 to 100, such as -1, give an empty battery part. For level
                    // 40 while charging, the text is the prefix, then the battery part with 40%,
                    // then the charging part.
                    String batteryText = (batteryPct < 0 || batteryPct >= 101) ? "" : " 电量:" + batteryPct + "%";
                    if (isCharging) {
                        text = " 充电中";
                    }
                    StringBuilder stringBuilder = new StringBuilder("远程");
                    stringBuilder.append(batteryText);
                    stringBuilder.append(text);
                    String fullText = stringBuilder.toString();
                    SpannableString spannableString = new SpannableString(fullText);
                    int start;
                    int end;
                    if (batteryText.length() > 0) {
                        // The battery span starts right after the prefix. With the 2-character
                        // prefix and a 7-character battery part for 40%, it covers indices 2 up to
                        // 9.
                        start = "远程".length();
                        end = batteryText.length() + start;
                        // low, medium and normal battery colours
                        int resColor = batteryPct <= 25 ? 2131034883 : batteryPct <= 50 ? 2131034871 : 2131034214;
                        // 25 takes the first colour, 26 to 50 the second, and 51 to 100 the third.
                        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, resColor)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (text.length() > 0) {
                        // The charging span runs from the end of the battery part to the end of
                        // the text. With no battery part, it starts right after the prefix. It
                        // uses the same colour resource as the highest battery band.
                        start = "远程".length();
                        end = batteryText.length() + start;
                        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, 2131034214)), end, fullText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new StyleSpan(Typeface.BOLD), end, fullText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    remoteText = spannableString;
                }
                ((TextView) binding.detailView).setText(remoteText);
                String timeStr;
                long lastActiveAt = member.lastActiveAt;
                // A zero or negative timestamp means nothing has been recorded, so a fixed message
                // is shown instead. The wording differs for the local device, which reports
                // connection, and for other members, which report activity.
                if (lastActiveAt <= 0) {
                    timeStr = isSelf ? "最近连接：暂无成功连接记录" : "最近活跃：暂无消息记录";
                } else {
                    timeStr = (isSelf ? "最近连接：" : "最近活跃：").concat(
                            ((SimpleDateFormat) linearViewHolder.adapter.dateFormat).format(new Date(lastActiveAt)));
                }
                ((TextView) binding.subtitleView).setText(timeStr);
                // Screen on and screen off each map to a label and a colour resource. The
                // screen-on colour is the same resource used for normal battery.
                Pair statusPair = member.screenOn ? new Pair("亮屏", Integer.valueOf(2131034214)) : new Pair("锁屏", Integer.valueOf(2131034211));
                String statusLabel = (String) statusPair.getFirst();
                int statusColor = ((Number) statusPair.getSecond()).intValue();
                TextView statusText = (TextView) binding.stateView;
                statusText.setText(statusLabel);
                statusText.setTextColor(ContextCompat.getColor(context, statusColor));
                return;
            default:
                AppViewHolder appViewHolder = (AppViewHolder) viewHolder;
                ForwardAppItem item = (ForwardAppItem) this.items.get(i);
                Intrinsics.checkNotNullParameter(item, "item");
                ScreenStateHelper appBinding = appViewHolder.binding;
                TextView labelText = (TextView) appBinding.titleView;
                ImageView imageView = (ImageView) appBinding.detailView;
                labelText.setText(item.label);
                TextView packageText = (TextView) appBinding.subtitleView;
                String packageName = item.packageName;
                packageText.setText(packageName);
                CheckBox checkBox = (CheckBox) appBinding.stateView;
                // The old listener is removed before setChecked. Otherwise a recycled row's
                // previous AppCheckListener would fire and change another item's selection.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(item.selected);
                LinearLayout root = appBinding.root;
                PackageManager packageManager = root.getContext().getPackageManager();
                try {
                    // A package that is not installed throws NameNotFoundException. The bind then
                    // shows no icon instead of failing.
                    icon = packageManager.getApplicationIcon(packageName);
                    Intrinsics.checkNotNullExpressionValue(icon, "getApplicationIcon(...)");
                } catch (PackageManager.NameNotFoundException unused) {
                    icon = null;
                }
                imageView.setImageDrawable(icon);
                // New listeners are created on every bind, so each one holds the item currently at
                // this position rather than a recycled row's old item.
                root.setOnClickListener(new MainClickListener(0, appViewHolder, item));
                checkBox.setOnCheckedChangeListener(new AppCheckListener(item, appViewHolder.adapter));
                return;
        }
    }

    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(viewGroup, "parent");
                // Each required child is looked up in turn, and missingId tracks the one being
                // checked, so the exception names the first absent view.
                View memberView = LayoutInflater.from(viewGroup.getContext()).inflate(2131427382, viewGroup, false);
                int missingId = R.id.member_battery;
                TextView batteryView = (TextView) NotifyUtils.findViewInChildren(memberView, R.id.member_battery);
                if (batteryView != null) {
                    missingId = R.id.member_last_seen;
                    TextView lastSeenView = (TextView) NotifyUtils.findViewInChildren(memberView, R.id.member_last_seen);
                    if (lastSeenView != null) {
                        missingId = R.id.member_name;
                        TextView nameView = (TextView) NotifyUtils.findViewInChildren(memberView, R.id.member_name);
                        if (nameView != null) {
                            missingId = R.id.member_status;
                            TextView statusView = (TextView) NotifyUtils.findViewInChildren(memberView, R.id.member_status);
                            if (statusView != null) {
                                return new LinearViewHolder(this, new ScreenStateHelper((LinearLayout) memberView, batteryView, lastSeenView, nameView, statusView, 1));
                            }
                        }
                    }
                }
                // Reached when any lookup returns null. The message carries that view's resource
                // name.
                throw new NullPointerException("Missing required view with ID: ".concat(memberView.getResources().getResourceName(missingId)));
            default:
                Intrinsics.checkNotNullParameter(viewGroup, "parent");
                // Mode 1 inflates a different layout and checks its four children in the same way.
                View appView = LayoutInflater.from(viewGroup.getContext()).inflate(2131427383, viewGroup, false);
                int appMissingId = R.id.fw_appCheck;
                CheckBox checkBox = (CheckBox) NotifyUtils.findViewInChildren(appView, R.id.fw_appCheck);
                if (checkBox != null) {
                    appMissingId = R.id.fw_appIcon;
                    ImageView iconView = (ImageView) NotifyUtils.findViewInChildren(appView, R.id.fw_appIcon);
                    if (iconView != null) {
                        appMissingId = R.id.fw_appLabel;
                        TextView labelView = (TextView) NotifyUtils.findViewInChildren(appView, R.id.fw_appLabel);
                        if (labelView != null) {
                            appMissingId = R.id.fw_appPackage;
                            TextView packageView = (TextView) NotifyUtils.findViewInChildren(appView, R.id.fw_appPackage);
                            if (packageView != null) {
                                return new AppViewHolder(this, new ScreenStateHelper((LinearLayout) appView, checkBox, iconView, labelView, packageView, 2));
                            }
                        }
                    }
                }
                // The exception names the first of the checkbox, icon, label and package views
                // that was not found.
                throw new NullPointerException("Missing required view with ID: ".concat(appView.getResources().getResourceName(appMissingId)));
        }
    }
}
