/*
 * Main screen of a VK music client that shows one list of audio tracks in a ListView, chosen from
 * the navigation drawer or a toolbar search. Each source (search, the user's own tracks, popular,
 * recommended, friends' newsfeed audio, the local database) fills the shared audios list, then
 * builds a new AudiosAdapter tagged with a WhichList value and attaches it. The drawer and search
 * handlers clear the list and detach the adapter before calling a loader, because the VK loaders
 * only append. onCreate sends logged-out users to LoginActivity; otherwise initLoggedInScreen
 * loads the first list, the profile header, ads, the rating prompt and a helper dialog, and
 * registers for player events that onEvent mirrors into the adapter.
 */
package az.fedtech.vmobilke;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import az.fedtech.vmobilke.event.PlayerControllerEvent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bugsnag.android.Bugsnag;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.util.VKUtil;

import cz.msebera.android.httpclient.Header;

import de.greenrobot.event.EventBus;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the NavigationView's item listener, so drawer taps arrive in
 * onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Shared by every loader: the VK loaders append to it, so it must be cleared first or the new
     * results pile onto the old ones; getSavedAudios replaces the reference instead.
     */
    List<Audio> audios = new ArrayList<>();
    ListView audiosList;
    TextView userName;
    CircularImageView userAvatar;
    AudiosAdapter audiosAdapter;
    Toolbar toolbar;
    /**
     * Created by showAds; stays null on the logged-out path, which is why onDestroy checks it.
     */
    Handler handler;


    /**
     * Built with this activity and reused for every fullscreen ad call, both in onResume and in
     * the repeating runnable from showAds.
     */
    StartAppAd startAppAd = new StartAppAd(this);
    /**
     * Preference key in this activity's private preferences, read and set by isFirstTime.
     */
    private static final String RUN_FIRST = "FirstRun";

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only request code 1 is handled; any other code produces no toast.
        switch (requestCode) {
            case 1: {
                // An empty grantResults array (an interrupted request) falls to the denial
                // message, like an explicit refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Теперь вы сможете скачивать песни, для этого нажмите и удерживайте на нужной песне.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Вы запретили скачивание песен." +
                            "Вы можете это исправить в разделе Настройки.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ad SDK is initialised before any of the ad calls made later in this method chain.
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
        // Logs the first signing-certificate fingerprint under tag FINGER; indexing [0] expects
        // the utility to return at least one entry.
        Log.w("FINGER", VKUtil.getCertificateFingerprint(this, this.getPackageName())[0]);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle ties the toolbar's drawer icon to the drawer, and syncState sets the icon to
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        audiosList  = (ListView)findViewById(R.id.audios_list);
        // The avatar and name views live in the drawer header (child 0), not in the activity
        // layout, so they are looked up there.
        View header=navigationView.getHeaderView(0);
        userAvatar = (CircularImageView)header.findViewById(R.id.userAvatar);
        userName = (TextView)header.findViewById(R.id.userName);
        // Resets the shared ad click counter each time this screen is created.
        Ads.clickCount = 0;

        // Logged out: open LoginActivity and finish so Back cannot return here; nothing below
        // runs, so handler and audiosAdapter stay null.
        if(!VKSdk.isLoggedIn()) {
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
            finish();
        } else {
            // The permission prompt is asynchronous; loading continues at once, and the outcome is
            // reported in onRequestPermissionsResult.
            if(!Utils.checkPermission(this)) {
                Utils.requestPermission(this);
            }
           initLoggedInScreen();
        }
    }

    /**
     * Downloads a JSON object whose "packages" array lists package names; if this app's package is
     * in it and this is the first time, shows a one-off hint about long-pressing a track. Network
     * failures are ignored and show nothing.
     */
    public void validateHelper() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get("https://packages.example/api/packages/list", new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject root = new JSONObject(responseString);
                    List<String> packages = new ArrayList<String>();
                    JSONArray pArray = root.getJSONArray("packages");

                    for(int i =0;i < pArray.length(); i++){
                        packages.add(pArray.getString(i));
                    }

                    // Because of the short-circuit &&, isFirstTime runs, and so sets its flag,
                    // only when the package is listed; an unlisted app keeps the flag unset.
                    if(packages.contains(getApplicationContext().getPackageName()) && isFirstTime()) {

                        new MaterialDialog.Builder(MainActivity.this)
                                .title("Помощник")
                                .content("Для скачивания песни нажмите и удерживайте на нужном треке.")
                                .positiveText("Закрыть")
                                .show();
                    }

                } catch (JSONException e) {
                    // A malformed reply or missing "packages" key only logs; no dialog is shown.
                    Log.e(String.valueOf(e), "Json parsing error");
                }
            }
        });
    }

    /**
     * Returns true exactly once per install: the first call reads false, stores true and returns
     * true; every later call reads true and returns false.
     */
    private boolean isFirstTime() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        boolean ranBefore = preferences.getBoolean(RUN_FIRST, false);
        if (!ranBefore) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(RUN_FIRST, true);
            // commit writes synchronously, so the flag is stored before the method returns.
            editor.commit();
        }
        return !ranBefore;
    }

    /**
     * Searches VK for the query (up to 300 results, with auto-completion) and titles the toolbar
     * with it. Results are appended, so the caller must clear audios first, as onQueryTextSubmit
     * does; the adapter is tagged Popular.
     */
    public void audioRequest(String q) {
        toolbar.setTitle(q);
        VKRequest audio_request = VKApi.audio().search(VKParameters.from("q",q,"count","300","auto_complete","1","v","5.41"));
        audio_request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                // The VKList constructor parses the response JSON into VKApiAudio objects; each is
                // copied field by field into the app's own Audio type.
                VKList<VKApiAudio> audios_items = new VKList<VKApiAudio>(response.json, VKApiAudio.class);

                for(VKApiAudio vkAudio: audios_items) {
                    Audio audio = new Audio();
                    audio.setId(vkAudio.id);
                    audio.setOwner_id(vkAudio.owner_id);
                    audio.setArtist(vkAudio.artist);
                    audio.setTitle(vkAudio.title);
                    audio.setDuration(vkAudio.duration);
                    audio.setUrl(vkAudio.url);
                    audio.setLirycs_id(vkAudio.lyrics_id);
                    audio.setGenre_id(vkAudio.genre);
                    audios.add(audio);
                }
                // A fresh adapter is created and attached rather than notifying the old one, so
                // the list view is rebuilt from audios.
                audiosAdapter = new AudiosAdapter(MainActivity.this, audios);
                audiosAdapter.whichList = AudiosAdapter.WhichList.Popular;
                audiosList.setAdapter(audiosAdapter);
            }
        });
    }

    public void setUserName() {
        // Fetches the current account's profile; the callback sets the header name to "first
        // last".
        VKRequest request = new VKRequest("account.getProfileInfo");
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    // Both names are read from the "response" object; if either key is missing, a
                    // JSONException skips setText and the name keeps its old text.
                    String first_name = response.json.getJSONObject("response").getString("first_name");
                    String last_name = response.json.getJSONObject("response").getString("last_name");
                    userName.setText(first_name+" "+last_name);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    public void setUserAvatar() {
        // Asks for the current user's profile-album photos with rev=1, so the newest one comes
        // first and is the one shown.
        VKRequest request = new VKRequest("photos.get", VKParameters.from("owner_id", VKAccessToken.currentToken().userId, "album_id", "profile", "rev", "1"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                VKList<VKApiPhoto> photos = new VKList<>(response.json, VKApiPhoto.class);
                if(!photos.isEmpty()) {
                    // Glide loads the 130-pixel version as a bitmap, center-cropped, and the
                    // custom target wraps it in a circular drawable before setting it on the
                    // avatar view.
                    Glide.with(MainActivity.this)
                            .load(photos.get(0).photo_130)
                            .asBitmap()
                            .centerCrop()
                            .into(new BitmapImageViewTarget(userAvatar) {
                                @Override
                                protected void setResource(Bitmap resource) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(getResources(), resource);
                                    circularBitmapDrawable.setCircular(true);
                                    userAvatar.setImageDrawable(circularBitmapDrawable);
                                }
                            });
                } else {
                    // No profile photos: the avatar falls back to the bundled camera placeholder.
                    userAvatar.setImageResource(R.drawable.camera_200);
                }

            }
        });
    }
    public void getUserAudios() {
        // Loads up to 6000 of the user's own tracks; the result is appended and the adapter tagged
        // MyAudios.
        VKRequest request = VKApi.audio().get(VKParameters.from("count","6000","v","5.41"));

        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                VKList<VKApiAudio> userAudios = new VKList<VKApiAudio>(response.json, VKApiAudio.class);

                for(VKApiAudio vkAudio: userAudios) {
                    Audio audio = new Audio();
                    audio.setId(vkAudio.id);
                    audio.setOwner_id(vkAudio.owner_id);
                    audio.setArtist(vkAudio.artist);
                    audio.setTitle(vkAudio.title);
                    audio.setDuration(vkAudio.duration);
                    audio.setUrl(vkAudio.url);
                    audio.setLirycs_id(vkAudio.lyrics_id);
                    audio.setGenre_id(vkAudio.genre);
                    audios.add(audio);
                }
                audiosAdapter = new AudiosAdapter(MainActivity.this, audios);
                audiosAdapter.whichList = AudiosAdapter.WhichList.MyAudios;
                audiosList.setAdapter(audiosAdapter);
            }
        });
    }

    private void getPopularAudios() {
        // Loads up to 1000 popular tracks in all languages (only_eng=0); this is also the first
        // list shown after login.
        VKRequest popularRequest = VKApi.audio().getPopular(VKParameters.from("only_eng","0","count","1000","v","5.40"));
        popularRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                VKList<VKApiAudio> popularAudios = new VKList<VKApiAudio>(response.json, VKApiAudio.class);
                for(VKApiAudio popAudio: popularAudios) {

                    Audio audio = new Audio();
                    audio.setId(popAudio.id);
                    audio.setOwner_id(popAudio.owner_id);
                    audio.setArtist(popAudio.artist);
                    audio.setTitle(popAudio.title);
                    audio.setDuration(popAudio.duration);
                    audio.setUrl(popAudio.url);
                    audio.setLirycs_id(popAudio.lyrics_id);
                    audio.setGenre_id(popAudio.genre);
                    audios.add(audio);

                }

                audiosAdapter = new AudiosAdapter(MainActivity.this, audios);
                audiosAdapter.whichList = AudiosAdapter.WhichList.Popular;
                audiosList.setAdapter(audiosAdapter);

            }
        });
    }

    public void getRecommendedAudios() {
        // Loads up to 1000 recommended tracks; the adapter is tagged Recommended.
        VKRequest recommendedRequest = VKApi.audio().getRecommendations(VKParameters.from("count","1000","v","5.41"));
        recommendedRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                VKList<VKApiAudio> recommendAudios = new VKList<VKApiAudio>(response.json, VKApiAudio.class);
                for(VKApiAudio recommendAudio: recommendAudios) {

                    Audio audio = new Audio();
                    audio.setId(recommendAudio.id);
                    audio.setOwner_id(recommendAudio.owner_id);
                    audio.setArtist(recommendAudio.artist);
                    audio.setTitle(recommendAudio.title);
                    audio.setDuration(recommendAudio.duration);
                    audio.setUrl(recommendAudio.url);
                    audio.setLirycs_id(recommendAudio.lyrics_id);
                    audio.setGenre_id(recommendAudio.genre);
                    audios.add(audio);
                }

                audiosAdapter = new AudiosAdapter(MainActivity.this, audios);
                audiosAdapter.whichList = AudiosAdapter.WhichList.Recommended;
                audiosList.setAdapter(audiosAdapter);

            }
        });
    }

    public void getFriendsUpdates() {
        // Reads up to 100 friends' newsfeed posts filtered to audio and parses the raw response by
        // hand instead of through VKList.
        VKRequest request = new VKRequest("newsfeed.get",
                VKParameters.from("filters", "audio", "source_ids", "friends", "count", "100", "v", "5.44"));

        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    JSONObject jsonObject = new JSONObject(response.responseString);
                    // Expects response.items; without it the JSONException jumps to the catch and
                    // the list is shown empty.
                    JSONArray jsonArray = jsonObject.getJSONObject("response").getJSONArray("items");

                        for(int i = 0; i < jsonArray.length(); i++){
                            JSONObject item = jsonArray.getJSONObject(i);

                            // Items with no "type" or a type other than "audio" are skipped.
                            if(item.has("type") && item.getString("type").equals("audio")){

                                JSONArray items = item.getJSONObject("audio").getJSONArray("items");

                                for(int j = 0; j < items.length(); j++){
                                    // entries that are "false" carry no audio data
                                    if(!items.get(j).toString().equals("false")){

                                        JSONObject jAud = items.getJSONObject(j);
                                        Audio audio = new Audio();
                                        // id, owner_id, artist, title, duration and url are
                                        // required: a missing one throws and stops parsing at that
                                        // track.
                                        audio.setId(jAud.getInt("id"));
                                        audio.setOwner_id(jAud.getInt("owner_id"));
                                        audio.setArtist(jAud.getString("artist"));
                                        audio.setTitle(jAud.getString("title"));
                                        audio.setDuration(jAud.getInt("duration"));
                                        audio.setUrl(jAud.getString("url"));
                                        // lyrics_id and genre_id are optional; optInt yields 0
                                        // when they are absent.
                                        audio.setLirycs_id(jAud.optInt("lyrics_id"));
                                        audio.setGenre_id(jAud.optInt("genre_id"));
                                        audios.add(audio);
                                    }
                                }
                            }
                        }

                    } catch (JSONException e) {
                     // Tracks parsed before the error stay in audios and are still shown, because
                     // the adapter is attached after the catch.
                     e.printStackTrace();
                }
                Log.e("FRIENDS_AUDIOS", String.valueOf(audios));
                audiosAdapter = new AudiosAdapter(MainActivity.this, audios);
                audiosAdapter.whichList = AudiosAdapter.WhichList.Friends;
                audiosList.setAdapter(audiosAdapter);
                }
        });
        }

    public void getSavedAudios() {
        // Reads saved tracks synchronously from the local database on the calling thread.
        DBHelper db = new DBHelper(this);
        // Replaces the audios reference with the database list, so a later clear() empties this
        // list rather than the previous one.
        audios = db.getAllAudios();
        audiosAdapter = new AudiosAdapter(this, audios);
        audiosAdapter.whichList = AudiosAdapter.WhichList.Saved;
        audiosList.setAdapter(audiosAdapter);

    }

    public void shareMessage() {
        // Posts a promotional message to the user's wall with a store link built from this package
        // name and one photo attachment; start() runs it without a listener.
        VKRequest request = VKApi.wall().post(VKParameters.from("message","Отличное приложение, качаем, слушаем!\nhttps://play.google.com/store/apps/details?id="+getApplicationContext().getPackageName()+"\nГруппа приложения:\nhttps://vk.com/example_app", "attachments","photo-107539130_436497204"));
        request.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // On submit: clear the old results and adapter, drop focus from the search box, start the
        // search and count an ad click.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if(query != null) {
                    audios.clear();
                    audiosList.setAdapter(null);
                    searchView.clearFocus();
                    audioRequest(query);
                    Ads.click();
                }
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone does nothing; only a submitted query triggers a search.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        boolean handled;

        // The player item opens LargePlayer and reports the event handled; every other id is
        // passed to the superclass.
        switch (id) {

            case R.id.action_player:
                handled = true;
                Intent i = new Intent(this, LargePlayer.class);
                startActivity(i);
                break;

            default:
                handled = super.onOptionsItemSelected(item);

        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer; with the drawer closed it leaves the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Runs only for a logged-in user. Logs the saved tracks, starts the popular list, then the
     * profile header, banner, player events, ads, rating prompt, helper check and crash reporting.
     */
    private void initLoggedInScreen() {
        Log.e("SONGS", String.valueOf(new DBHelper(this).getAllAudios()));
        getPopularAudios();
        setUserAvatar();
        setUserName();
        Ads.showMainBanner(this);
        // Sticky registration delivers the most recent posted PlayerControllerEvent to onEvent
        // immediately, so the play state can be restored.
        EventBus.getDefault().registerSticky(this);
        showAds();
        showRaterIfNeed();
        validateHelper();
        Bugsnag.init(this);
    }

    /**
     * Shows a fullscreen ad through Ads one second after the call; the runnable then reposts
     * itself every second until onDestroy removes the handler's callbacks.
     */
    public void showAds() {
        handler = new Handler();
        final int delay = 1000; //milliseconds

        Runnable r = new Runnable(){
            public void run(){
                Ads.showFullscreenBanner(MainActivity.this,startAppAd);
                handler.postDelayed(this,delay);
            }
        };
        handler.postDelayed(r,delay );
    }

    public void showRaterIfNeed() {
        // The rating dialog may appear from the third launch (no minimum install days), with a
        // two-day reminder interval and a Later button.
        AppRate.with(this)
                .setInstallDays(0)
                .setLaunchTimes(3)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() { // callback listener.
                    @Override
                    public void onClickButton(int which) {
                        // The button callback only logs which button was pressed.
                        Log.d(MainActivity.class.getName(), Integer.toString(which));

                    }
                })
                .monitor();

        // Show a dialog if meets conditions
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    /**
     * The five list entries all follow one pattern: set the title, clear audios, detach the
     * adapter, count an ad click, then start the matching loader.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.my_audios) {
            toolbar.setTitle("Мои аудиозаписи");
            audios.clear();
            audiosList.setAdapter(null);
            Ads.click();
            getUserAudios();

        } else if (id == R.id.popular_audios) {
            toolbar.setTitle("Популярные");
            audios.clear();
            audiosList.setAdapter(null);
            Ads.click();

            getPopularAudios();

        } else if (id == R.id.recommended) {
            toolbar.setTitle("Рекомендуемые");
            audios.clear();
            audiosList.setAdapter(null);
            Ads.click();
            getRecommendedAudios();

        } else if (id == R.id.friends_audio) {
            toolbar.setTitle("Обновления друзей");
            audios.clear();
            audiosList.setAdapter(null);
            Ads.click();
            getFriendsUpdates();

        } else if(id == R.id.saved_audios) {
            toolbar.setTitle("Сохранённые");
            audios.clear();
            audiosList.setAdapter(null);
            Ads.click();
            getSavedAudios();

        } else if (id == R.id.nav_settings) {
            // Settings opens another screen, so the item is made uncheckable and unchecked so it
            // does not stay highlighted.
            item.setCheckable(false);
            item.setChecked(false);
            Intent i = new Intent(this, Settings.class);
            startActivity(i);

        } else if (id == R.id.nav_share) {
            // The success toast is shown as soon as the post request has been started.
            shareMessage();
            Ads.click();
            Toast.makeText(this,"Запись успешно опубликована на вашей стене",Toast.LENGTH_SHORT).show();
        }

        else if(id == R.id.follow) {
            // Checks whether the current user is a member of the group; the reply's "response" is
            // an integer, 0 meaning not a member.
            VKRequest request = VKApi.groups().isMember(VKParameters.from("group_id","107539130","user_id", VKAccessToken.currentToken().userId));

            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    try {
                        // Not a member: join the group and thank the user; any other value only
                        // reports being already subscribed.
                        if(response.json.getInt("response") == 0) {
                            VKRequest request = VKApi.groups().join(VKParameters.from("group_id","107539130"));
                            request.start();
                            Toast.makeText(MainActivity.this,"Спасибо, что подписались на нашу группу \"Музыка ВМобилке\"",Toast.LENGTH_SHORT).show();
                        } else {

                            Toast.makeText(MainActivity.this,"Вы уже подписаны",Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            Ads.click();
        }
        // Every branch ends by closing the drawer; returning true marks the tapped item as
        // selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No results are handled here; this only delegates to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fullscreen ad is requested on every resume, including the first one after onCreate.
        Ads.showFullscreenBanner(this,startAppAd);
    }

    @Override
    protected void onDestroy() {
        // The adapter unbinds its service only if a loader created one. The repeating fullscreen
        // ad request stops with the activity.
        EventBus.getDefault().unregister(this);
        // handler is null when showAds never ran, as on the logged-out path.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        // audiosAdapter is null until some list has been loaded.
        if(audiosAdapter != null) {
            audiosAdapter.doUnbindService();
        }
        super.onDestroy();
    }

    /**
     * Called by EventBus for player events. Play and Pause both record the event's track as
     * current and set isPlayingAudio to true or false respectively, then redraw the list so the
     * row reflects it; other commands are ignored.
     */
    public void onEvent(PlayerControllerEvent event){
        if(event.getCommand() == PlayerControllerEvent.Command.Play) {
            audiosAdapter.currentAudio = event.getAudio();
            audiosAdapter.isPlayingAudio = true;
            audiosAdapter.notifyDataSetChanged();
        } else if(event.getCommand() == PlayerControllerEvent.Command.Pause) {
            audiosAdapter.currentAudio = event.getAudio();
            audiosAdapter.isPlayingAudio = false;
            audiosAdapter.notifyDataSetChanged();
        }
    }
}
