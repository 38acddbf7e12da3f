/*
 * Builds a ListView of ads loaded through the plug-in and logs every ad and media event under the
 * tag example. onCreate initialises GDTADManager, stores the server address, sets up the list and
 * asks NativeMediaAD for 10 ads with this activity as listener; onADEvent refills ads and resets
 * the row cache so the adapter rebuilds its rows. Each row is built once by createItem, which
 * binds a video ad to a MediaView and reports exposure, and scrolling plays the visible video ads.
 */
package com.example.nativevideo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.e.ads.nativ.MediaListener;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.adevent.ADEvent;
import com.qq.e.comm.adevent.ADListener;
import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.pi.NVADI;
import com.qq.e.comm.plugin.nativead.NativeMediaAD;

import java.util.ArrayList;
import java.util.List;

/**
 * The example app: loads ads through the plug-in and lists them (title, description, and a
 * MediaView bound for each video ad). A shown ad reports its exposure, a tap on an ad goes to
 * onClicked, and the videos in view play as the list scrolls. Every ad and media event is logged.
 * The ad server's address comes in the intent extra "adServer".
 */
public class MainActivity extends Activity implements ADListener {
    static final String TAG = "example";
    static final String APP_ID = "100001";
    static final String POS_ID = "8020001";

    final List<NativeMediaADData> ads = new ArrayList<>();
    ListView listView;
    /**
     * Holds one built row per adapter position, so a row and its MediaView binding survive
     * scrolling instead of being recycled.
     */
    private final SparseArray<View> itemViews = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GDTADManager.getInstance().initWith(this, APP_ID);
        // Stores the intent's server address under the key "adServer", the same key AdRequest
        // reads through getSM().getString to build its /ads url; it is set before loadAd below.
        GDTADManager.getInstance().getSM().setDEVCodeSetting("adServer", getIntent().getStringExtra("adServer"));

        listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
                // The second bound keeps i inside ads. Video ads that scroll out of view are not
                // stopped here.
                for (int i = first; i < first + visibleCount && i < ads.size(); i++) {
                    if (ads.get(i).isVideoAD()) {
                        ads.get(i).play(i, listView);
                    }
                }
            }
        });
        setContentView(listView);

        NVADI loader = new NativeMediaAD(this, APP_ID, POS_ID, this);
        loader.loadAd(10);
    }

    @Override
    public void onADEvent(ADEvent event) {
        // Type 1 carries the error code in paras[0], type 2 the list of loaded ads, and type 3 an
        // ad whose app status and progress are logged; other types are ignored.
        switch (event.getType()) {
            case 1:
                Log.i(TAG, "Ads failed to load, error " + event.getParas()[0]);
                break;
            case 2:
                ads.clear();
                ads.addAll((List<NativeMediaADData>) event.getParas()[0]);
                Log.i(TAG, "Loaded " + ads.size() + " ads");
                for (NativeMediaADData ad : ads) {
                    Log.i(TAG, "  " + ad.getTitle() + " - " + ad.getDesc() + (ad.isVideoAD() ? " [video]" : "")
                            + (ad.isAPP() ? " [app, score " + ad.getAPPScore() + ", price " + ad.getAPPPrice()
                            + ", downloads " + ad.getDownloadCount() + ", status " + ad.getAPPStatus() + "]" : ""));
                }
                // Cached rows belong to the previous list's positions, so they are dropped before
                // the refresh, making getView build fresh rows for the new ads.
                itemViews.clear();
                adapter.notifyDataSetChanged();
                break;
            case 3:
                NativeMediaADData ad = (NativeMediaADData) event.getParas()[0];
                Log.i(TAG, ad.getTitle() + ": app status " + ad.getAPPStatus() + ", progress " + ad.getProgress());
                break;
            default:
                break;
        }
    }

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return ads.size();
        }

        @Override
        public Object getItem(int position) {
            return ads.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored: each position gets its own row from itemViews, built on
            // first request, so createItem, with its bindView and onExposured calls, runs once per
            // position per loaded list.
            View item = itemViews.get(position);
            if (item == null) {
                item = createItem(ads.get(position));
                itemViews.put(position, item);
            }
            return item;
        }
    };

    private View createItem(final NativeMediaADData ad) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(ad.getTitle());
        item.addView(title);
        TextView desc = new TextView(this);
        desc.setText(ad.getDesc());
        item.addView(desc);
        if (ad.isVideoAD()) {
            MediaView mediaView = new MediaView(this);
            // The video area fills the width and is 100 dp tall, turned into pixels by the screen
            // density; at density 2 that is 200 px.
            mediaView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.round(100 * getResources().getDisplayMetrics().density)));
            item.addView(mediaView);
            ad.setMediaListener(new LoggingMediaListener(ad.getTitle()));
            ad.bindView(mediaView, true);
            // The child count shows how many views bindView placed in the MediaView.
            Log.i(TAG, "Bound a MediaView to " + ad.getTitle() + " (" + mediaView.getChildCount() + " views)");
        }
        // Exposure is reported when the row is first built, which with the row cache means once
        // per ad per load.
        ad.onExposured(item);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "Tapped " + ad.getTitle());
                ad.onClicked(view);
            }
        });
        return item;
    }

    /**
     * Prefixes each media callback with the ad's title, so the interleaved events of several
     * videos can be told apart in the log.
     */
    private static final class LoggingMediaListener implements MediaListener {
        private final String title;

        LoggingMediaListener(String title) {
            this.title = title;
        }

        private void log(String event) {
            Log.i(TAG, title + ": " + event);
        }

        @Override
        public void onVideoReady() {
            log("video ready");
        }

        @Override
        public void onVideoStart() {
            log("video start");
        }

        @Override
        public void onVideoComplete() {
            log("video complete");
        }

        @Override
        public void onVideoError() {
            log("video error");
        }

        @Override
        public void onVideoStop() {
            log("video stop");
        }

        @Override
        public void onReplayButtonClicked() {
            log("replay clicked");
        }

        @Override
        public void onADButtonClicked() {
            log("ad button clicked");
        }
    }
}
