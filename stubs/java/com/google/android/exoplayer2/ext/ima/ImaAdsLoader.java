// Stand-in for ExoPlayer's IMA extension loader (extension-ima is not served, and an ad service is
// not rebuilt here). It fetches nothing: when AdsMediaSource starts it with an ad tag, it reports
// no ad groups, so the content plays, and gives the listener the usual events of one ad, in order,
// each on the main thread, as the IMA SDK's AdEvent.
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

public final class ImaAdsLoader implements AdsLoader {
    private static final AdEvent.AdEventType[] AD_EVENTS = {
        AdEvent.AdEventType.LOADED, AdEvent.AdEventType.STARTED, AdEvent.AdEventType.FIRST_QUARTILE,
        AdEvent.AdEventType.MIDPOINT, AdEvent.AdEventType.THIRD_QUARTILE, AdEvent.AdEventType.COMPLETED,
        AdEvent.AdEventType.ALL_ADS_COMPLETED
    };

    private final AdEvent.AdEventListener adEventListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImaAdsLoader(AdEvent.AdEventListener adEventListener) {
        this.adEventListener = adEventListener;
    }

    public static final class Builder {
        private AdEvent.AdEventListener adEventListener;

        public Builder(Context context) {
        }

        public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
            this.adEventListener = adEventListener;
            return this;
        }

        public ImaAdsLoader build() {
            return new ImaAdsLoader(adEventListener);
        }
    }

    @Override
    public void setPlayer(Player player) {
    }

    @Override
    public void release() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
    }

    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId,
            AdViewProvider adViewProvider, EventListener eventListener) {
        // Reports an AdPlaybackState with no ad groups and posts all seven events at once without
        // fetching anything. ExoPlayer's ImaAdsLoader instead requests the ad tag through the IMA
        // SDK, and reports ad groups and events as the ads load and play.
        mainHandler.post(() -> eventListener.onAdPlaybackState(new AdPlaybackState(adsId)));
        for (AdEvent.AdEventType type : AD_EVENTS) {
            mainHandler.post(() -> {
                if (adEventListener != null) {
                    adEventListener.onAdEvent(new StandInAdEvent(type));
                }
            });
        }
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup,
            IOException exception) {
    }

    private static final class StandInAdEvent implements AdEvent {
        private final AdEventType type;

        StandInAdEvent(AdEventType type) {
            this.type = type;
        }

        @Override
        public AdEventType getType() {
            return type;
        }

        @Override
        public Ad getAd() {
            // Every event here has a null ad, while the IMA SDK gives the ad for events such as
            // STARTED.
            return null;
        }

        @Override
        public Map<String, String> getAdData() {
            return Collections.emptyMap();
        }
    }
}
