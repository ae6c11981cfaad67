/*
 * Feeds a list of StickerPack items to an AdapterView. For each row it builds a fresh view that
 * shows the pack's profile image and five sticker previews, loaded by Picasso from their strings,
 * along with the title and subtitle. The list passed in is kept by reference, so getCount and
 * getItem always read the caller's current list.
 */
package com.weltera.stickersespanol;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PackListAdapter extends BaseAdapter {

    private ArrayList<StickerPack> items;
    private Context context;
    public PackListAdapter(ArrayList<StickerPack> items, Context context){
        this.items = items;
        this.context=context;
    }

    /**
     * Empty strings are skipped and leave the ImageView as inflated. A null src throws
     * NullPointerException at isEmpty, so callers must pass non-null strings.
     */
    private void loadImage(String src, ImageView image){

        if(!src.isEmpty()){

            Picasso.with(context).load(src).into(image);
        }


    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public StickerPack getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {

        StickerPack item = getItem(i);
        LayoutInflater l = LayoutInflater.from(context);

        // A new row is inflated on every call, and the recycled view argument is not reused.
        View pack = l.inflate(R.layout.item,null);

        ImageView perfil = pack.findViewById(R.id.imageViewPerfil);
        ImageView sticker1 = pack.findViewById(R.id.imageView);
        ImageView sticker2 = pack.findViewById(R.id.imageView2);
        ImageView sticker3 = pack.findViewById(R.id.imageView3);
        ImageView sticker4 = pack.findViewById(R.id.imageView4);
        ImageView sticker5 = pack.findViewById(R.id.imageView5);
        TextView title = pack.findViewById(R.id.textView3);
        TextView description = pack.findViewById(R.id.textView2);

        loadImage(item.getProfileImage(),perfil);
        loadImage(item.getImage1(),sticker1);
        loadImage(item.getImage2(),sticker2);
        loadImage(item.getImage3(),sticker3);
        loadImage(item.getImage4(),sticker4);
        loadImage(item.getImage5(),sticker5);
        title.setText(item.getTitle());
        description.setText(item.getSubtitle());
        return pack;
    }
}
