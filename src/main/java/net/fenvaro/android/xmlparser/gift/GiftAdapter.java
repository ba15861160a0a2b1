/*
 * Binds a list of gifts to rows inflated from layoutRes, which must contain iv_icon and tv_title.
 * Each bind sets the localized title, clears the icon, tags it with the gift's icon URL and asks
 * ImageLoader for the bitmap. A cached bitmap is shown at once; a downloaded one is shown only if
 * the row's tag still matches when it arrives. A tap reads the listener when it happens, so a
 * listener set after binding still receives taps.
 */
package net.fenvaro.android.xmlparser.gift;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import net.fenvaro.android.xmlparser.AppUtils;
import net.fenvaro.android.xmlparser.GiftItem;
import net.fenvaro.android.xmlparser.ImageLoader;
import net.fenvaro.promotionsdk.R;

import java.util.List;

/** Shows gifts in a list, each with its icon and title; a tap hands the gift to the listener. */
public class GiftAdapter extends RecyclerView.Adapter<GiftAdapter.ViewHolder> {
    private final Context context;
    private final List<GiftItem> gifts;
    private final int layoutRes;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(GiftItem giftItem);
    }

    public GiftAdapter(Context context, List<GiftItem> gifts, int layoutRes) {
        this.context = context;
        this.gifts = gifts;
        this.layoutRes = layoutRes;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        GiftItem giftItem = gifts.get(position);
        // The title serves as both the lookup key and the fallback, and the title map is read from
        // resources again on every bind.
        GiftConfig.setTitle(holder.title, GiftConfig.getTitleMap(context), giftItem.getTitle(), giftItem.getTitle());
        // Cleared first, so a recycled row never shows the previous gift's icon while this one
        // loads; a gift without an icon URL tags the row with null and its callback is ignored.
        holder.icon.setImageDrawable(null);
        holder.icon.setTag(giftItem.getIconUrl());
        Bitmap bitmap = new ImageLoader().loadIcon(AppUtils.iconCachePath, giftItem, (url, loaded) -> {
            // The row may show another gift by the time the download ends.
            if (loaded != null && url != null && url.equals(holder.icon.getTag())) {
                holder.icon.setImageBitmap(loaded);
            }
        });
        if (bitmap != null) {
            holder.icon.setImageBitmap(bitmap);
        }
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(giftItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of failing.
        return gifts == null ? 0 : gifts.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_icon);
            title = itemView.findViewById(R.id.tv_title);
        }
    }
}
