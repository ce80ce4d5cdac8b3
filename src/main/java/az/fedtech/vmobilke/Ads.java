/*
 * Shows ads from two networks, each backing up the other. Each banner method loads a Google Mobile
 * Ads AdView and, depending on whether it loads, shows either that view or the StartApp banner
 * from the same layout. The fullscreen methods act only once the static clickCount, raised by
 * click(), reaches 7, then load an interstitial and reset the count after showing.
 * showFullscreenBanner falls back to the StartAppAd it is given when the interstitial fails. All
 * state is static, so every activity shares it.
 */
package az.fedtech.vmobilke;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.banner.Banner;

public class Ads {

    /**
     * Most recent interstitial, replaced by each fullscreen call at or above the threshold; the
     * listeners reach it through this field.
     */
    static InterstitialAd interstitial;
    /**
     * Counts click() calls since the last fullscreen ad. The fullscreen methods do nothing below
     * 7, so the seventh click is the first that loads one.
     */
    public static int clickCount;

    /**
     * Both R.id.banner and R.id.startAppBanner must be in the activity's current layout, because
     * findViewById returns null for a missing id.
     */
    public static void showMainBanner ( final Activity activity ) {
        final AdView banner = (AdView) activity.findViewById(R.id.banner);// Look up the AdView as a resource and load a request.
        final Banner startAppBanner = (Banner) activity.findViewById(R.id.startAppBanner);
        // The emulator and the two listed device ids are registered as test devices, so those
        // devices receive test ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("86B9B32907EC910F260F72ABA8832532")
                .addTestDevice("D10963D9A88DF1231C5D16F2DFB80471")
                .build();

        banner.loadAd(adRequest);
        banner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Showing one banner and setting the other to GONE keeps a single banner in the
                // layout, since GONE also frees its space.
                banner.setVisibility(View.VISIBLE);
                startAppBanner.setVisibility(View.GONE);
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                banner.setVisibility(View.GONE);
                startAppBanner.setVisibility(View.VISIBLE);
                super.onAdFailedToLoad(i);

            }
        });
    }

    /**
     * Same swap as showMainBanner, but for the player screen's two banner views.
     */
    public static void showPlayerBanner ( final Activity activity ) {
        final AdView bannerPlayer = (AdView) activity.findViewById(R.id.bannerPlayer);// Look up the AdView as a resource and load a request.
        final Banner startAppBannerPlayer = (Banner) activity.findViewById(R.id.startAppBannerPlayer);
        AdRequest adPlayer = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("86B9B32907EC910F260F72ABA8832532")
                .addTestDevice("D10963D9A88DF1231C5D16F2DFB80471")
                .build();

        bannerPlayer.loadAd(adPlayer);
        bannerPlayer.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                bannerPlayer.setVisibility(View.VISIBLE);
                startAppBannerPlayer.setVisibility(View.GONE);
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                bannerPlayer.setVisibility(View.GONE);
                startAppBannerPlayer.setVisibility(View.VISIBLE);
                super.onAdFailedToLoad(i);

            }
        });
    }

    /**
     * Held statically so the interstitial's failure callback can reach the fallback ad after this
     * method returns.
     */
    static StartAppAd startAppAd;

    /**
     * The given StartAppAd is stored on every call, even when the count is below 7 and nothing
     * else happens.
     */
    public static void showFullscreenBanner ( final Activity activity, StartAppAd startAppAds ) {
        startAppAd = startAppAds;
        if (clickCount >= 7) {
            interstitial = new InterstitialAd(activity);
            interstitial.setAdUnitId(activity.getString(R.string.fullscreen_banner));

            final AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("86B9B32907EC910F260F72ABA8832532")
                    .addTestDevice("D10963D9A88DF1231C5D16F2DFB80471")
                    .build();

            interstitial.loadAd(adRequest);
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The count is reset only when the ad is actually shown, so otherwise the next
                    // call at 7 or more tries again.
                    if (interstitial.isLoaded()) {
                        interstitial.show();
                        clickCount = 0;
                    }
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    // Shows the fallback ad, then loads another one for the next failure, and
                    // resets the count so later clicks don't retry at once.
                    startAppAd.showAd();
                    startAppAd.loadAd();
                    clickCount = 0;
                    Log.w("AdFailed", "FAILED");
                }
            });
        }
    }

    /**
     * Same as showFullscreenBanner but with no fallback. On a failed load the count stays at 7 or
     * more, so every later call builds and loads a new interstitial.
     */
    public static void showFullscreenAds(final Activity activity){
        if (clickCount >= 7) {
            interstitial = new InterstitialAd(activity);
            interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            final AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("86B9B32907EC910F260F72ABA8832532")
                    .addTestDevice("D10963D9A88DF1231C5D16F2DFB80471")
                    .build();

            interstitial.loadAd(adRequest);
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (interstitial.isLoaded()) {
                        interstitial.show();
                        clickCount = 0;
                    }
                }
            });
        }
    }

    public static void click(){
        clickCount++;
        Log.e("clickCount", String.valueOf(clickCount));
    }
}
