package com.callerix.android;

import java.io.Serializable;

/**
 * Counts stay -1 when the one-argument constructor is used and only the tag name is known.
 */
public class TagInfo implements Serializable {
    String tag = "";
    int tagging_count = -1;
    int song_tagging_count = -1;
    int comment_tagging_count = -1;

    public TagInfo(String tag){
        this.tag = tag;
    }

    public TagInfo(String ag, int tag_c, int song_c, int com_c) {
        tag = ag;
        tagging_count = tag_c;
        song_tagging_count = song_c;
        comment_tagging_count = com_c;
    }
}
