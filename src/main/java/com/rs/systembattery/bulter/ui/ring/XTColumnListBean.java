package com.rs.systembattery.bulter.ui.ring;

import java.util.List;

/**
 * A page of rings from p/q_colres or p/search. data is null when a search finds nothing.
 */
public class XTColumnListBean {
    private List<Data> data;

    public List<Data> getData() {
        return data;
    }

    public static class Data {
        private String id;
        private String title;
        private String aword;
        private String audiourl;
        private String singer;
        /**
         * Whether this ring's preview is playing; set by the app, not sent by the server.
         */
        public boolean playing;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getAword() {
            return aword;
        }

        public String getAudiourl() {
            return audiourl;
        }

        public String getSinger() {
            return singer;
        }

        public boolean isPlaying() {
            return playing;
        }

        public void setPlaying(boolean playing) {
            this.playing = playing;
        }
    }
}
