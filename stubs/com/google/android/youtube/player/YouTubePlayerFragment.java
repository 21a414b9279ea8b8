// Stand-in for the YouTube Android Player API's fragment (YouTubeAndroidPlayerApi), which no
// registry here serves. It shows an empty view; initialize hands the listener at once a player
// that only records the video loaded, whether it plays, its position and full screen.
// Nothing is fetched or played. The player is released when the fragment is destroyed.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    private Player player;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        player = new Player();
        listener.onInitializationSuccess(this, player, false);
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    /**
     * The recorded state can be read back through the getters.
     */
    public static class Player implements YouTubePlayer {
        private String videoId;
        private boolean playing;
        private int currentTimeMillis;
        private boolean fullscreen;
        private boolean released;
        private OnFullscreenListener onFullscreenListener;

        /**
         * A released player refuses every call.
         */
        private void checkNotReleased() {
            if (released) {
                throw new IllegalStateException("This YouTubePlayer has been released");
            }
        }

        @Override
        public void loadVideo(String videoId) {
            checkNotReleased();
            this.videoId = videoId;
            currentTimeMillis = 0;
            playing = true;
        }

        @Override
        public void play() {
            checkNotReleased();
            playing = true;
        }

        @Override
        public void pause() {
            checkNotReleased();
            playing = false;
        }

        @Override
        public void seekToMillis(int milliseconds) {
            checkNotReleased();
            currentTimeMillis = milliseconds;
        }

        @Override
        public int getCurrentTimeMillis() {
            checkNotReleased();
            return currentTimeMillis;
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            checkNotReleased();
            if (this.fullscreen != fullscreen) {
                this.fullscreen = fullscreen;
                if (onFullscreenListener != null) {
                    onFullscreenListener.onFullscreen(fullscreen);
                }
            }
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            // Nothing is drawn, so there is no style to apply.
            checkNotReleased();
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            checkNotReleased();
            onFullscreenListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            // Nothing plays, so there is no state change to report.
            checkNotReleased();
        }

        @Override
        public void release() {
            released = true;
            playing = false;
        }

        public String getVideoId() {
            return videoId;
        }

        public boolean isPlaying() {
            return playing;
        }
    }
}
