/*
 * Shows the sticker packs fetched as JSON from the server and installs a chosen pack into
 * WhatsApp. The pack list is fetched from onStart, and from onCreate when storage permission is
 * already granted. Each fetch builds list rows from every pack's tray URL and first five sticker
 * URLs, then saves the raw response as contents.json in the sticker folder. A download button
 * records the row position, shows an interstitial ad if one is loaded, and then, when the ad
 * closes or straight away, queues any missing tray and sticker files with DownloadManager. The
 * installing flag and pendingDownloads tie that step to the broadcast receiver, which sends the
 * enable-pack intent once the last queued file completes.
 */
package com.weltera.stickersespanol;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * appId feeds both the server query string and the local folder name, so changing it also
     * changes where packs are stored.
     */
    public static String appId="4";
    public static String baseUrl="https://stickers.example/app-admin/";
    public static String stickersUrl=baseUrl+"stickers/res/";
    public static String appQuery="?app="+appId;
    public static String contentsFileName="contents.json";
    public static final String stickerFolderName=".appSticker"+appId;
    /**
     * Computed once, when the class loads. downloadSticker passes the same relative path to
     * setDestinationInExternalPublicDir, so its exists() check and the download point at the same
     * file.
     */
    public static final String stickersDirectory = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/WhatsApp Stickers";

    Float price=3.00f;

    /**
     * Static and holds only the most recently enqueued download.
     */
    public static Long downloadId;
    /**
     * Every enqueued download of the pack that has not completed yet; the receiver reacts once the
     * last of them completes, whatever order they finish in.
     */
    static final Set<Long> pendingDownloads = new HashSet<>();
    /**
     * Row index of the pack being installed. showAdAndDownload sets it, and the ad-close listener,
     * downloadAndAddPack and the receiver read it later, so every step acts on the same row.
     */
    private int selectedPosition;

    private InterstitialAd mInterstitialAd;
    public Context appContext=this;
    /**
     * Set true whenever a file is enqueued and false when the last one completes. While it is
     * true, row clicks, download buttons and swipe refresh do nothing.
     */
    public boolean installing;

    SwipeRefreshLayout swipeLayout;

    private AdView mAdView;
    /**
     * Set in onCreate so PackActivity can reach this activity's download flow through getInstance.
     */
    private static MainActivity instance;

    private String adUnitId="ca-app-pub-0000000000000000/0000000000";


    private PackListAdapter adapter;
    private ListView packList;
    /**
     * Holds the last parsed server response. downloadAndAddPack searches it, and row clicks pass
     * it to PackActivity as a string.
     */
    private JSONObject packsJson;
    private RequestQueue requestQueue;
    /**
     * Fires for every completed DownloadManager download on the device; only the completion that
     * empties pendingDownloads triggers the WhatsApp step.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {

            //check if the broadcast message is for our enqueued download
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // remove returns false for downloads not in the set, such as other apps' downloads or
            // the -1 default, so those are ignored. Example: ids 7, 8 and 9 are queued and
            // complete in the order 8, 7, 9. Only the broadcast for 9 removes an id and leaves the
            // set empty.
            if(pendingDownloads.remove(referenceId) && pendingDownloads.isEmpty()){

                Toast.makeText(context, R.string.download_completed, Toast.LENGTH_SHORT).show();
                // The pack is looked up from selectedPosition when the last download completes,
                // not when the downloads were queued.
                addStickerPackToWhatsApp(adapter.getItem(selectedPosition).getTitle(),adapter.getItem(selectedPosition).getIdentifier());
                installing=false;
                Log.i("LOG_APP","Finalizadas todas las descargas e implementadas en whatsapp");
            }

        }

    };

    /**
     * Sends the enable-sticker-pack intent with the pack identifier, this app's content provider
     * authority and the display name as extras. If no activity handles the intent, it shows an
     * error toast and logs the error.
     */
    private void addStickerPackToWhatsApp(String name, String identifier) {
        Intent intent = new Intent();
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", identifier);
        intent.putExtra("sticker_pack_authority", "com.weltera.stickersespanol.stickercontentprovider");
        intent.putExtra("sticker_pack_name", name);
            try {
                startActivityForResult(intent, 200);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
                Log.e("LOG_APP_WHATSAPP","Error: "+ e.getMessage());
            }
    }



    /**
     * Turns the response's sticker_packs array into StickerPack rows and puts a new adapter on the
     * list. Each URL is built as stickersUrl + identifier + "/" + file name. A missing key throws
     * JSONException to the caller, before the adapter is replaced.
     */
    private void loadStickerPacks(JSONObject packs) throws JSONException {
        packsJson=packs;

        ArrayList<StickerPack> listpack=new ArrayList<>();
        ArrayList<String> listImages;

        JSONObject currentPack;
        JSONObject currentSticker;

        JSONArray packsArray=packsJson.getJSONArray("sticker_packs");

        JSONArray stickersArray;
        for(int i=0; i<packsArray.length();i++){
            listImages=new ArrayList<>();
            currentPack=packsArray.getJSONObject(i);
            stickersArray=currentPack.getJSONArray("stickers");
            int limit;
            // Caps the previews at five. A pack with two stickers gets two URLs, then 5 - 2 = 3
            // empty strings from the padding loop below, so indices 0 to 4 always exist for the
            // constructor.
            if(stickersArray.length()>5) {
                limit = 5;
            }else{
                limit=stickersArray.length();
            }
            for(int j=0; j<limit; j++){
                currentSticker=stickersArray.getJSONObject(j);
                listImages.add(stickersUrl+ currentPack.getString("identifier")+"/"+ currentSticker.getString("image_file"));
            }
            if(stickersArray.length()<5){
                for(int j=0;j<5-limit;j++){
                    listImages.add("");
                }
            }
            String miniPath=stickersUrl+ currentPack.getString("identifier")+"/"+currentPack.getString("tray_image_file");
            listpack.add(new StickerPack(miniPath,listImages.get(0),listImages.get(1),listImages.get(2),listImages.get(3),listImages.get(4),
                    currentPack.getString("name"),currentPack.getString("publisher"),currentPack.getString("identifier")));
        }

        //incorporando los datos a la lista de packs
        packList=findViewById(R.id.listPackStikers);
        // A new adapter is built on each fetch. The click listener reads the adapter field at
        // click time, so it always sees the latest list.
        adapter =new PackListAdapter(listpack,this);
        packList.setAdapter(adapter);

        packList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int i, long row) {
                // Blocked during an install. Otherwise the detail screen opens with the whole
                // JSON, the pack identifier and the row index, which it needs to start a download
                // itself.
                if (!installing){
                    Intent intent = new Intent(MainActivity.this, PackActivity.class);
                    intent.putExtra("identifier",adapter.getItem(i).getIdentifier());
                    intent.putExtra("data",packsJson.toString());
                    intent.putExtra("position",i);
                    startActivity(intent);
                }else{
                    Toast.makeText(appContext,R.string.installingWait,Toast.LENGTH_LONG).show();
                }



            }

        });
    }

    /**
     * Finds the pack by identifier and queues its tray image and every sticker that is not yet on
     * disk. If nothing was queued, it sends the add intent at once; otherwise it shows a toast and
     * leaves the add to the receiver. If no pack matches, nothing is queued, so the add intent is
     * sent directly.
     */
    private void downloadAndAddPack(String identifier) throws JSONException {
        //scanning files
            JSONArray packsArray=packsJson.getJSONArray("sticker_packs");
            JSONObject currentPack;
            JSONObject currentSticker;
            JSONArray stickersArray;
            boolean downloaded=false;

            for(int i=0; i<packsArray.length();i++){
                currentPack=packsArray.getJSONObject(i);
                if(currentPack.getString("identifier").equals(identifier)){

                    stickersArray=currentPack.getJSONArray("stickers");
                    //downloading mini pic
                    downloaded=downloadSticker(currentPack.getString("identifier"),currentPack.getString("tray_image_file"));
                    //downloading stickers
                    for(int j=0; j<stickersArray.length(); j++){
                        currentSticker=stickersArray.getJSONObject(j);
                        // A later false result does not reset the flag, so one queued file is
                        // enough to hand the add over to the receiver.
                        if(downloadSticker(currentPack.getString("identifier"),currentSticker.getString("image_file"))) {
                            Log.i("LOG_APP","Dio true");
                            downloaded=true;
                        }
                    }
                    // Stops at the first pack whose identifier matches.
                    break;
                }

            }
        // The intent's name and identifier come from the adapter row at selectedPosition, not from
        // the identifier argument.
        if(downloaded==false){
            addStickerPackToWhatsApp(adapter.getItem(selectedPosition).getTitle(),adapter.getItem(selectedPosition).getIdentifier());
        }else{
            String message = getResources().getString(R.string.download_message);
            Toast.makeText(appContext,adapter.getItem(selectedPosition).getTitle()+" "+message,Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Returns true only when a new download was enqueued. It returns false when the path resolves
     * outside the sticker folder or the file already exists.
     */
    private boolean downloadSticker(String package_id, String sticker_id){
        File stickerFile=new File(stickersDirectory+"/"+stickerFolderName+"/"+package_id+"/"+sticker_id);

        // Runs before any folder is created. A name such as "../x" resolves outside the folder and
        // is rejected.
        if (!isInsideStickerFolder(stickerFile)) {
            Log.e("LOG_APP_","Ruta de sticker no valida: "+package_id+"/"+sticker_id);
            return false;
        }

        // Creates the pack folder first; ensureDirectory prefixes stickersDirectory.
        ensureDirectory(stickerFolderName+"/"+package_id);

        Log.i("LOG_APP_","directory: "+stickersDirectory+"/"+stickerFolderName+"/"+package_id+"/"+sticker_id);

        // Because existing files are skipped, a second install of the same pack only fetches the
        // missing files.
        if (!stickerFile.exists()){
            Uri Download_Uri = Uri.parse(stickersUrl+package_id+"/"+sticker_id);
            DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

            //Restrict the types of networks over which this download may proceed.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            //Set the title of this download, to be displayed in notifications (if enabled).
            request.setTitle("Descarga");
            //Set a description of this download, to be displayed in notifications (if enabled)
            request.setDescription("Pack de stickers");
            //Enable or disable Scanning by MediaScanner service
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            //Set the local destination for the downloaded file to a path within the public external storage directory
            request.setDestinationInExternalPublicDir("/WhatsApp/Media/WhatsApp Stickers/"+stickerFolderName+"/"+package_id,sticker_id);

            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

            downloadId=manager.enqueue(request);
            // Each id goes into the set straight after enqueue. The receiver's isEmpty check then
            // waits for this file as well.
            pendingDownloads.add(downloadId);
            installing=true;
            return true;
        }else{Log.i("LOG_APP_","El archivo ya existe");return false;}

    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The added
     * separator makes the base folder itself fail, and so does a sibling such as ".appSticker40".
     * An IOException counts as outside.
     */
    private boolean isInsideStickerFolder(File file) {
        try {
            String base = new File(stickersDirectory, stickerFolderName).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Fetches only when no install is running. The spinner is always hidden after 4000 ms, whether
     * or not the request has finished.
     */
    private void setupSwipeRefresh() {

        // Lookup the swipe container view
        swipeLayout = findViewById(R.id.Swipe);
        // Setup refresh listener which triggers new data loading
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!installing)fetchPacks();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeLayout.setRefreshing(false);
                    }
                }, 4000);
            }
        });
    }

    /**
     * Deletes children depth-first so the directory is empty when its own delete runs.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles()){
                deleteRecursive(child);
                Log.i("LOG_APP","archivo borrado: "+child);
            }

        fileOrDirectory.delete();
        Log.i("LOG_APP","Directorio borrado");
    }

    /**
     * Returns true when the folder was missing and mkdirs was called, and false when it already
     * existed.
     */
    public boolean ensureDirectory(String folderName){
        File dir=new File(stickersDirectory+ File.separator+folderName);
        if(!dir.exists()){
            dir.mkdirs();
            return true;
        }
        return false;
    }

    /**
     * Bound to a button inside a list row. It climbs four parents to reach the ListView and maps
     * the button's parent to a row position, so it depends on how deeply the row layout nests the
     * button.
     */
    public void buttonOnClick(View v) {
        //get item position
        int position = ((ListView) v.getParent().getParent().getParent().getParent()).getPositionForView((View) v.getParent());
        if(!installing) {
            try {
                showAdAndDownload(position);
            } catch (JSONException e) {
                Log.e("LOG_APP","Error: "+e.getMessage());
            }
        }

    }

    /**
     * Stores the position first, because the download may start later from the interstitial's
     * onAdClosed listener. PackActivity also calls this with its own row index.
     */
    public void showAdAndDownload(int position) throws JSONException {
        selectedPosition=position;
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
            downloadAndAddPack(adapter.getItem(selectedPosition).getIdentifier());
        }
    }

    public boolean checkStoragePermission(){
        Log.i("LOG_APP","Entro a la comprobación de permisos");
        // Only WRITE_EXTERNAL_STORAGE is requested, under code 1000, and
        // onRequestPermissionsResult fetches once it is granted. Below API 23 it fetches directly.
        if(Build.VERSION.SDK_INT >= 23){
            // Requests permission when read or write is denied; once both are granted, the packs
            // are fetched.
            if( (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_DENIED)
                    || (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_DENIED)
            ){
                Log.i("LOG_APP","Permisos negados");
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1000);
                return false;
            }else {
                Log.i("LOG_APP","Permisos concedidos");
                fetchPacks();
                return true;
            }
        }else{
            fetchPacks();
            Log.i("LOG_APP","Permisos concedidos 2");
            return true;
        }
    }
    /**
     * Deletes a folder named appSticker under the stickers directory if it exists. It then sends a
     * GET to stickersUrl + appQuery on a queue that is created once and reused. A failed request
     * leaves the screen as it was, because the error listener is empty.
     */
    public void fetchPacks(){
        //Borrar la carpeta de stickers descargados y recrear
        File directory = new File(stickersDirectory, "appSticker");
        if(directory.exists()){
            deleteRecursive(directory);
        }
        if(requestQueue==null) requestQueue = Volley.newRequestQueue(this);
        Log.i("LOG_APP","paso por main controller");
        // Casting null to JSONObject selects the Volley constructor that takes a request body;
        // passing null sends none.
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, stickersUrl+appQuery, (JSONObject) null, new Response.Listener<JSONObject>() {
            /**
             * Called when a response is received.
             *
             * @param response
             */
            @Override
            public void onResponse(JSONObject response) {

                try {
                    Log.i("LOG_APP","descargado desde Main controller: "+response);
                    Log.i("LOG_APP","PERMISOS DE ESCRITURA CONCEDIDOS");
                    // Builds the list first, then writes the raw response to contents.json in the
                    // sticker folder, so a failed write still shows the list.
                    loadStickerPacks(response);
                    File folder = new File(stickersDirectory, stickerFolderName);
                    if(!folder.exists()){
                        folder.mkdirs();
                    }
                    Log.i("LOG_APP","existencia del folder: "+folder.exists());
                    File jsonFile = new File(folder, contentsFileName);
                    FileWriter writer = new FileWriter(jsonFile);
                    writer.append(response.toString());
                    writer.flush();
                    writer.close();
                    Log.i("LOG_APP","Archivo "+contentsFileName+" creado");
                } catch (IOException e) {
                    Log.e("LOG_APP","Error desde Main controller: "+e.getMessage());
                } catch (JSONException e) {
                    Log.e("LOG_APP","Error desde Main controller:"+e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            /**
             * Callback method that an error has been occurred with the
             * provided error code and optional user-readable message.
             * @param error
             */
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        requestQueue.add(objectRequest);
    }
    /**
     * Sets instance and registers the receiver before anything can enqueue a download. The
     * interstitial listener loads the next ad when the current one closes, then downloads the pack
     * at selectedPosition, which showAdAndDownload set before showing the ad.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        installing=false;
        setContentView(R.layout.activity_main);
        registerReceiver(downloadReceiver,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        checkStoragePermission();

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(adUnitId);
        mInterstitialAd.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
                try {
                    downloadAndAddPack(adapter.getItem(selectedPosition).getIdentifier());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        // Load an ad into the AdMob banner view.
        mAdView = findViewById(R.id.adView);
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        setupSwipeRefresh();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate, so completions broadcast after this do
        // not reach this activity.
        unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if(requestCode==1000){
            // grantResults[0] is the single permission requested in checkStoragePermission. An
            // empty array is treated like a denial.
            if((grantResults.length>0)&& (grantResults[0]==PackageManager.PERMISSION_GRANTED)){
                Log.i("LOG_APP","Permisos concedidos 3");
                fetchPacks();
            }
            else
            {
                Toast.makeText(this,R.string.permission_fail,Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPause() {
        Log.i("LOG_APP_LIFE","entro en onPause");
        super.onPause();
    }
    @Override
    public void onStop() {
        Log.i("LOG_APP_LIFE","entro en onStop");
        super.onStop();
    }
    /**
     * Fetches on every start, so coming back from PackActivity or from the background reloads the
     * list. On a first launch with permission already granted, onCreate and onStart each send a
     * fetch.
     */
    @Override
    public void onStart(){
        super.onStart();
        fetchPacks();

    }
}
