/*
 * Shows sticker images from a list of URL strings in a RecyclerView grid. Each item view holds one
 * ImageView, and binding hands that position's URL to Picasso, with a callback that only logs
 * success or failure. The list is kept by reference, so its size and order drive the item count
 * and positions.
 */
package com.weltera.stickersespanol;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class StickerGridAdapter extends RecyclerView.Adapter<StickerGridAdapter.StickerViewHolder> {

    private Context context;
    private List<String> stickerUrls;

    public StickerGridAdapter(List<String> stickerUrls) {
        this.stickerUrls = stickerUrls;
    }

    @Override
    public int getItemCount() {
        return stickerUrls.size();
    }

    @Override
    public void onBindViewHolder(@NonNull StickerViewHolder holder, int position) {
        holder.bindSticker(stickerUrls.get(position));
    }

    @NonNull
    @Override
    public StickerViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        // Stores the parent's context for loadSticker. It is set here, before any holder can be
        // bound.
        context = viewGroup.getContext();
        // Inflates with a null parent, so layout params from the item's root element are not
        // applied against the RecyclerView.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_sticker, null, false);

        return new StickerViewHolder(v);
    }

    public class StickerViewHolder extends RecyclerView.ViewHolder {

        ImageView stickerImage;

        public StickerViewHolder(@NonNull View itemView) {
            super(itemView);

            stickerImage = itemView.findViewById(R.id.stickerImg);

        }

        private void loadSticker(String src, ImageView sticker) {

            // Empty URLs are skipped and leave the image as inflated. A null URL throws
            // NullPointerException.
            if (!src.isEmpty()) {

                // Loads asynchronously into the view. The callback only logs, so a failed download
                // leaves the ImageView unchanged.
                Picasso.with(context).load(src).into(sticker, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i("LOG_APP-", "Descarga realizada de " + src);
                    }

                    @Override
                    public void onError() {
                        Log.e("LOG_APP-", "Descarga fallida de " + src);
                    }
                });
            }

        }

        public void bindSticker(String src) {
            loadSticker(src, stickerImage);
        }
    }
}
