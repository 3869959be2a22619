/*
 * Binds NotificationEntity rows to item_notification views. items is filled only from outside.
 * Each bind sets the title, content, source line and short time, and attaches a click listener
 * carrying the row's entity, this adapter and kind 1.
 */
package app.reminder2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.notifysync.R;
import com.example.notifysync.data.NotificationEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * RecyclerView adapter of the log list. MainActivity's observers replace items; a row click hands
 * the entry to detailHandler through MainClickListener.
 */
public final class NotificationAdapter extends RecyclerView.Adapter {
    /**
     * Raw list of NotificationEntity; onBindViewHolder casts each element, so nothing else may be
     * put in it.
     */
    public final ArrayList items = new ArrayList();
    public MainActivityCallback detailHandler;
    /**
     * One formatter shared by all rows, which is possible because RecyclerView binds on the main
     * thread. It shows month, day and time without the year.
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault());

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final int getItemCount() {
        return this.items.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        Holder holder = (Holder) viewHolder;
        NotificationEntity entity = (NotificationEntity) this.items.get(i);
        Intrinsics.checkNotNullParameter(entity, "item");
        // A row without a title shows its package name instead.
        String title = entity.getTitle();
        holder.titleView.setText(StringsKt.isBlank(title) ? entity.getPackageName() : title);
        holder.contentView.setText(entity.getContent());
        String source = entity.getSourceDeviceName();
        // With a source name the line reads "name · package"; without one only the package name is
        // shown.
        holder.sourceView.setText(StringsKt.isBlank(source) ? entity.getPackageName() : source + " · " + entity.getPackageName());
        holder.timeView.setText(this.timeFormat.format(new Date(entity.getTimestamp())));
        // A new listener is set on every bind, since a recycled holder gets a different entity
        // each time.
        holder.itemView.setOnClickListener(new MainClickListener(1, this, entity));
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
        return new Holder(view);
    }

    /** The four text views of one row. */
    public static final class Holder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView contentView;
        public final TextView sourceView;
        public final TextView timeView;

        /**
         * Looks the views up once, so binding does no findViewById.
         */
        public Holder(View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.tv_notification_title);
            this.contentView = (TextView) view.findViewById(R.id.tv_notification_content);
            this.sourceView = (TextView) view.findViewById(R.id.tv_notification_source);
            this.timeView = (TextView) view.findViewById(R.id.tv_notification_time);
        }
    }
}
