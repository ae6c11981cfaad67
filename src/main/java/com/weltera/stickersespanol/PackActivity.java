/*
 * Shows one sticker pack's tray image, name and author, and a three-column grid of its stickers.
 * It rebuilds the pack from the JSON string and identifier passed in the launching intent. Its
 * download button hands the row position it was given to MainActivity's shared instance, so the
 * install runs through the list screen's ad and download flow.
 */
package com.weltera.stickersespanol;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackActivity extends AppCompatActivity{
    private TextView packNameView;
    private TextView authorView;
    private RecyclerView stickerGrid;
    private PackDetails pack;
    private int position;
    private AdView mAdView;
    private JSONObject packsJson;

    /**
     * Searches sticker_packs in order for the first matching identifier. It builds full URLs as
     * stickersUrl + identifier + "/" + file name and keeps the bare file names in a parallel list.
     * It returns null when nothing matches or when a key is missing, since the JSONException is
     * caught here.
     */
    public PackDetails findPack(String identifier){
        JSONArray packsArray= null;
        try {
            packsArray = packsJson.getJSONArray("sticker_packs");
            JSONObject currentPack;
            JSONObject currentSticker;
            JSONArray stickersArray;

            for(int i=0; i<packsArray.length();i++){
                currentPack=packsArray.getJSONObject(i);
                if(currentPack.getString("identifier").equals(identifier)){
                    ArrayList<String> stickerPaths=new ArrayList<>();
                    ArrayList<String> stickersNames=new ArrayList<>();
                    stickersArray=currentPack.getJSONArray("stickers");
                    for(int j=0; j<stickersArray.length(); j++){
                        currentSticker=stickersArray.getJSONObject(j);
                        stickerPaths.add(MainActivity.stickersUrl+currentPack.getString("identifier")+"/"+currentSticker.getString("image_file"));
                        stickersNames.add(currentSticker.getString("image_file"));
                    }
                    String minPath=MainActivity.stickersUrl+currentPack.getString("identifier")+"/"+currentPack.getString("tray_image_file");
                    return new PackDetails(currentPack.getString("name"),currentPack.getString("publisher"),currentPack.getString("identifier"),
                            currentPack.getString("tray_image_file"),minPath,stickersNames,stickerPaths);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void buttonOnClick(View v) {
        // Reads the installing flag from the list screen's instance, so both screens share one
        // guard against starting a second install.
        if(!MainActivity.getInstance().installing) {
            try {
                MainActivity.getInstance().showAdAndDownload(position);
            } catch (JSONException e) {
                Log.e("LOG_APP","Error: "+e.getMessage());
            }
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pack);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // The extra holds MainActivity's entire response as a string. If it cannot be parsed,
            // the JSONException catch skips the rest of the setup and the views stay unfilled.
            packsJson = new JSONObject(getIntent().getStringExtra("data"));
            pack=findPack(getIntent().getStringExtra("identifier"));
            // Defaults to -1 when the extra is absent. This value is what buttonOnClick passes on
            // to showAdAndDownload.
            position=getIntent().getIntExtra("position",-1);

            // A non-numeric identifier throws NumberFormatException, which the JSONException catch
            // does not handle.
            Integer.parseInt(getIntent().getStringExtra("identifier"));
            ImageView trayImage=findViewById(R.id.tray_image);
            // Picasso loads the tray image from its server URL into the view asynchronously.
            Picasso.with(this).load(pack.getTrayImageUrl()).into(trayImage);
            packNameView=findViewById(R.id.pack_name);
            packNameView.setText(pack.getTitle());
            authorView=findViewById(R.id.author);
            authorView.setText(pack.getAuthor());
            // The grid gets the sticker list from the PackDetails built by findPack.
            StickerGridAdapter adapter=new StickerGridAdapter(pack.getStickers());
            stickerGrid=findViewById(R.id.recyclerStickers);
            stickerGrid.setLayoutManager(new GridLayoutManager(this,3));
            stickerGrid.setAdapter(adapter);


            mAdView = findViewById(R.id.adView2);
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Up/Home finishes this activity and returns to the list, which refetches in MainActivity's
     * onStart.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }

    }


}
